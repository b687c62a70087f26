package com.obtenex.axjni;

import com.obtenex.axjni.impl.ICallbackSupport;
import com.obtenex.axjni.impl.IOleDoc;
import com.obtenex.axjni.impl.IWinSurface;
import com.obtenex.axjni.impl.impl.ICallbackSupportHandlerImpl;
import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IDispatch;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Wrapper used by OLEDocument; forwards calls to the OLE document server.
 */
class ODWrap extends WinSurfaceWrap implements ICallbackSupport, AWTEventListener
{



    ODWrap(Component parent){
    	super(parent);
    }

    public void setDocumentServer(String doc) {
        m_strDocServer = doc;
    }

    public IOleDoc getOleDoc() {
        return m_doc;
    }

    public IAxEventHelp getListenerHelper() {
        return m_listenerHelp;
    }

    /**
     * Creates the native document, registers the callbacks
     * and creates the stored document server if there is one.
     */
    public boolean init(){
        try{
            com.obtenex.axjni.impl.AxCreator creator = new com.obtenex.axjni.impl.AxCreator();
            // The document is created inside the host window at the component's current bounds.
            int hwnd = getHWND();
            Rectangle rc = m_parent.getBounds();
            m_doc = creator.createDoc(hwnd, rc.x, rc.y, rc.width, rc.height);
            // Callbacks are advised before createNew, so they are in place while the server is
            // created.
            m_callbackHandler.advise(m_doc, ICallbackSupport.DIID);
            // A server name set before init is applied here; without one, an empty document host
            // is created.
            if( m_strDocServer != null ){
                m_parent.requestFocus();
                m_doc.createNew( m_strDocServer );
            }
            creator.release();
            m_listenerHelp.init( m_parent );
            return true;
        } catch (Exception ex) {
            // Any failure returns false. If the failure comes after createDoc, m_doc stays set.
            ex.printStackTrace(m_ps);
            return false;
        }
    }


    /**
     * Releases the native document
     */
    public void done(){
    	// The listener helper is detached even when there is no document.
    	m_listenerHelp.done( m_parent );
        if( m_doc != null ){
        	try{
	    		// Callbacks are unadvised before release. m_doc is cleared only when both calls
	    		// succeed.
	    		m_callbackHandler.unAdvise(m_doc);
	    		m_doc.release(); //release
	    		m_doc = null; //nullify
    		} catch (Exception ex) {
    			ex.printStackTrace(m_ps);
			};
    	}
    }



    public IWinSurface getWinSurface(){
    	// The document also serves as the native surface; this is null before init and after done.
    	return m_doc;
    }



    /**
     * Activates the document server.
     */
    public void activate(){

		if( m_doc!=null ){
			try{
				m_doc.activate();
			} catch (Exception ex) {
    			ex.printStackTrace(m_ps);
			};
		}
    }

    /**
     * Starts focus tracking, so the document is deactivated
     * when the focus moves to another component.
     */
    public void deactivate() {
        // Does not deactivate directly. The next focus event from another component does, through
        // eventDispatched.
        try {
            Toolkit.getDefaultToolkit().addAWTEventListener(this,AWTEvent.FOCUS_EVENT_MASK);
        } catch (Exception e) {
            m_ps.println("OleDocument focus tracking(needed on application switch )supported only for JDK >=1.2");
            e.printStackTrace(m_ps);
        }
    }

    /**
     * Focus tracking is active only while the document is visible.
     */
    public void setVisible(boolean b) {
        // Focus tracking is on while visible and off while hidden.
        super.setVisible(b);
        if (b) {
            Toolkit.getDefaultToolkit().addAWTEventListener(this,AWTEvent.FOCUS_EVENT_MASK);
        }
        else {
            Toolkit.getDefaultToolkit().removeAWTEventListener(this);
        }
    }

    public void eventDispatched(AWTEvent e) {
        // Only the first focus event from another component counts, because the listener removes
        // itself. deactivate or setVisible(true) re-arms it.
        if (m_doc!=null && e.getSource()!=m_parent) { //we lose the focus
            try {
                m_doc.deactivate();
                Toolkit.getDefaultToolkit().removeAWTEventListener(this);
            } catch (Exception ex) {
				ex.printStackTrace(m_ps);
            }
        }
    }

    public void onSetMenu(int menuHandleDscr,int dwReserved) {
        //left empty
    }

    public void onActivate(boolean activ) {
        // The activ flag is ignored. Activation happens only while the host is showing, with focus
        // given first.
        if (m_doc!=null && m_parent.isShowing()) {
            m_parent.requestFocus(); //forward it
            try {
                m_doc.activate();
            } catch (Exception e) {
				e.printStackTrace(m_ps);
            }
        }
    }



    /////////////////////////////////////////////////////////////////
    //Method for IOLEDocument

    /** Called when the bounds of the IOLEDocument change */
    void resizeControl(){
    if (m_doc!=null) {
        try{
            m_doc.resize();
        }catch(Exception e){
			e.printStackTrace(m_ps);
        }
    }
    }



    /**
     * Used from IOLEDocument.getDocument().
     */
    public IDispatch getDocument() {
    	// Failures return null, the same as having no document.
    	if( m_doc != null ){
	        try{
	            return m_doc.getDocument();
	        }catch(Exception exc){
			    exc.printStackTrace(m_ps);
			    return null;
            }
        };
        return null;
    }

    public void onAddNotify() {
        super.onAddNotify();

        // track activation and deactivation of the owning window
        m_activateListener.attachWindowListener();
    }

    public void onRemoveNotify() {
        super.onRemoveNotify();

        m_activateListener.detachWindowListener();
    }


    /**
     *  Set document server; it is stored until the document exists
     *  @param doc - may be class ID(or progID) or file name
     */
    public void create(String doc)throws ComJniException{
		// Focus is requested in both cases. Before the document exists, the name is kept for init;
		// afterwards the server is changed at once.
		m_parent.requestFocus();
		if( m_doc == null )
			m_strDocServer = doc;
		else
	        m_doc.createNew( doc );
    }

    // calls are made only when the document exists
    public void call(Runnable r) {
    // Calls made before init or after done are silently dropped.
    if (m_doc!=null) //Wrap ready to make communications
        super.call(r);
    }

    //  controls
    AxEventHelper m_listenerHelp = new AxEventHelper();

    public boolean processEvent(AWTEvent evt) {
        return m_listenerHelp.processEvent(evt);
    }

////////////////////////////////////////////////////
//IMPLEMENTATIONS


    /**
     * This class looks for the window in the parent hierachy of the document
     * and notifies the server whenever that window becomes activated or deactivated.
     */
    static class ActivateListener extends WindowAdapter {
        boolean attachWindowListener() {
            // The first Window above the host wins. Returns false when the host is not yet inside
            // a window.
            Component parent = m_owner.m_parent.getParent();
            while( parent != null ) {
                if ( parent instanceof Window ) {
                    m_wnd = (Window)parent;
                    m_wnd.addWindowListener( this );
                    return true;
                }
                parent = parent.getParent();
            }//while
            return false;
        }

        boolean detachWindowListener() {
            // Returns false if no window was ever found.
            if( m_wnd == null ) return false;
            m_wnd.removeWindowListener( this );
            return true;
        }

        public void windowDeactivated(WindowEvent e) {
            if( m_owner.m_doc == null ) return;
            try {
                // Application-level deactivation is forwarded only while a document exists.
                m_owner.m_doc.appActivate( false );
            } catch (Exception ex) {
                ex.printStackTrace(m_owner.m_ps);
            }
        }
        public void windowActivated(WindowEvent e) {
            if( m_owner.m_doc == null ) return;
            try {
                m_owner.m_doc.appActivate( true );
            } catch (Exception ex) {
                ex.printStackTrace(m_owner.m_ps);
            }
        }
        ActivateListener(ODWrap owner) {
            m_owner = owner;
            m_wnd = null;
        }

        Window m_wnd;
        ODWrap m_owner;
    }//ActivateListener

    ActivateListener m_activateListener = new ActivateListener( this );

    //////////////////////////////
    //MEMBERS 
    /** Outlet object */
    IOleDoc m_doc;
    /** Delayed, DocumentServer parameters stored here till the document is created */
    String m_strDocServer;


    ICallbackSupportHandlerImpl m_callbackHandler = new ICallbackSupportHandlerImpl(this);


}
