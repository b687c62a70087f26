package com.obtenex.axjni;

import com.obtenex.axjni.event.AxEventListener;
import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IUnknown;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.PrintStream;

/**
 * This class implements a wrapper between AWT
 * and an OLE inplace active document server.
 *
 * @see com.obtenex.axjni.impl.IOleDoc
 */
public class OLEDocument extends Canvas
{


    public OLEDocument() {
    }

    /**
     * @param doc name of the document server,
     * provided as progID (DataRecorder0.Chart for example),
     * class ID (class id in format: 21884160-7FB8-11D1-2706-204C4F4F5020 ),
     * or as name of a storage file
     */
    public OLEDocument(String doc)
    {
    	// Stored directly on the wrapper and used when the document is created.
    	m_d.m_strDocServer = doc;
    }


    public int getUnmarshalledControlPtr()
    {
        return m_d.getUnmarshalledControlPtr();
    }


    /**
     * Returns the automation interface of the document server,
     * or null if there is no document.
     */
    public IUnknown getDocument()
    {
    	return m_d.getDocument();
    }

    public void addNotify() {
        super.addNotify();
        m_d.onAddNotify();
    }

    // every change of location or size repositions the OLE control
    public void setLocation(int x,int y) {
        // The superclass runs first in every override, so the new bounds are in place before the
        // control is resized.
        super.setLocation(x,y);
        m_d.resizeControl();
    }
    public void setLocation(Point where) {
        super.setLocation(where);
        m_d.resizeControl();
    }
    public void setSize(int w,int h) {
        super.setSize(w,h);
        m_d.resizeControl();
    }
    public void setSize(Dimension where) {
        super.setSize(where);
        m_d.resizeControl();
    }
    public void setBounds(int x,int y,int w,int h) {
        super.setBounds(x,y,w,h);
        m_d.resizeControl();
    }
    public void setBounds(Rectangle r) {
        super.setBounds(r);
        m_d.resizeControl();
    }
    /**
     * The wrapper is detached before the peer is removed, mirroring addNotify.
     */
    public void removeNotify() {
        m_d.onRemoveNotify();
        super.removeNotify();
    }

    public boolean isFocusTraversable()
    {
        return true;
    }


    /**
	 * The component is always heavyweight.
	 */		       
	public boolean isLightweight() {
		return false;
	}


    /**
     * Releases the document wrapper.
     * After release the OLEDocument is unusable.
     */
    public void release()
    {
        m_d.release();
    }

    /**
     * Allows notifying OLEDocument that doc window parent was changed
     * and hooking,tracking mechanism should be reloaded.
     */
    public boolean getReparenting()	 {
        // Reads the wrapper flag directly, with no accessor.
        return m_d.m_bAllowReparenting;
    }
    public void setReparenting(boolean doit) {
        m_d.m_bAllowReparenting = doit;
    }

    /**
     * Closes document server; document frame became not visible.
     */
    public void close() throws ComJniException
    {
        if (m_d.m_doc != null )
           m_d.m_doc.close();
    }

    /**
     * Activate OLEDocument semultaniusly with activation of the server.
     */
    public void activate() throws ComJniException
    {
        // Unlike JOLEDocument.activate, focus is not requested before activation.
        if (m_d.m_doc != null)
            m_d.m_doc.activate();
    }


    /**
     * Returns true if server have to show toolbars
     * at inactive mode; false if there is no document.
     */
    public boolean getToolbars() throws ComJniException
    {
        if (m_d.m_doc == null)
            return false;

        return m_d.m_doc.getToolbars();
    }

    public void setToolbars(boolean bVal) throws ComJniException
    {
        if(m_d.m_doc != null)
            m_d.m_doc.setToolbars(bVal);
    }


    /**
     * @see com.obtenex.axjni.impl.IOleDoc#save()
     */
    public void save() throws ComJniException
    {
        if(m_d.m_doc != null)
            m_d.m_doc.save();
    }

    /**
     * @see com.obtenex.axjni.impl.IOleDoc#save(String)
     */
    public void save(String fname) throws ComJniException
    {
        if(m_d.m_doc != null)
            m_d.m_doc.save(fname);
    }

    /**
     * @see com.obtenex.axjni.impl.IOleDoc#save(String, boolean)
     */
    public void save(String fname, boolean madeCurrent) throws ComJniException
    {
        if(m_d.m_doc != null)
            m_d.m_doc.save(fname, madeCurrent);
    }

    /**
     * @see com.obtenex.axjni.impl.IOleDoc#open(String, boolean)
     */
    public void open(String fname, boolean readOnly) throws ComJniException
    {
        if(m_d.m_doc != null)
            m_d.m_doc.open(fname, readOnly);
    }

    /**
     * @see com.obtenex.axjni.impl.IOleDoc#open(String, boolean, String)
     */
    public void open(String fname, boolean readOnly, String progID) throws ComJniException
    {
        if(m_d.m_doc != null)
            m_d.m_doc.open(fname, readOnly, progID);
    }

    /**
     * Used when OLEDocument was default constructed or document have to be changed.
     * @param doc - document server name
     * @see com.obtenex.axjni.impl.IOleDoc#createNew(String)
     */
    public void create(String doc) throws ComJniException
    {
        m_d.create(doc);
    }



    /**
	 * Set stream to write exception stack info onto
	 */
    public void setExceptionTraceStream(PrintStream ps) {
        if (ps == null)
        	throw new IllegalArgumentException("ps");
        // Null is rejected because the wrapper prints every exception trace to this stream.
        m_d.m_ps = ps;
	}

    /**
	 * Runs the given runnable on the STA thread of the document.
	 */
    public void staCall(Runnable r) {
        // Dropped silently when no document exists.
        m_d.call( r );
    }


    /**
     * Adds a listener for the events of the document.
     */
    public void addAxEventListener(AxEventListener a) {
        // The helper is created together with the wrapper, so no null check is made here.
        m_d.getListenerHelper().addListener(a);
    }

   /**
     * Removes a listener for the events of the document.
     */
    public void removeAxEventListener(AxEventListener a) {
        m_d.getListenerHelper().removeListener(a);
    }


    /** Lets the event helper handle the event first */
    protected void processEvent(AWTEvent evt) {
        // Events handled by the helper skip the Canvas processing.
        if(!m_d.processEvent(evt)) //then pass to the base
            super.processEvent(evt);
    }
////////////////////////////////////////////////////////////////////////
//                      IMPLEMENTAION 

    ODWrap m_d = new ODWrap(this);
}
