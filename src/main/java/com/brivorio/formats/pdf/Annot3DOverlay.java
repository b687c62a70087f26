/*
 * Marks where a PDF's 3D annotation regions sit on a rendered page image. The constructor runs
 * getUI, which reads the region rectangles and the page media box for the file. It does so only
 * when the file has 3D artwork on this page and the properties editor loads; otherwise every
 * rectangle stays null. render passes each region to drawAnnotation, which maps it from page units
 * to the pixel box, hatches it in its colour and labels it.
 */
package com.brivorio.formats.pdf;

import com.brivorio.i18n.Translator;

import java.awt.Color;
import java.awt.Graphics;
import java.io.File;
import java.io.IOException;

/**
 * Draws the annotation overlay over the 3D view of the 3D artwork
 *
 */
public class Annot3DOverlay {
    public static Color menuColor = new Color(47, 130, 187);
    private Color toolbarColor = new Color(109, 141, 163);
    private Color annot3DColor = new Color(241, 230, 155);
    private Color dynamicColor = new Color(209, 233, 181);
    private Color modelTitleColor = new Color(209, 233, 150);

    private boolean hasMenu = false;

    private String filename;
    private int pageNo;

    private Pdf3DAnnotationReader extractor;
    private float[] mediaBox;
    private PdfRectangle menuRect;
    private PdfRectangle toolbarRect;
    private PdfRectangle dynamicContentRect;
    private PdfRectangle modelTitleRect;
    private PdfRectangle annot3DRect;

    private PropertiesEditor propertiesEditor;


    public Annot3DOverlay(String filename, int pageNo) {
        this.filename = filename;
        this.pageNo = pageNo;

        getUI();
    }

    /**
     * If the file has 3D annotations, get the UI parameters
     */
    public void getUI() {
        if (filename == null) {
            return;
        }
        try {
            // Any exception in this block is printed and swallowed, so rectangles read before it
            // are kept and the rest stay null and are skipped when drawn.
            extractor = My3DPDF.this_My3DPDF.getProject().getExtractor(new File(filename));
            if (!extractor.hasAnnot3D())
                return;
            if (pageNo != extractor.get3DpageNumber())    // Only render for the page with the 3D artwork
                return;

            // Read before any rectangle, so drawAnnotation can rely on mediaBox whenever it gets a
            // non-null rectangle.
            mediaBox = extractor.getMediaBox(pageNo);

            propertiesEditor = new PropertiesEditor();
            boolean ok = propertiesEditor.load(My3DPDF.this_My3DPDF);
            if (!ok)
                return;

            if (extractor.getMenuCount() > 0) {
                hasMenu = true;
                menuRect = extractor.getMenuRectangle();
            }
            toolbarRect = extractor.getToolbarRectangle();
            dynamicContentRect = extractor.getDynamicContentRectangle();
            modelTitleRect = extractor.getModelTitleRectangle();
            annot3DRect = extractor.getAnnot3DRectangle();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Renders the annotations onto the supplied Graphics object
     */
    public void render(Graphics g, int x0, int y0, int w, int h) throws IOException {
        if (filename == null) {
            return;
        }
        g.setColor(Color.red);

        if (hasMenu)
            drawAnnotation(g, x0, y0, w, h, menuRect, menuColor, Translator.get(AnnotationPanel.class, "Menu"));

        drawAnnotation(g, x0, y0, w, h, toolbarRect, toolbarColor, Translator.get(AnnotationPanel.class, "Toolbar"));
        drawAnnotation(g, x0, y0, w, h, annot3DRect, annot3DColor, Translator.get(AnnotationPanel.class, "3D_Content"));
        drawAnnotation(g, x0, y0, w, h, dynamicContentRect, dynamicColor, Translator.get(AnnotationPanel.class, "Dynamic_Content"));
        drawAnnotation(g, x0, y0, w, h, modelTitleRect, modelTitleColor, Translator.get(AnnotationPanel.class, "Model_Title"));
    }

    private void drawAnnotation(Graphics g, int x0, int y0, int w, int h, PdfRectangle rect, Color color, String text) throws IOException {
        if (rect == null)    // Not there
            return;
        g.setColor(color);

        // Take a media box 612 wide and 792 high, a 306 by 396 pixel box at 0,0, and v =
        // 100,200,300,400. Then x = 50, y = 396 - 200 = 196, width = 150 - 50 + 1 = 101 and height
        // = 396 - 100 - 196 + 1 = 101; after the adjustment y is 195 and width is 100. The page is
        // scaled only by mediaBox[2] and [3], and y is flipped because page units grow upward.
        float[] v = rect.getArray();

        // v[0], v[1] is BL, v[2], v[3] - TR - PostScript system

        int x = x0 + Math.round(v[0] / mediaBox[2] * w);
        int y = y0 + h - Math.round(v[3] / mediaBox[3] * h);
        int width = x0 + Math.round(v[2] / mediaBox[2] * w) - x + 1;
        int height = y0 + h - Math.round(v[1] / mediaBox[3] * h) - y + 1;

        // adjust for rounding errors
        y--;
        width--;

        drawHatch(g, x + 1, y + 1, width - 2, height - 2);

        g.setColor(Color.black);

        g.setFont(AnnotationShape.font);

        g.drawString(text, x + AnnotationShape.offsetX + 0, y + AnnotationShape.offsetY + 0);
    }


    private void drawHatch(Graphics g, int x0, int y0, int width, int height) {
        int xMax = x0 + width - 1;
        int yMax = y0 + height - 1;

        int gap = 12;
        int xA = x0, yA = y0, xB = x0, yB = y0;

        // PointA initally goes down, PointB right, then A right, B down

        boolean pointAgoingDown = true;
        boolean pointBgoingRight = true;

        while (true) {
            if (pointAgoingDown) {
                yA = yA + gap;
                if (yA > yMax) {
                    xA = xA + yA - yMax;
                    yA = yMax;
                    pointAgoingDown = false;
                }
            } else {
                xA = xA + gap;
                if (xA > xMax)
                    break;
            }

            if (pointBgoingRight) {
                xB = xB + gap;
                if (xB > xMax) {
                    yB = yB + xB - xMax;
                    xB = xMax;
                    pointBgoingRight = false;
                }
            } else {
                yB = yB + gap;
                if (yB > yMax)
                    break;
            }

            g.drawLine(xA, yA, xB, yB);
        }

    }


};
