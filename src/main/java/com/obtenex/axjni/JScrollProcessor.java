package com.obtenex.axjni;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.Vector;

import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Tracks the scroll panes around a surface and clips the native
 * window to the visible part of the viewports when they scroll.
 */
class JScrollProcessor{

////////////////////////////////
//PUBLIC UI 

    /** Starts tracking the scroll panes that contain the surface's component */
    public void startProcess(WinSurfaceWrap parent) {
        // Null is rejected because scroll() reads m_sf.m_parent on every viewport change.
        if( parent == null )
            throw new IllegalArgumentException("Argument must be not null.");
        m_sf = parent;
        // The search starts at the parent of the host component, so the host itself is never
        // treated as a scroll pane.
        refreshParent( parent.m_parent.getParent() );
    }

    /** 
     * Collects all scroll panes from the given component up the parent chain.
     */
    public void refreshParent(Component comp) {
        // Old listeners are removed first, so rescanning never leaves a viewport with two
        // processors.
        clear();
        m_scrolls = new Vector();
        // find scrolled containers
        Component pn = comp;
        // Nested scroll panes each get their own processor, innermost first.
        while(pn != null) {
            if ( pn instanceof JScrollPane )
                addPane( (JScrollPane)pn );
            pn = pn.getParent();
        }//while
    } 

    /** Returns true if any scroll pane is tracked */
    public boolean isAktiv() {
        // False before startProcess, after stopProcess, and when no scroll pane encloses the
        // component.
        return m_scrolls == null ? false : !m_scrolls.isEmpty();
    }

    /** Stops listening to the scroll panes */
    public void stopProcess() {
        clear();
        m_sf = null;
    }

////////////////////////////////////////////////////////////////////////////////
//IMPLEMENTATION (PRIVATE) 

    /** Starts listening to the viewport of the given pane */
    void addPane(JScrollPane pane) {
        m_scrolls.addElement(new JScrollPaneProcessor(pane));
    }

    /** Each Scrolled container must has Processor bound to itself */
    class JScrollPaneProcessor implements ChangeListener {
        /**
         * Registers itself on the viewport; clear() must be called to unregister it.
         */
        JScrollPaneProcessor(JScrollPane pane) {
            m_Pane = pane;
            m_Pane.getViewport().addChangeListener(this);
        } 

        /**
         * Any viewport change, such as scrolling or resizing, triggers a full recalculation.
         */
        public void stateChanged(ChangeEvent e) {
            scroll();
        } 

        void clear() {
            m_Pane.getViewport().removeChangeListener(this);
            m_Pane = null;
        } 

        JScrollPane m_Pane;
   }

    class ScrollData {
        ScrollData(Rectangle rc ) {
            m_location = rc.getLocation();
            m_bounds = rc.getBounds();
            // The clip starts as the whole component, in the component's own coordinates.
            m_clip = new Rectangle( rc.getSize() );
        }

        void move(Point offset) {
            // Location and bounds are both shifted into the next parent's coordinates.
            moveLocation( offset );
            Point pt = m_bounds.getLocation();
            pt.x += offset.x;
            pt.y += offset.y;
            m_bounds.setLocation( pt );
        }

        void moveLocation(Point offset) {
            m_location.x += offset.x;
            m_location.y += offset.y;
        }

        /**
         * Example: bounds (0,-30,100,100) with view location (0,-30) and view rect (0,30,200,50).
         * The intersection is (0,30,100,50). The clip becomes (0,30,100,50), and the bounds become
         * (0,0,100,50) in viewport coordinates.
         */
        void intersection(JViewport vp) {
            Point view = vp.getView().getLocation();
            // Converts the bounds into view coordinates, where getViewRect is expressed.
            m_bounds.x -= view.x; m_bounds.y -= view.y;
            Rectangle rc = vp.getViewRect().intersection( m_bounds );
            m_clip.x += rc.x - m_bounds.x; m_clip.y += rc.y - m_bounds.y;
            m_clip.width -= m_bounds.width - rc.width;
            m_clip.height -= m_bounds.height - rc.height;
            m_bounds = rc;
            m_bounds.x += view.x; m_bounds.y += view.y;
        }

        Point m_location;
        Rectangle m_bounds;
        Rectangle m_clip;
    }

    /**
     * Recalculates the visible rect of the document
     * and sends it as clip rectangle to the native surface.
     */
    void scroll() {
        // Starts from the host bounds in its parent's coordinates.
        ScrollData rc = new ScrollData( m_sf.m_parent.getBounds() );
        Component cp = m_sf.m_parent;
        Point pt = new Point(); Point cpt = null;
        // Walks up to the first Window, adding each parent's location and clipping at every
        // viewport on the way.
        while( (cp = cp.getParent()) != null ) {
            //detect whether we crossed the viewport
            if ( cp instanceof JViewport )
                rc.intersection( (JViewport)cp );
            cpt = cp.getLocation();
            // Remembers the root pane location so it can be subtracted afterwards.
            pt = cp instanceof JRootPane ? cpt : pt;
            rc.move( cpt );
            if ( cp instanceof Window )
                break;
        } //while
        //correct with rootpane loc
        rc.move( new Point( -pt.x, -pt.y) );
        //correct with the location of the last parent
        if ( cpt != null )
            rc.move( new Point( -cpt.x, -cpt.y) );
        try {
            // Passes the full component size plus the visible part in component coordinates.
            m_sf.getWinSurface().clip(
                rc.m_location.x,
                rc.m_location.y,
                m_sf.m_parent.getBounds().width,
                m_sf.m_parent.getBounds().height,
                rc.m_clip.x,
                rc.m_clip.y,
                rc.m_clip.width,
                rc.m_clip.height
            );
        }
        catch(Exception e) {
            // Failures are printed and not passed on to the Swing change listener.
            e.printStackTrace();
        } 

    }

    void clear() {
        if (m_scrolls==null)
            return;   
        for (int y=0,c=m_scrolls.size(); y<c; y++) {
            JScrollPaneProcessor pane = (JScrollPaneProcessor)m_scrolls.elementAt(y);
            pane.clear();
        }
        // A null list makes isAktiv return false.
        m_scrolls = null;
    }
    /** The pane processors */
    Vector m_scrolls;

    WinSurfaceWrap m_sf;

}
