/*
 * Displays a rendered page image and lets the user place and adjust named rectangles over it,
 * handing hit-testing, dragging and drawing to an AnnotationManager. setImage is the entry point:
 * it turns the rectangles reported by a Pdf3DAnnotationReader into AnnotationSpec entries and
 * builds the manager against the page layout. It then puts an AnnotationDialog into the frame for
 * confirmation. Mouse events go to the manager, and the panel repaints only when the manager
 * returns true.
 */
package com.brivorio.formats.pdf;

import com.brivorio.i18n.Translator;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JPanel;

public class AnnotationPanel extends JPanel implements MouseListener, MouseMotionListener {

	private My3DPDF frame;

	private BufferedImage image;

	private PageLayout pageMap;

	private int lastX;

	private int lastY;

	AnnotationManager annotationManager;

	 AnnotationDialog dialog;

	private int pageNumber;

	private Pdf3DAnnotationReader annotationSource;

	/**
	 * These are localized rectangle names, reassigned by every constructor call and shared by all
	 * instances. They are used as the names of the AnnotationSpec entries built in setImage.
	 */
	public static String menu, content_3D, popup, toolbar, dynamic, title;

	public AnnotationPanel(My3DPDF frame) {
		this.frame = frame;
		addMouseListener(this);
		addMouseMotionListener(this);

		menu = Translator.get(getClass(), "Menu");
		popup = Translator.get(getClass(), "Popup");
		toolbar = Translator.get(getClass(), "Toolbar");
		content_3D = Translator.get(getClass(), "3D_Content");
		dynamic = Translator.get(getClass(), "Dynamic_Content");
		title = Translator.get(getClass(), "Model_Title");
	}

	public void deleteAnnotations() {
		annotationManager.deleteAll();
	}

	public void setImage(int pageNo, BufferedImage image, PageLayout pageMap,
			Pdf3DAnnotationReader annotationSource) {
		this.pageNumber = pageNo;
		this.image = image;
		this.pageMap = pageMap;
		this.annotationSource = annotationSource;

		// With no reader, the manager gets null and the dialog opens in draw mode. With a reader,
		// optional areas are skipped when absent, but the 3D content area is always added, even
		// when its rectangle is null.
		Vector<AnnotationSpec> annotationModels = null;
		if (annotationSource != null) {
			annotationModels = new Vector<AnnotationSpec>();

			PdfRectangle menuRectangle = annotationSource.getMenuRectangle();
			if (menuRectangle != null) {
				annotationModels.add(new AnnotationSpec(menu, menuRectangle));
			}

			PdfRectangle popupRectangle = annotationSource.getPopupRectangle();
			if (popupRectangle != null) {
				annotationModels.add(new AnnotationSpec(popup, popupRectangle));
			}

			PdfRectangle toolbarRectangle = annotationSource.getToolbarRectangle();
			if (toolbarRectangle != null) {
				annotationModels.add(new AnnotationSpec(toolbar, toolbarRectangle));
			}

			PdfRectangle annot3DRectangle = annotationSource.getAnnot3DRectangle();
			annotationModels.add(new AnnotationSpec(content_3D, annot3DRectangle));

			PdfRectangle dynamicContentRectangle = annotationSource.getDynamicContentRectangle();
			if (dynamicContentRectangle != null) {
				annotationModels.add(new AnnotationSpec(dynamic, dynamicContentRectangle));
			}

			PdfRectangle modelTitleRectangle = annotationSource.getModelTitleRectangle();
			if (modelTitleRectangle != null) {
				annotationModels.add(new AnnotationSpec(title, modelTitleRectangle));
			}
		}

		annotationManager = new AnnotationManager(this, this.pageMap, annotationModels);
		dialog = new AnnotationDialog(pageNo, annotationSource != null);
		frame.setPanel(dialog);
	}

	public void createNewRect(String name)
	{
		// The manager is created here lazily so rectangles can be drawn before any setImage call,
		// using whatever pageMap is current.
		if(annotationManager == null) {
			annotationManager = new AnnotationManager(this, pageMap, null);
		}
		annotationManager.newRectangular(name);
	}

	public PdfRectangle getRect(String name)
	{
		AnnotationSpec annotation = annotationManager.getAnnotation(name);
		if(annotation == null) {
			return null;
		}
		else {
			return annotation.getPosition();
		}
	}

	public PageLayout getPageMap()
	{
		return pageMap;
	}

	public void paint(Graphics g)
	{
		super.paint(g);
		if (image != null) g.drawImage(image, 0, 0, null);
		if (annotationManager != null) annotationManager.paint(g);
	}

	/**
	 * Unlike paint, this path draws only the page image and not the annotation rectangles.
	 */
	public void update(Graphics g)
	{
		super.update(g);
		if (image != null) g.drawImage(image, 0, 0, null);
	}

	public void setVisible(boolean b)
	{
		if(b) repaint();
		super.setVisible(b);
	}

	public void mouseMoved(MouseEvent e)
	{
		if(annotationManager == null || !annotationManager.mouseMoved(e.getX(), e.getY()))
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		else
			repaint();
	}

	public void mouseDragged(MouseEvent e)
	{
		int x = e.getX();
		int y = e.getY();
		// The manager receives the movement since the previous event. For example, lastX 100 and x
		// 103 give dX -3, which is passed on as +3.
		int dX = lastX - x;
		int dY = lastY - y;
		lastX = x;
		lastY = y;
		if(annotationManager != null && annotationManager.mouseDragged(-dX, -dY))
			repaint();
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mousePressed(MouseEvent e)
	{
		requestFocus();
		int modifiers = e.getModifiers();
		// The press point becomes the drag origin, so the first mouseDragged delta is measured
		// from here.
		lastX = e.getX();
		lastY = e.getY();
		if(annotationManager == null || !annotationManager.mousePressed(lastX, lastY, modifiers, e.getClickCount()))		
			;
		else
			repaint();
	}

	public void mouseReleased(MouseEvent e)
	{
		if(annotationManager == null || !annotationManager.mouseReleased(e.getX(), e.getY()))	
			;
		else
			repaint();
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

}
