package com.obtenex.axjni;

import com.obtenex.axjni.impl.IWinSurface;
import com.obtenex.comjni.IUnknown;
import com.obtenex.win.Util;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.PrintStream;

/**
 * This class serves for general functionality for the wrappers for drawing surface. It
 * wraps native window functionality for the IWinSurface interface
 */
abstract class WinSurfaceWrap implements IWinSurfaceWrap
{

	/**
	 * For debug messages
	 */
	PrintStream m_ps = System.out;

	/**
	 * Focus processing for the native surface
	 */
	FocusProcessor m_FocusProcessor = new FocusProcessor();

	/**
	 * Reparenting flag
	 */
	boolean m_bAllowReparenting = false;

	/**
	 * AWT component being wrapped
	 */
	Component m_parent;

	/**
	 * Hierarchy processor is used to determine when the parent component
	 * is not visible
	 */
	class HierarchyProcessor
	{
		/**
		 * Listener
		 */
		Object m_listener;

		/**
		 * Constructor
		 */
		HierarchyProcessor()
		{
			try
			{
				if (null != Class.forName("java.awt.event.HierarchyListener"))
				{
					m_listener = new InternalHierarchyListener();
				}
			}
			catch (ClassNotFoundException x)
			{
				m_listener = null;
			}
		}

		/**
		 * Start listening
		 */
		void start()
		{
			if ( (null != m_listener) && (null != m_parent) )
			{
				m_parent.addHierarchyListener((HierarchyListener)m_listener);
			}
		}
		/**
		 * Stop listening
		 */
		void stop()
		{
			if ( (null != m_listener) && (null != m_parent) )
			{
				m_parent.removeHierarchyListener((HierarchyListener)m_listener);
			}
		}

		/**
		 * Called when the parent component paints
		 */
		void onPaint()
		{
			if (null == m_listener)
			{ // make sure our owner knows that we are on screen
				applyShowing();
			}
		}

	} // end of class HierarchyProcessor

	/**
	 * Shows or hides the surface whenever the parent's hierarchy changes
	 */
	class InternalHierarchyListener implements HierarchyListener
	{
		public void hierarchyChanged(HierarchyEvent event)
		{
			if (null != m_parent)
				setVisible(m_parent.isShowing());
		}
	}

	/**
	 * Object for processing hierarchy events. It is needed to determine when to hide screen and show again
	 */
	HierarchyProcessor m_hierarchyProcessor = new HierarchyProcessor();

	WinSurfaceWrap(Component oParent)
	{
		m_parent = oParent;
	}

	/**
	 * If true, reparenting is allowed, when the container is left from.
	 * If the flag is set as true, the control can survive
	 * for some AWT container natural behavior. by default the flag is false.
	 * @return true if the control is not destroyed in removeNotify
	 */
	public boolean getAllowReparenting()
	{
		return m_bAllowReparenting;
	}

	/**
	 * Allow to reparent container
	 * @param bAllowReparenting if true, reparenting is allowed, when the container is left from
	 */
	public void setAllowReparenting(boolean bAllowReparenting)
	{
		m_bAllowReparenting = bAllowReparenting;
	}

	/**
	 * Resize the surface in compliance with the new component size
	 */
	public void resizeSurface()
	{
		IWinSurface iWinSurface = getWinSurface();
		if (null != iWinSurface)
		{
			try
			{
				iWinSurface.resize();
			}
			catch (Exception x)
			{
				x.printStackTrace(m_ps);
			}
		}
	}
	/**
	 * Make sure that the activex resize itself right
	 */
	public void onPaint()
	{
		m_hierarchyProcessor.onPaint();
	}

	/**
	 * Returns control pointer so it can be marshalled manually
	 * to the 3-rd party module namespace (to access the control)
	 * The method must not be called from the EDT because it is blocked
	 * during the unmarshalling time.
	 * Use the call() method
	 * @see #call(java.lang.Runnable)
	 * @return  0 or unmarshalled raw IUnknow pointer
	 */
	public int getUnmarshalledControlPtr()
	{
		IWinSurface iWinSurface = getWinSurface();
		if (null != iWinSurface)
		{
			try
			{
				return iWinSurface.getUnmarshalledRawUnknown();
			}
			catch (Exception x)
			{
				x.printStackTrace(m_ps);
			}
		}
		return 0;
	}

	/**
	 * Creates the surface on first use, otherwise attaches it to the parent's window again
	 */
	void onAddNotify()
	{
		IWinSurface iWinSurface = getWinSurface();
		if (null == iWinSurface)
		{
			if (true == init())
			{
				m_hierarchyProcessor.start();
				m_FocusProcessor.startProcess(this);
				if (null != m_parent)
					setVisible(m_parent.isShowing());
			}
		}
		else
		{
			try
			{
				iWinSurface.setParent(getHWND());
			}
			catch (Exception x)
			{
				x.printStackTrace(m_ps);
			}
			if (null != m_parent)
				setVisible(m_parent.isShowing());
		}
	}

	public void release()
	{
		IWinSurface iWinSurface = getWinSurface();
		if (null != iWinSurface)
		{
			try
			{
				if (null != m_parent)
				{
					m_hierarchyProcessor.stop();
					m_FocusProcessor.stopProcess(m_parent);
				}
				iWinSurface.destroy();
				done();
			}
			catch (Exception x)
			{
				x.printStackTrace(m_ps);
			}
		}
	}

	/**
	 * Detaches the surface if reparenting is allowed, otherwise releases it
	 */
	void onRemoveNotify()
	{
		if (m_bAllowReparenting)
		{
			IWinSurface iWinSurface = getWinSurface();
			if (null != iWinSurface)
			{
				setVisible(false);
				try
				{
					iWinSurface.setParent(0);
				}
				catch (Exception x)
				{
					x.printStackTrace(m_ps);
				}
			}
		}
		else
			release();
	}

	public void setVisible(boolean bShow)
	{
		IWinSurface iWinSurface = getWinSurface();
		if (null != iWinSurface)
		{
			try
			{
				iWinSurface.setVisible(bShow);
			}
			catch (Exception x)
			{
				x.printStackTrace(m_ps);
			}
		}
	}

	protected synchronized void finalize()
	{
		IWinSurface iWinSurface = getWinSurface();
		if (null != iWinSurface)
		{
			try
			{
				iWinSurface.destroy();
			}
			catch (Exception x)
			{
				x.printStackTrace(m_ps);
			}
		}
	}

	int getHWND()
	{
		return Util.getHWND(m_parent);
	}

	/**
	 * Non visible parents were not processed. Now we know that the parent is visible:
	 * check hierarchy and fix it if needed
	 */
	void applyShowing()
	{
		if (null != m_parent)
			setVisible(m_parent.isShowing());
	}

	/** 
	 * Runs passed Runnable inside component's thread.
	 * @param run - the code to run
	 * @exception IllegalArgumentException if run == null
	 */
	public void call( Runnable run ) {
		if( null == run ) {
			throw new IllegalArgumentException();
		}
		IUnknown unk = getWinSurface();
		if( null != unk ) {
			jniCall( run, unk.getPtr() );
		}
	}

	/**
	 * Runs passed Runnable inside component's thread.
	 * @param run - the code to run
	 * @param iunknown_ptr - pointer to COM object's IUnknown interface(NOTE: if COM object 
	 * is not IUnknown based then call will do nothing)
	 */
	static native void jniCall( Runnable run, int iunknown_ptr );

	public Component getParent()
	{
		return m_parent;
	}

	public PrintStream getDebugOutStream()
	{
		return m_ps;
	}

	public void setDebugOutStream(PrintStream ps)
	{
		m_ps = ps;
	}

	public abstract IWinSurface getWinSurface();

	public abstract void done();

	public abstract boolean init();

	public abstract void deactivate();

	public abstract void activate();
}
