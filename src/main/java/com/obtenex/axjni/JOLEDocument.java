package com.obtenex.axjni;

import com.obtenex.axjni.event.AxEventListener;
import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IUnknown;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.PrintStream;

import javax.swing.JPanel;

/**
 * This class implements a wrapper between a Swing application and an OLE in-place active document server.
 */
public class JOLEDocument extends JPanel {
    public JOLEDocument() {
    }

    /**
     * @param doc name of the document server,
     * provided as progID (DataRecorder0.Chart for example),
     * class ID (class id in format: 21884160-7FB8-11D1-2706-204C4F4F5020 ),
     * or as name of a storage file
     */
    public JOLEDocument(String doc) {
        // Only the name is stored here; the document is created later by the wrapper.
        m_d.setDocumentServer(doc);
    }

    public int getUnmarshalledControlPtr() {
        return m_d.getUnmarshalledControlPtr();
    }

    /**
     * Returns the automation interface of the document server,
     * or null if there is no document.
     */
    public IUnknown getDocument() {
        return m_d.getDocument();
    }

    /**
     * The superclass runs first, so the component is displayable before the wrapper reacts.
     */
    public void addNotify() {
        super.addNotify();
        m_d.onAddNotify();
    }

    public void paint(Graphics g) {
        m_jsurface.onPaint(g);
    }

    /**
     * The size is read before moving, so the surface gets the new position with the current width
     * and height.
     */
    public void setLocation(int nx, int ny) {
        Dimension size = getSize();
        super.setLocation(nx, ny);
        // A null offset is passed; when a scroll processor is tracking panes, these values are
        // ignored and the clip is recomputed.
        m_jsurface.internalSetBounds(nx, ny, size.width, size.height, null);
    }

    public void setLocation(Point pt) {
        setLocation(pt.x, pt.y);
    }

    public void setSize(int w, int h) {
        super.setSize(w, h);
        m_jsurface.setSize(w, h);
    }

    public void setSize(Dimension dim) {
        super.setSize(dim);
        m_jsurface.setSize(dim.width, dim.height);
    }

    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        m_jsurface.internalSetBounds(x, y, w, h, null);
    }

    public void setBounds(Rectangle rc) {
        super.setBounds(rc);
        m_jsurface.internalSetBounds(
            rc.x,
            rc.y,
            rc.width,
            rc.height,
            null);
    }

    /**
     * This is the reverse order of addNotify: the wrapper is detached while the component is still
     * displayable.
     */
    public void removeNotify() {
        m_d.onRemoveNotify();
        super.removeNotify();
    }

    public boolean isFocusTraversable() {
        return true;
    }

    public void setVisible(boolean b) {
        super.setVisible(b);
        m_d.setVisible(b);
    }

    /**
     * Synchronizes layout changes of the JOLEDocument host window
     * with the server.
     */
    public void revalidate() {
        super.revalidate();
        // Fields are still null while the superclass constructor runs. m_jsurface is initialized
        // after m_d, so a non-null m_jsurface means m_d is set.
        if (m_jsurface != null && m_d.getOleDoc() != null)
            m_jsurface.revalidate();
    }

    /**
     * Releases the document wrapper.
     * After release the JOLEDocument is unusable.
     */
    public void release() {
        m_d.release();
    }

    /**
     * Allows notifying the document that the doc window parent was changed
     * and hooking,tracking mechanism should be reloaded.
     */
    public boolean getReparenting() {
        return m_d.getAllowReparenting();
    }
    public void setReparenting(boolean doit) {
        m_d.setAllowReparenting(doit);
    }

    /**
     * Closes document server; document frame became not visible.
     */
    public void close() throws ComJniException {
        if (m_d.getOleDoc() != null)
            m_d.getOleDoc().close();
    }

    /**
     * Activate OLEDocument semultaniusly with activation of the server.
     */
    public void activate() throws ComJniException {
        // Focus goes to the host component before the server is activated.
        if (m_d.getOleDoc() != null) {
            // give the host component the focus before activating the server
			m_d.getParent().requestFocus();

            m_d.getOleDoc().activate();
        }
    }

    /**
     * Returns true if server have to show toolbars
     * at inactive mode; false if there is no document.
     */
    public boolean getToolbars() throws ComJniException {
        if (m_d.getOleDoc() == null)
            return false;

        return m_d.getOleDoc().getToolbars();
    }

    public void setToolbars(boolean bVal) throws ComJniException {
        if (m_d.getOleDoc() != null)
            m_d.getOleDoc().setToolbars(bVal);
    }

    /**
     * @see com.obtenex.axjni.impl.IOleDoc#save()
     */
    public void save() throws ComJniException {
        if (m_d.getOleDoc() != null)
            m_d.getOleDoc().save();
    }

    /**
     * @see com.obtenex.axjni.impl.IOleDoc#save(String)
     */
    public void save(String fname) throws ComJniException {
        if (m_d.getOleDoc() != null)
            m_d.getOleDoc().save(fname);
    }

    /**
     * @see com.obtenex.axjni.impl.IOleDoc#save(String, boolean)
     */
    public void save(String fname, boolean madeCurrent)
        throws ComJniException {
        if (m_d.getOleDoc() != null)
            m_d.getOleDoc().save(fname, madeCurrent);
    }

    /**
     * @see com.obtenex.axjni.impl.IOleDoc#open(String, boolean)
     */
    public void open(String fname, boolean readOnly)
        throws ComJniException {
        if (m_d.getOleDoc() != null)
            m_d.getOleDoc().open(fname, readOnly);
    }

	/**
	* @see com.obtenex.axjni.impl.IOleDoc#open(String, boolean, String)
	*/
	public void open(String fname, boolean readOnly, String progID)
		throws ComJniException {
		if (m_d.getOleDoc() != null)
			m_d.getOleDoc().open(fname, readOnly, progID);
	}

    /**
     * Used when JOLEDocument was default constructed or document have to be changed.
     * @param doc - document server name
     * @see com.obtenex.axjni.impl.IOleDoc#createNew(String)
     */
    public void create(String doc) throws ComJniException {
        m_d.create(doc);
    }

    /**
     * Set stream to write exception stack info onto.
     */
    public void setExceptionTraceStream(PrintStream ps) {
        // Null is rejected because exception traces from the wrapper are printed to this stream.
        if (ps == null)
        	throw new IllegalArgumentException("ps");
        m_d.setDebugOutStream(ps);
    }
    
    /**
     * Runs the given runnable on the STA thread of the document.
     */
    public void staCall(Runnable r) {
        m_d.call(r);
    }

    public void addAxEventListener(AxEventListener a) {
        // With no listener helper, the listener is silently dropped.
        if (m_d.getListenerHelper() != null)
            m_d.getListenerHelper().addListener(a);
    }
    public void removeAxEventListener(AxEventListener a) {
        if (m_d.getListenerHelper() != null)
            m_d.getListenerHelper().removeListener(a);
    }

    /** Lets the event helper handle the event first */
    protected void processEvent(AWTEvent evt) {
        // When the helper reports the event as handled, the base processing and ordinary AWT
        // listeners never see it.
        if (!m_d.processEvent(evt)) //then pass to the base
            super.processEvent(evt);
    }
    
    ////////////////////////////////////////////////////////////////////////
    //                     IMPLEMENTAION 

    IJODWrap m_d = new JODWrap(this);

    /** Surface wrapper that routes bounds changes through the scroll processor when it is active */
    class JSurfaceWrap extends WinSurfaceJWrap {
        public IWinSurfaceWrap getWrap() {
            return m_d;
        }

        public void revalidate() {
            // revalidateOn runs with a fixed rectangle and zero offset before the superclass
            // revalidation.
            revalidateOn(
                new Rectangle(0, 0, 10, 10),
                new Point(0, 0));
            super.revalidate(); //then revalidate for its own
        } 

        public void internalSetBounds(
            int x,
            int y,
            int w,
            int h,
            Point offset) {
            // With an active scroll processor, the given bounds are ignored and the clip is
            // rebuilt from the component hierarchy.
            JScrollProcessor sp = m_d.getScrollProcessor();
            if (sp != null && sp.isAktiv())
                sp.scroll();
            else
                super.internalSetBounds(x, y, w, h, offset);
        } 

    }

    /**
     * Declared after m_d; getWrap reads m_d on each call.
     */
    IWinSurfaceJWrap m_jsurface = new JSurfaceWrap();


}
