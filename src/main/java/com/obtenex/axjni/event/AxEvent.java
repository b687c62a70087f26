/*
 * Defines an AWT component event signalling that an ActiveX component was initialized or shut
 * down. The constructor rejects any id outside a fixed range.
 */
package com.obtenex.axjni.event;

import java.awt.Component;
import java.awt.event.ComponentEvent;

public class AxEvent
	extends ComponentEvent
{
	public static final int COMPONENT_AX_COMPONENT_FIRST = 2000,

	/**
	 * ActiveX component initialized
	 */
	COMPONENT_AX_COMPONENT_INIT = COMPONENT_AX_COMPONENT_FIRST,

	/**
	 * ActiveX component shut down
	 */
	COMPONENT_AX_COMPONENT_DONE = COMPONENT_AX_COMPONENT_FIRST + 1,

	COMPONENT_AX_COMPONENT_LAST = COMPONENT_AX_COMPONENT_DONE;

	public AxEvent(Component source, int id)
	{
		super(source, id);
		if (null == source)
			throw new IllegalArgumentException("source");
		// Only 2000 (init) and 2001 (done) pass here, because LAST is defined as DONE.
		if ( (id < COMPONENT_AX_COMPONENT_FIRST) || (id > COMPONENT_AX_COMPONENT_LAST) )
			throw new IllegalArgumentException("");
	}
}
