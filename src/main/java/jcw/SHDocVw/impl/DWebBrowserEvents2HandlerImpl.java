/*
 * Turns COM dispatch calls that carry web-browser events into calls on a Java listener. invoke
 * receives a dispatch id, the address of the native argument array, the total slot count and the
 * ids of any named slots. It picks the event by dispatch id, finds the slot of each parameter
 * either by position or by named id, and decodes each slot into a Java value. It then calls the
 * matching listener method. Parameters the listener may change are passed in one-element arrays,
 * and for cancel flags, dispatch pointers and the two size values the new contents are written
 * back into the native slots afterwards. The int result is 0 on success, one fixed code when an
 * argument cannot be read or written back, another when the listener throws, and a third for a
 * dispatch id that has no case.
 */
package jcw.SHDocVw.impl;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IDispatch;
import com.obtenex.comjni.JDispEventHandler;
import com.obtenex.comjni.Variant;
import com.obtenex.comjni.jcw.IDispatchJCW;

import jcw.SHDocVw.DWebBrowserEvents2;

/**
 * Each instance forwards to the single listener given at construction and keeps no other
 * per-instance state. All decoding for one call lives in local variables of invoke, so nothing
 * carries over from one event to the next.
 */
public class DWebBrowserEvents2HandlerImpl extends JDispEventHandler
{
	/**
	 * Static, so it is shared by every handler instance. When true, each received event, each
	 * argument read or write-back failure and each listener exception is printed to System.err.
	 * When false, those failures are reported only through the returned status code and puArgErr.
	 */
	public static boolean dbg = false;
	
	/** The event listener. */
	public final DWebBrowserEvents2						listener;

	/**
	 * Stores the listener that every decoded event goes to; the field is final, so a handler
	 * serves one listener for its whole life. A null listener is not checked here: every case that
	 * reaches its listener call would then throw inside the try block and return the
	 * listener-failure code.
	 */
	public DWebBrowserEvents2HandlerImpl(DWebBrowserEvents2 listener)
	{
		super();
		this.listener = listener;
	}

	
	/**
	 * Decodes one event call. pDispParams is the address of the first native argument slot, and
	 * each slot is Variant.sizeof() bytes. cArgs counts all slots, named and positional.
	 * namedArgIds, when not null, gives the parameter position carried by each named slot, with
	 * slot i matching namedArgIds[i]. puArgErr, when not null, receives the declared 0-based
	 * position of the parameter that failed, not the slot index it was read from.
	 */
	public int invoke(int dispid, int wFlags, int pDispParams, int cArgs,
						int[] namedArgIds, int pVarResult, int[] puArgErr)
	{
		// number of positional (unnamed) arguments
		int count = cArgs;
		// A null namedArgIds means every slot is positional and count stays equal to cArgs. With
		// cArgs 3 and two named ids, only one positional slot remains, so count is 1.
		if (namedArgIds != null)
		{
			count -= namedArgIds.length;
		}
		// Every case follows the same steps. It locates the slot of each parameter, reads it, and
		// stops with an error code if a read fails. It then calls the listener and writes back any
		// by-reference results. A parameter found in neither the positional nor the named slots
		// keeps its default of null, 0 or false, and the listener is still called with that
		// default.
		switch(dispid)
		{
		// statusTextChange takes one string at position 0.
		case 0x66:
		{
			if(dbg)
			{
				System.err.println("Event statusTextChange called");
			}
			
			// Stays null when the caller supplied the text neither positionally nor as a named
			// argument with id 0.
			String text = null;
			int textIndex = -1;
			// positional arguments are stored in reverse order, otherwise look among the named ones
			if(count>0)
			{
				// The first parameter is in the last slot. With cArgs 1 that is slot 0. With cArgs
				// 3, two of them named, it is slot 2, after the named slots 0 and 1.
				textIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					// Linear scan; the first named id equal to the parameter position wins, and
					// its array index i is used directly as the slot number.
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							textIndex=i;
							break;
						}
					}
				}
			}
			// A negative index means the argument is absent, so the native array is not touched
			// for it.
			if(textIndex>=0)
			{
				try
				{
					// The slot address is the base address plus index times the slot size; for
					// index 2 it is pDispParams + 2 * Variant.sizeof().
					text = Variant.jniGetBSTR(pDispParams + textIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + textIndex+':');
						_e.printStackTrace(System.err);
					}
					// Only element 0 of puArgErr is ever written, and the array is skipped
					// entirely when the caller passes null.
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					// A read failure returns before the listener runs, so the listener never sees
					// a partly decoded event.
					return 0x80020005;
				}
			}
			
			// The catch covers both checked and unchecked exceptions from the listener and turns
			// them into a status code, so none of them propagates back to the native caller.
			try
			{
				listener.statusTextChange(text );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				// This code differs from the argument-read code, so the caller can tell a listener
				// failure from a bad argument.
				return 0x80004005;
			}
			
			// The string is passed by value, so there is nothing to write back.
			return 0;
		}
		// downloadComplete has no parameters, so neither cArgs nor namedArgIds is consulted before
		// the listener call.
		case 0x68:
			if(dbg)
			{
				System.err.println("Event downloadComplete called");
			}
			
			try
			{
				listener.downloadComplete( );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			return 0;
		// commandStateChange takes an int command at position 0 and a boolean enable at position
		// 1, both passed by value.
		case 0x69:
		{
			if(dbg)
			{
				System.err.println("Event commandStateChange called");
			}
			
			int command = 0;
			int commandIndex = -1;
			// With cArgs 2 and no named ids, command is slot 1 and enable is slot 0.
			if(count>0)
			{
				commandIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							commandIndex=i;
							break;
						}
					}
				}
			}
			if(commandIndex>=0)
			{
				try
				{
					command = Variant.jniGetInt(pDispParams + commandIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + commandIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			// enable is located independently of command. With count 1, command comes from slot
			// cArgs-1, while enable is searched for among the named ids with position 1.
			boolean enable = false;
			int enableIndex = -1;
			// The second parameter counts as positional only when at least two positional slots
			// exist.
			if(count>1)
			{
				enableIndex=cArgs-2;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==1)
						{
							enableIndex=i;
							break;
						}
					}
				}
			}
			if(enableIndex>=0)
			{
				try
				{
					enable = Variant.jniGetBOOL(pDispParams + enableIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + enableIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						// Reports position 1, the declared place of enable, whichever slot it was
						// read from.
						puArgErr[0] = 1;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				// Both values go by value; this event has no write-back step.
				listener.commandStateChange(command ,enable );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			return 0;
		}
		// downloadBegin has no parameters and is handled exactly like downloadComplete.
		case 0x6A:
			if(dbg)
			{
				System.err.println("Event downloadBegin called");
			}
			
			try
			{
				listener.downloadBegin( );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			return 0;
		// progressChange takes two ints: progress at position 0 and progressMax at position 1.
		// With two positional slots, progress is slot 1 and progressMax is slot 0.
		case 0x6C:
		{
			if(dbg)
			{
				System.err.println("Event progressChange called");
			}
			
			int progress = 0;
			int progressIndex = -1;
			if(count>0)
			{
				progressIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							progressIndex=i;
							break;
						}
					}
				}
			}
			if(progressIndex>=0)
			{
				try
				{
					progress = Variant.jniGetInt(pDispParams + progressIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + progressIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			// Stays 0 when the argument is absent, so the listener can receive 0 for both values.
			int progressMax = 0;
			int progressMaxIndex = -1;
			if(count>1)
			{
				progressMaxIndex=cArgs-2;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==1)
						{
							progressMaxIndex=i;
							break;
						}
					}
				}
			}
			if(progressMaxIndex>=0)
			{
				try
				{
					progressMax = Variant.jniGetInt(pDispParams + progressMaxIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + progressMaxIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 1;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				// Both ints are passed by value, and nothing is written back.
				listener.progressChange(progress ,progressMax );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			return 0;
		}
		// propertyChange takes one string at position 0; it is decoded the same way as the status
		// text.
		case 0x70:
		{
			if(dbg)
			{
				System.err.println("Event propertyChange called");
			}
			
			String property = null;
			int propertyIndex = -1;
			if(count>0)
			{
				propertyIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							propertyIndex=i;
							break;
						}
					}
				}
			}
			if(propertyIndex>=0)
			{
				try
				{
					property = Variant.jniGetBSTR(pDispParams + propertyIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + propertyIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				// The listener gets null if the property name was not supplied.
				listener.propertyChange(property );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			return 0;
		}
		// titleChange takes one string at position 0.
		case 0x71:
		{
			if(dbg)
			{
				System.err.println("Event titleChange called");
			}
			
			String title = null;
			int titleIndex = -1;
			if(count>0)
			{
				titleIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							titleIndex=i;
							break;
						}
					}
				}
			}
			if(titleIndex>=0)
			{
				try
				{
					title = Variant.jniGetBSTR(pDispParams + titleIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + titleIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				// The title is passed by value; a null title means the argument was missing.
				listener.titleChange(title );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			return 0;
		}
		// printTemplateInstantiation takes one dispatch parameter at position 0.
		case 0xE1:
		{
			if(dbg)
			{
				System.err.println("Event printTemplateInstantiation called");
			}
			
			IDispatch pDisp = null;
			int dispIndex = -1;
			if(count>0)
			{
				dispIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							dispIndex=i;
							break;
						}
					}
				}
			}
			if(dispIndex>=0)
			{
				try
				{
					// jniGetDispatch returns the raw pointer held in the slot, and
					// IDispatchJCW.getIDispatchFromPtr wraps it as the Java IDispatch handed to
					// the listener.
					pDisp = IDispatchJCW.getIDispatchFromPtr(Variant.jniGetDispatch(pDispParams + dispIndex*Variant.sizeof()),true);
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + dispIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				listener.printTemplateInstantiation(pDisp );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			return 0;
		}
		// printTemplateTeardown has the same single-dispatch layout as the case for 0xE1.
		case 0xE2:
		{
			if(dbg)
			{
				System.err.println("Event printTemplateTeardown called");
			}
			
			IDispatch pDisp = null;
			int dispIndex = -1;
			if(count>0)
			{
				dispIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							dispIndex=i;
							break;
						}
					}
				}
			}
			if(dispIndex>=0)
			{
				try
				{
					pDisp = IDispatchJCW.getIDispatchFromPtr(Variant.jniGetDispatch(pDispParams + dispIndex*Variant.sizeof()),true);
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + dispIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				listener.printTemplateTeardown(pDisp );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			return 0;
		}
		// updatePageStatus takes a dispatch at position 0 and two variants, page at 1 and done at
		// 2. The variants are obtained through jniGetRefVariant and then Variant.attach.
		case 0xE3:
		{
			if(dbg)
			{
				System.err.println("Event updatePageStatus called");
			}
			
			IDispatch pDisp = null;
			int dispIndex = -1;
			if(count>0)
			{
				dispIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							dispIndex=i;
							break;
						}
					}
				}
			}
			if(dispIndex>=0)
			{
				try
				{
					pDisp = IDispatchJCW.getIDispatchFromPtr(Variant.jniGetDispatch(pDispParams + dispIndex*Variant.sizeof()),true);
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + dispIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			// One-element holder, so the listener receives the Variant by reference. It stays
			// {null} when the argument is absent.
			Variant[] page = {null};
			int pageIndex = -1;
			if(count>1)
			{
				pageIndex=cArgs-2;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==1)
						{
							pageIndex=i;
							break;
						}
					}
				}
			}
			if(pageIndex>=0)
			{
				try
				{
					// The value jniGetRefVariant returns for this slot is passed to
					// Variant.attach, and the resulting Variant becomes the holder's element.
					page[0] = Variant.attach(Variant.jniGetRefVariant(pDispParams+pageIndex*Variant.sizeof()));
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + pageIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 1;
					}
					return 0x80020005;
				}
			}
			Variant[] done = {null};
			int doneIndex = -1;
			// With cArgs 3 and no named ids, pDisp is slot 2, page is slot 1 and done is slot 0.
			if(count>2)
			{
				doneIndex=cArgs-3;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==2)
						{
							doneIndex=i;
							break;
						}
					}
				}
			}
			if(doneIndex>=0)
			{
				try
				{
					done[0] = Variant.attach(Variant.jniGetRefVariant(pDispParams+doneIndex*Variant.sizeof()));
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + doneIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 2;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				// No write-back step follows for page or done. If the listener replaces a holder's
				// element, this method does not store the new Variant into the native slot.
				listener.updatePageStatus(pDisp ,page ,done );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			return 0;
		}
		// beforeNavigate2 has seven parameters: pDisp, url, flags, targetFrameName, postData,
		// headers and cancel, at positions 0 to 6. Only cancel is written back.
		case 0xFA:
		{
			if(dbg)
			{
				System.err.println("Event beforeNavigate2 called");
			}
			
			IDispatch pDisp = null;
			int dispIndex = -1;
			if(count>0)
			{
				dispIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							dispIndex=i;
							break;
						}
					}
				}
			}
			if(dispIndex>=0)
			{
				try
				{
					pDisp = IDispatchJCW.getIDispatchFromPtr(Variant.jniGetDispatch(pDispParams + dispIndex*Variant.sizeof()),true);
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + dispIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			// url, flags, targetFrameName, postData and headers are all read the same way, into
			// one-element Variant holders.
			Variant[] url = {null};
			int urlIndex = -1;
			if(count>1)
			{
				// With all seven parameters positional, url is slot cArgs-2, which is 5. In
				// general, positional parameter k is slot cArgs-1-k.
				urlIndex=cArgs-2;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==1)
						{
							urlIndex=i;
							break;
						}
					}
				}
			}
			if(urlIndex>=0)
			{
				try
				{
					url[0] = Variant.attach(Variant.jniGetRefVariant(pDispParams+urlIndex*Variant.sizeof()));
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + urlIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 1;
					}
					return 0x80020005;
				}
			}
			Variant[] flags = {null};
			int flagsIndex = -1;
			if(count>2)
			{
				flagsIndex=cArgs-3;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==2)
						{
							flagsIndex=i;
							break;
						}
					}
				}
			}
			if(flagsIndex>=0)
			{
				try
				{
					flags[0] = Variant.attach(Variant.jniGetRefVariant(pDispParams+flagsIndex*Variant.sizeof()));
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + flagsIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 2;
					}
					return 0x80020005;
				}
			}
			Variant[] targetFrameName = {null};
			int targetFrameNameIndex = -1;
			if(count>3)
			{
				targetFrameNameIndex=cArgs-4;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==3)
						{
							targetFrameNameIndex=i;
							break;
						}
					}
				}
			}
			if(targetFrameNameIndex>=0)
			{
				try
				{
					targetFrameName[0] = Variant.attach(Variant.jniGetRefVariant(pDispParams+targetFrameNameIndex*Variant.sizeof()));
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + targetFrameNameIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 3;
					}
					return 0x80020005;
				}
			}
			Variant[] postData = {null};
			int postDataIndex = -1;
			// postData counts as positional only when count is at least 5; otherwise the named ids
			// are searched for position 4.
			if(count>4)
			{
				postDataIndex=cArgs-5;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==4)
						{
							postDataIndex=i;
							break;
						}
					}
				}
			}
			if(postDataIndex>=0)
			{
				try
				{
					postData[0] = Variant.attach(Variant.jniGetRefVariant(pDispParams+postDataIndex*Variant.sizeof()));
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + postDataIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 4;
					}
					return 0x80020005;
				}
			}
			Variant[] headers = {null};
			int headersIndex = -1;
			if(count>5)
			{
				headersIndex=cArgs-6;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==5)
						{
							headersIndex=i;
							break;
						}
					}
				}
			}
			if(headersIndex>=0)
			{
				try
				{
					headers[0] = Variant.attach(Variant.jniGetRefVariant(pDispParams+headersIndex*Variant.sizeof()));
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + headersIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 5;
					}
					return 0x80020005;
				}
			}
			// cancel is read with jniGetBOOL into a one-element array so the listener can change
			// it. Its new value is written back after the call.
			boolean[] cancel = {false};
			int cancelIndex = -1;
			// cancel is positional only when all seven parameters are: count > 6 puts it at slot
			// cArgs-7, which is slot 0 when nothing is named.
			if(count>6)
			{
				cancelIndex=cArgs-7;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==6)
						{
							cancelIndex=i;
							break;
						}
					}
				}
			}
			if(cancelIndex>=0)
			{
				try
				{
					cancel[0] = Variant.jniGetBOOL(pDispParams + cancelIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + cancelIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 6;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				// If the listener throws, the method returns before the write-back below, and the
				// cancel slot keeps the value the caller set.
				listener.beforeNavigate2(pDisp ,url ,flags ,targetFrameName ,postData ,headers ,cancel );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			try
			{
				// Only a cancel argument that was actually located is written back; when it was
				// absent there is no slot to update.
				if(cancelIndex>=0)
				{
					// 0x4000 (VT_BYREF): write through the reference
					if((Variant.jniGetVt(pDispParams + cancelIndex*Variant.sizeof()) & 0x4000)!=0)
					{
						Variant.jniSetRefBOOL(pDispParams + cancelIndex*Variant.sizeof(), cancel[0]);
					}
					else
					{
						// The slot held the boolean directly, so the slot itself is overwritten.
						// The final short is the type tag stored with the value, and every direct
						// boolean write in this method passes 11.
						Variant.jniSetBOOL(pDispParams + cancelIndex*Variant.sizeof(), 0, cancel[0], (short)11);
					}
				}
			}
			catch(ComJniException _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception: returning arg" + cancelIndex+':');
					_e.printStackTrace(System.err);
				}
				if(puArgErr!=null)
				{
					puArgErr[0] = 6;
				}
				// A write-back failure is reported as an argument error on position 6, even though
				// the listener has already run and its call is not undone.
				return 0x80020005;
			}
			
			return 0;
		}
		// newWindow2 takes a dispatch at position 0 and cancel at position 1. Both are in/out, and
		// both are written back after the listener returns.
		case 0xFB:
		{
			if(dbg)
			{
				System.err.println("Event newWindow2 called");
			}
			
			// Holder that lets the listener supply a different dispatch. It starts as the wrapped
			// incoming pointer, or null when the argument is absent.
			IDispatch[] ppDisp = {null};
			int dispIndex = -1;
			if(count>0)
			{
				dispIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							dispIndex=i;
							break;
						}
					}
				}
			}
			if(dispIndex>=0)
			{
				try
				{
					ppDisp[0] = IDispatchJCW.getIDispatchFromPtr(Variant.jniGetDispatch(pDispParams + dispIndex*Variant.sizeof()),true);
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + dispIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			boolean[] cancel = {false};
			int cancelIndex = -1;
			// With cArgs 2 and no named ids, ppDisp is slot 1 and cancel is slot 0.
			if(count>1)
			{
				cancelIndex=cArgs-2;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==1)
						{
							cancelIndex=i;
							break;
						}
					}
				}
			}
			if(cancelIndex>=0)
			{
				try
				{
					cancel[0] = Variant.jniGetBOOL(pDispParams + cancelIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + cancelIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 1;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				// The listener may replace ppDisp[0] and set cancel[0]; both elements are read
				// back below.
				listener.newWindow2(ppDisp ,cancel );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			// The dispatch write-back runs before the cancel write-back. If it fails, the method
			// returns, and cancel is never written.
			try
			{
				if(dispIndex>=0)
				{
					if((Variant.jniGetVt(pDispParams + dispIndex*Variant.sizeof()) & 0x4000)!=0)
					{
						// For a by-reference slot, the pointer from getAddRefPtr is stored through
						// the reference; a null holder element stores pointer 0.
						Variant.jniSetRefDispatch(pDispParams + dispIndex*Variant.sizeof(),
								ppDisp[0] == null ? 0 : ppDisp[0].getAddRefPtr());
					}
					else
					{
						// For a direct slot, the slot is overwritten with the pointer and the
						// short tag 9, which every direct dispatch write in this method uses.
						Variant.jniSetDispatch(pDispParams + dispIndex*Variant.sizeof(), 0,
								ppDisp[0] == null ? 0 : ppDisp[0].getAddRefPtr(), (short)9);
					}
				}
			}
			catch(ComJniException _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception: returning arg" + dispIndex+':');
					_e.printStackTrace(System.err);
				}
				if(puArgErr!=null)
				{
					// Position 0 is reported because the failure is in the ppDisp write-back.
					puArgErr[0] = 0;
				}
				return 0x80020005;
			}
			
			try
			{
				if(cancelIndex>=0)
				{
					if((Variant.jniGetVt(pDispParams + cancelIndex*Variant.sizeof()) & 0x4000)!=0)
					{
						Variant.jniSetRefBOOL(pDispParams + cancelIndex*Variant.sizeof(), cancel[0]);
					}
					else
					{
						Variant.jniSetBOOL(pDispParams + cancelIndex*Variant.sizeof(), 0, cancel[0], (short)11);
					}
				}
			}
			catch(ComJniException _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception: returning arg" + cancelIndex+':');
					_e.printStackTrace(System.err);
				}
				if(puArgErr!=null)
				{
					// Position 1 is reported for a cancel write-back failure, after the dispatch
					// has already been written.
					puArgErr[0] = 1;
				}
				return 0x80020005;
			}
			
			return 0;
		}
		// navigateComplete2 takes a dispatch at position 0 and a url variant at position 1,
		// obtained by reference.
		case 0xFC:
		{
			if(dbg)
			{
				System.err.println("Event navigateComplete2 called");
			}
			
			IDispatch pDisp = null;
			int dispIndex = -1;
			if(count>0)
			{
				dispIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							dispIndex=i;
							break;
						}
					}
				}
			}
			if(dispIndex>=0)
			{
				try
				{
					pDisp = IDispatchJCW.getIDispatchFromPtr(Variant.jniGetDispatch(pDispParams + dispIndex*Variant.sizeof()),true);
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + dispIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			Variant[] url = {null};
			int urlIndex = -1;
			if(count>1)
			{
				urlIndex=cArgs-2;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==1)
						{
							urlIndex=i;
							break;
						}
					}
				}
			}
			if(urlIndex>=0)
			{
				try
				{
					url[0] = Variant.attach(Variant.jniGetRefVariant(pDispParams+urlIndex*Variant.sizeof()));
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + urlIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 1;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				// url is handed over in a holder, but neither argument is written back afterwards.
				listener.navigateComplete2(pDisp ,url );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			return 0;
		}
		// onQuit has no parameters; a listener exception is the only failure path.
		case 0xFD:
			if(dbg)
			{
				System.err.println("Event onQuit called");
			}
			
			try
			{
				listener.onQuit( );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			return 0;
		// onVisible takes one boolean at position 0, passed by value.
		case 0xFE:
		{
			if(dbg)
			{
				System.err.println("Event onVisible called");
			}
			
			// Defaults to false when the argument is missing, so an absent argument and an
			// explicit false look the same to the listener.
			boolean visible = false;
			int visibleIndex = -1;
			if(count>0)
			{
				visibleIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							visibleIndex=i;
							break;
						}
					}
				}
			}
			if(visibleIndex>=0)
			{
				try
				{
					visible = Variant.jniGetBOOL(pDispParams + visibleIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + visibleIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				listener.onVisible(visible );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			return 0;
		}
		// onToolBar takes one boolean at position 0, with the same decoding as onVisible.
		case 0xFF:
		{
			if(dbg)
			{
				System.err.println("Event onToolBar called");
			}
			
			boolean toolBar = false;
			int toolBarIndex = -1;
			if(count>0)
			{
				toolBarIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							toolBarIndex=i;
							break;
						}
					}
				}
			}
			if(toolBarIndex>=0)
			{
				try
				{
					toolBar = Variant.jniGetBOOL(pDispParams + toolBarIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + toolBarIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				listener.onToolBar(toolBar );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			return 0;
		}
		// onMenuBar takes one boolean at position 0.
		case 0x100:
		{
			if(dbg)
			{
				System.err.println("Event onMenuBar called");
			}
			
			boolean menuBar = false;
			int menuBarIndex = -1;
			if(count>0)
			{
				menuBarIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							menuBarIndex=i;
							break;
						}
					}
				}
			}
			if(menuBarIndex>=0)
			{
				try
				{
					menuBar = Variant.jniGetBOOL(pDispParams + menuBarIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + menuBarIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				listener.onMenuBar(menuBar );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			return 0;
		}
		// onStatusBar takes one boolean at position 0.
		case 0x101:
		{
			if(dbg)
			{
				System.err.println("Event onStatusBar called");
			}
			
			boolean statusBar = false;
			int statusBarIndex = -1;
			if(count>0)
			{
				statusBarIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							statusBarIndex=i;
							break;
						}
					}
				}
			}
			if(statusBarIndex>=0)
			{
				try
				{
					statusBar = Variant.jniGetBOOL(pDispParams + statusBarIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + statusBarIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				listener.onStatusBar(statusBar );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			return 0;
		}
		// onFullScreen takes one boolean at position 0.
		case 0x102:
		{
			if(dbg)
			{
				System.err.println("Event onFullScreen called");
			}
			
			boolean fullScreen = false;
			int fullScreenIndex = -1;
			if(count>0)
			{
				fullScreenIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							fullScreenIndex=i;
							break;
						}
					}
				}
			}
			if(fullScreenIndex>=0)
			{
				try
				{
					fullScreen = Variant.jniGetBOOL(pDispParams + fullScreenIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + fullScreenIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				listener.onFullScreen(fullScreen );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			return 0;
		}
		// documentComplete has the same layout as navigateComplete2: a dispatch at position 0 and
		// a url variant holder at position 1.
		case 0x103:
		{
			if(dbg)
			{
				System.err.println("Event documentComplete called");
			}
			
			IDispatch pDisp = null;
			int dispIndex = -1;
			if(count>0)
			{
				dispIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							dispIndex=i;
							break;
						}
					}
				}
			}
			if(dispIndex>=0)
			{
				try
				{
					pDisp = IDispatchJCW.getIDispatchFromPtr(Variant.jniGetDispatch(pDispParams + dispIndex*Variant.sizeof()),true);
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + dispIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			Variant[] url = {null};
			int urlIndex = -1;
			if(count>1)
			{
				urlIndex=cArgs-2;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==1)
						{
							urlIndex=i;
							break;
						}
					}
				}
			}
			if(urlIndex>=0)
			{
				try
				{
					url[0] = Variant.attach(Variant.jniGetRefVariant(pDispParams+urlIndex*Variant.sizeof()));
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + urlIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 1;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				// Neither argument is copied back after this call.
				listener.documentComplete(pDisp ,url );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			return 0;
		}
		// onTheaterMode takes one boolean at position 0.
		case 0x104:
		{
			if(dbg)
			{
				System.err.println("Event onTheaterMode called");
			}
			
			boolean theaterMode = false;
			int theaterModeIndex = -1;
			if(count>0)
			{
				theaterModeIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							theaterModeIndex=i;
							break;
						}
					}
				}
			}
			if(theaterModeIndex>=0)
			{
				try
				{
					theaterMode = Variant.jniGetBOOL(pDispParams + theaterModeIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + theaterModeIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				listener.onTheaterMode(theaterMode );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			return 0;
		}
		// windowSetResizable takes one boolean at position 0. Dispid 0x105, between this case and
		// the previous one, has no case and falls to default.
		case 0x106:
		{
			if(dbg)
			{
				System.err.println("Event windowSetResizable called");
			}
			
			boolean resizable = false;
			int resizableIndex = -1;
			if(count>0)
			{
				resizableIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							resizableIndex=i;
							break;
						}
					}
				}
			}
			if(resizableIndex>=0)
			{
				try
				{
					resizable = Variant.jniGetBOOL(pDispParams + resizableIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + resizableIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				listener.windowSetResizable(resizable );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			return 0;
		}
		// windowClosing takes a boolean childWindow at position 0, read by value, and a cancel
		// flag at position 1 that is written back.
		case 0x107:
		{
			if(dbg)
			{
				System.err.println("Event windowClosing called");
			}
			
			boolean childWindow = false;
			int childWindowIndex = -1;
			if(count>0)
			{
				childWindowIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							childWindowIndex=i;
							break;
						}
					}
				}
			}
			if(childWindowIndex>=0)
			{
				try
				{
					childWindow = Variant.jniGetBOOL(pDispParams + childWindowIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + childWindowIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			boolean[] cancel = {false};
			int cancelIndex = -1;
			// With cArgs 2 and no named ids, childWindow is slot 1 and cancel is slot 0.
			if(count>1)
			{
				cancelIndex=cArgs-2;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==1)
						{
							cancelIndex=i;
							break;
						}
					}
				}
			}
			if(cancelIndex>=0)
			{
				try
				{
					cancel[0] = Variant.jniGetBOOL(pDispParams + cancelIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + cancelIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 1;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				listener.windowClosing(childWindow ,cancel );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			// Only cancel is written back; childWindow was passed by value.
			try
			{
				if(cancelIndex>=0)
				{
					if((Variant.jniGetVt(pDispParams + cancelIndex*Variant.sizeof()) & 0x4000)!=0)
					{
						Variant.jniSetRefBOOL(pDispParams + cancelIndex*Variant.sizeof(), cancel[0]);
					}
					else
					{
						Variant.jniSetBOOL(pDispParams + cancelIndex*Variant.sizeof(), 0, cancel[0], (short)11);
					}
				}
			}
			catch(ComJniException _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception: returning arg" + cancelIndex+':');
					_e.printStackTrace(System.err);
				}
				if(puArgErr!=null)
				{
					// Position 1 is reported because cancel is the second declared parameter.
					puArgErr[0] = 1;
				}
				return 0x80020005;
			}
			
			return 0;
		}
		// windowSetLeft takes one int at position 0, passed by value.
		case 0x108:
		{
			if(dbg)
			{
				System.err.println("Event windowSetLeft called");
			}
			
			int left = 0;
			int leftIndex = -1;
			if(count>0)
			{
				leftIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							leftIndex=i;
							break;
						}
					}
				}
			}
			if(leftIndex>=0)
			{
				try
				{
					left = Variant.jniGetInt(pDispParams + leftIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + leftIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				listener.windowSetLeft(left );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			return 0;
		}
		// windowSetTop takes one int at position 0.
		case 0x109:
		{
			if(dbg)
			{
				System.err.println("Event windowSetTop called");
			}
			
			int top = 0;
			int topIndex = -1;
			if(count>0)
			{
				topIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							topIndex=i;
							break;
						}
					}
				}
			}
			if(topIndex>=0)
			{
				try
				{
					top = Variant.jniGetInt(pDispParams + topIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + topIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				listener.windowSetTop(top );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			return 0;
		}
		// windowSetWidth takes one int at position 0.
		case 0x10A:
		{
			if(dbg)
			{
				System.err.println("Event windowSetWidth called");
			}
			
			int width = 0;
			int widthIndex = -1;
			if(count>0)
			{
				widthIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							widthIndex=i;
							break;
						}
					}
				}
			}
			if(widthIndex>=0)
			{
				try
				{
					width = Variant.jniGetInt(pDispParams + widthIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + widthIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				listener.windowSetWidth(width );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			return 0;
		}
		// windowSetHeight takes one int at position 0.
		case 0x10B:
		{
			if(dbg)
			{
				System.err.println("Event windowSetHeight called");
			}
			
			int height = 0;
			int heightIndex = -1;
			if(count>0)
			{
				heightIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							heightIndex=i;
							break;
						}
					}
				}
			}
			if(heightIndex>=0)
			{
				try
				{
					height = Variant.jniGetInt(pDispParams + heightIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + heightIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				listener.windowSetHeight(height );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			return 0;
		}
		// clientToHostWindow takes two ints, cx at position 0 and cy at position 1. Each is in a
		// one-element array, so the listener can adjust both, and both are written back.
		case 0x10C:
		{
			if(dbg)
			{
				System.err.println("Event clientToHostWindow called");
			}
			
			int[] cx = {0};
			int cxIndex = -1;
			if(count>0)
			{
				cxIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							cxIndex=i;
							break;
						}
					}
				}
			}
			if(cxIndex>=0)
			{
				try
				{
					cx[0] = Variant.jniGetInt(pDispParams + cxIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + cxIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			int[] cy = {0};
			int cyIndex = -1;
			// With cArgs 2 and no named ids, cx is slot 1 and cy is slot 0.
			if(count>1)
			{
				cyIndex=cArgs-2;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==1)
						{
							cyIndex=i;
							break;
						}
					}
				}
			}
			if(cyIndex>=0)
			{
				try
				{
					cy[0] = Variant.jniGetInt(pDispParams + cyIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + cyIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 1;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				listener.clientToHostWindow(cx ,cy );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			// cx is written back before cy. A failure on cx returns with position 0 and leaves
			// cy's slot unchanged.
			try
			{
				if(cxIndex>=0)
				{
					if((Variant.jniGetVt(pDispParams + cxIndex*Variant.sizeof()) & 0x4000)!=0)
					{
						Variant.jniSetRefInt(pDispParams + cxIndex*Variant.sizeof(), cx[0]);
					}
					else
					{
						// For a direct slot, the int is stored with the short tag 3, which every
						// direct int write in this method uses.
						Variant.jniSetInt(pDispParams + cxIndex*Variant.sizeof(), 0, cx[0], (short)3);
					}
				}
			}
			catch(ComJniException _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception: returning arg" + cxIndex+':');
					_e.printStackTrace(System.err);
				}
				if(puArgErr!=null)
				{
					puArgErr[0] = 0;
				}
				return 0x80020005;
			}
			
			// cy is written back the same way and reports position 1 if it fails.
			try
			{
				if(cyIndex>=0)
				{
					if((Variant.jniGetVt(pDispParams + cyIndex*Variant.sizeof()) & 0x4000)!=0)
					{
						Variant.jniSetRefInt(pDispParams + cyIndex*Variant.sizeof(), cy[0]);
					}
					else
					{
						Variant.jniSetInt(pDispParams + cyIndex*Variant.sizeof(), 0, cy[0], (short)3);
					}
				}
			}
			catch(ComJniException _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception: returning arg" + cyIndex+':');
					_e.printStackTrace(System.err);
				}
				if(puArgErr!=null)
				{
					puArgErr[0] = 1;
				}
				return 0x80020005;
			}
			
			return 0;
		}
		// setSecureLockIcon takes one int at position 0, passed by value.
		case 0x10D:
		{
			if(dbg)
			{
				System.err.println("Event setSecureLockIcon called");
			}
			
			int secureLockIcon = 0;
			int secureLockIconIndex = -1;
			if(count>0)
			{
				secureLockIconIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							secureLockIconIndex=i;
							break;
						}
					}
				}
			}
			if(secureLockIconIndex>=0)
			{
				try
				{
					secureLockIcon = Variant.jniGetInt(pDispParams + secureLockIconIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + secureLockIconIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				listener.setSecureLockIcon(secureLockIcon );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			return 0;
		}
		// fileDownload takes a single cancel flag at position 0. The listener may set it, and it
		// is written back.
		case 0x10E:
		{
			if(dbg)
			{
				System.err.println("Event fileDownload called");
			}
			
			boolean[] cancel = {false};
			int cancelIndex = -1;
			// With cArgs 1, cancel is slot 0.
			if(count>0)
			{
				cancelIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							cancelIndex=i;
							break;
						}
					}
				}
			}
			if(cancelIndex>=0)
			{
				try
				{
					cancel[0] = Variant.jniGetBOOL(pDispParams + cancelIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + cancelIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				listener.fileDownload(cancel );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			// The write-back is skipped when cancel was absent, and also when the listener threw,
			// because that path has already returned.
			try
			{
				if(cancelIndex>=0)
				{
					if((Variant.jniGetVt(pDispParams + cancelIndex*Variant.sizeof()) & 0x4000)!=0)
					{
						Variant.jniSetRefBOOL(pDispParams + cancelIndex*Variant.sizeof(), cancel[0]);
					}
					else
					{
						Variant.jniSetBOOL(pDispParams + cancelIndex*Variant.sizeof(), 0, cancel[0], (short)11);
					}
				}
			}
			catch(ComJniException _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception: returning arg" + cancelIndex+':');
					_e.printStackTrace(System.err);
				}
				if(puArgErr!=null)
				{
					puArgErr[0] = 0;
				}
				return 0x80020005;
			}
			
			return 0;
		}
		// navigateError takes pDisp at position 0; url, frame and statusCode as variant holders at
		// 1 to 3; and cancel at 4. Only cancel is written back.
		case 0x10F:
		{
			if(dbg)
			{
				System.err.println("Event navigateError called");
			}
			
			IDispatch pDisp = null;
			int dispIndex = -1;
			if(count>0)
			{
				dispIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							dispIndex=i;
							break;
						}
					}
				}
			}
			if(dispIndex>=0)
			{
				try
				{
					pDisp = IDispatchJCW.getIDispatchFromPtr(Variant.jniGetDispatch(pDispParams + dispIndex*Variant.sizeof()),true);
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + dispIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			Variant[] url = {null};
			int urlIndex = -1;
			if(count>1)
			{
				urlIndex=cArgs-2;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==1)
						{
							urlIndex=i;
							break;
						}
					}
				}
			}
			if(urlIndex>=0)
			{
				try
				{
					url[0] = Variant.attach(Variant.jniGetRefVariant(pDispParams+urlIndex*Variant.sizeof()));
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + urlIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 1;
					}
					return 0x80020005;
				}
			}
			Variant[] frame = {null};
			int frameIndex = -1;
			if(count>2)
			{
				frameIndex=cArgs-3;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==2)
						{
							frameIndex=i;
							break;
						}
					}
				}
			}
			if(frameIndex>=0)
			{
				try
				{
					frame[0] = Variant.attach(Variant.jniGetRefVariant(pDispParams+frameIndex*Variant.sizeof()));
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + frameIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 2;
					}
					return 0x80020005;
				}
			}
			Variant[] statusCode = {null};
			int statusCodeIndex = -1;
			if(count>3)
			{
				statusCodeIndex=cArgs-4;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==3)
						{
							statusCodeIndex=i;
							break;
						}
					}
				}
			}
			if(statusCodeIndex>=0)
			{
				try
				{
					statusCode[0] = Variant.attach(Variant.jniGetRefVariant(pDispParams+statusCodeIndex*Variant.sizeof()));
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + statusCodeIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 3;
					}
					return 0x80020005;
				}
			}
			boolean[] cancel = {false};
			int cancelIndex = -1;
			// With five positional arguments, cancel is slot cArgs-5, which is 0.
			if(count>4)
			{
				cancelIndex=cArgs-5;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==4)
						{
							cancelIndex=i;
							break;
						}
					}
				}
			}
			if(cancelIndex>=0)
			{
				try
				{
					cancel[0] = Variant.jniGetBOOL(pDispParams + cancelIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + cancelIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 4;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				listener.navigateError(pDisp ,url ,frame ,statusCode ,cancel );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			// Only cancel is written back; the variant holders get no write-back step.
			try
			{
				if(cancelIndex>=0)
				{
					if((Variant.jniGetVt(pDispParams + cancelIndex*Variant.sizeof()) & 0x4000)!=0)
					{
						Variant.jniSetRefBOOL(pDispParams + cancelIndex*Variant.sizeof(), cancel[0]);
					}
					else
					{
						Variant.jniSetBOOL(pDispParams + cancelIndex*Variant.sizeof(), 0, cancel[0], (short)11);
					}
				}
			}
			catch(ComJniException _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception: returning arg" + cancelIndex+':');
					_e.printStackTrace(System.err);
				}
				if(puArgErr!=null)
				{
					puArgErr[0] = 4;
				}
				return 0x80020005;
			}
			
			return 0;
		}
		// privacyImpactedStateChange takes one boolean at position 0.
		case 0x110:
		{
			if(dbg)
			{
				System.err.println("Event privacyImpactedStateChange called");
			}
			
			boolean impacted = false;
			int impactedIndex = -1;
			if(count>0)
			{
				impactedIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							impactedIndex=i;
							break;
						}
					}
				}
			}
			if(impactedIndex>=0)
			{
				try
				{
					impacted = Variant.jniGetBOOL(pDispParams + impactedIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + impactedIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				listener.privacyImpactedStateChange(impacted );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			return 0;
		}
		// newWindow3 takes ppDisp at 0, cancel at 1, an int flags at 2, and strings urlContext at
		// 3 and url at 4. ppDisp and cancel are written back.
		case 0x111:
		{
			if(dbg)
			{
				System.err.println("Event newWindow3 called");
			}
			
			IDispatch[] ppDisp = {null};
			int dispIndex = -1;
			if(count>0)
			{
				dispIndex=cArgs-1;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==0)
						{
							dispIndex=i;
							break;
						}
					}
				}
			}
			if(dispIndex>=0)
			{
				try
				{
					ppDisp[0] = IDispatchJCW.getIDispatchFromPtr(Variant.jniGetDispatch(pDispParams + dispIndex*Variant.sizeof()),true);
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + dispIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 0;
					}
					return 0x80020005;
				}
			}
			boolean[] cancel = {false};
			int cancelIndex = -1;
			if(count>1)
			{
				cancelIndex=cArgs-2;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==1)
						{
							cancelIndex=i;
							break;
						}
					}
				}
			}
			if(cancelIndex>=0)
			{
				try
				{
					cancel[0] = Variant.jniGetBOOL(pDispParams + cancelIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + cancelIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 1;
					}
					return 0x80020005;
				}
			}
			// Unlike the flags of beforeNavigate2, this flags value is a plain int read straight
			// from the slot.
			int flags = 0;
			int flagsIndex = -1;
			if(count>2)
			{
				flagsIndex=cArgs-3;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==2)
						{
							flagsIndex=i;
							break;
						}
					}
				}
			}
			if(flagsIndex>=0)
			{
				try
				{
					flags = Variant.jniGetInt(pDispParams + flagsIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + flagsIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 2;
					}
					return 0x80020005;
				}
			}
			// urlContext and url arrive as Java strings here, not as Variant holders.
			String urlContext = null;
			int urlContextIndex = -1;
			if(count>3)
			{
				urlContextIndex=cArgs-4;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==3)
						{
							urlContextIndex=i;
							break;
						}
					}
				}
			}
			if(urlContextIndex>=0)
			{
				try
				{
					urlContext = Variant.jniGetBSTR(pDispParams + urlContextIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + urlContextIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 3;
					}
					return 0x80020005;
				}
			}
			String url = null;
			int urlIndex = -1;
			// url is positional only when all five parameters are: with cArgs 5 and nothing named,
			// it is slot 0.
			if(count>4)
			{
				urlIndex=cArgs-5;
			}
			else
			{
				if(namedArgIds!=null)
				{
					for(int i=0;i<namedArgIds.length;i++)
					{
						if(namedArgIds[i]==4)
						{
							urlIndex=i;
							break;
						}
					}
				}
			}
			if(urlIndex>=0)
			{
				try
				{
					url = Variant.jniGetBSTR(pDispParams + urlIndex*Variant.sizeof());
				}
				catch(ComJniException _e)
				{
					if(dbg)
					{
						System.err.print("Caught exception reading arg" + urlIndex+':');
						_e.printStackTrace(System.err);
					}
					if(puArgErr!=null)
					{
						puArgErr[0] = 4;
					}
					return 0x80020005;
				}
			}
			
			try
			{
				listener.newWindow3(ppDisp ,cancel ,flags ,urlContext ,url );
			}
			catch(Exception _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception while handling event: ");
					_e.printStackTrace(System.err);
				}
				return 0x80004005;
			}
			
			// Same order as newWindow2: the dispatch is written back first, then cancel, and a
			// failure in the first skips the second.
			try
			{
				if(dispIndex>=0)
				{
					if((Variant.jniGetVt(pDispParams + dispIndex*Variant.sizeof()) & 0x4000)!=0)
					{
						Variant.jniSetRefDispatch(pDispParams + dispIndex*Variant.sizeof(),
								ppDisp[0] == null ? 0 : ppDisp[0].getAddRefPtr());
					}
					else
					{
						Variant.jniSetDispatch(pDispParams + dispIndex*Variant.sizeof(), 0,
								ppDisp[0] == null ? 0 : ppDisp[0].getAddRefPtr(), (short)9);
					}
				}
			}
			catch(ComJniException _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception: returning arg" + dispIndex+':');
					_e.printStackTrace(System.err);
				}
				if(puArgErr!=null)
				{
					puArgErr[0] = 0;
				}
				return 0x80020005;
			}
			
			try
			{
				if(cancelIndex>=0)
				{
					if((Variant.jniGetVt(pDispParams + cancelIndex*Variant.sizeof()) & 0x4000)!=0)
					{
						Variant.jniSetRefBOOL(pDispParams + cancelIndex*Variant.sizeof(), cancel[0]);
					}
					else
					{
						Variant.jniSetBOOL(pDispParams + cancelIndex*Variant.sizeof(), 0, cancel[0], (short)11);
					}
				}
			}
			catch(ComJniException _e)
			{
				if(dbg)
				{
					System.err.print("Caught exception: returning arg" + cancelIndex+':');
					_e.printStackTrace(System.err);
				}
				if(puArgErr!=null)
				{
					puArgErr[0] = 1;
				}
				return 0x80020005;
			}
			
			return 0;
		}
		// Any dispid without a case, such as 0x67 or 0x105, gets this code without touching the
		// arguments, puArgErr or the listener.
		default:
			if(dbg)
			{
				System.err.println("Unsupported event with dispid " + dispid + "called");
			}
			return 0x80020003; 
		}
	}
	
}
