package com.brivorio.compress.ui;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

//
// runs a no-argument method of the target object, looked up by name,
//   in a separate thread; the listener, if any, is told when the
//   thread starts (and may refuse it) and when the method has finished
//

public class ThreadRunner implements Runnable
{
	private Thread worker;
	private Object target;
	private String methodName;
	private Class[] parameterTypes;
	private ThreadListener listener;

	public ThreadRunner(Object object, String method, int priority)
	{
		this( object, method, priority, null );
	}

	/**
	 * priority is added to the default thread priority, so the sum must stay within
	 * Thread.MIN_PRIORITY..MAX_PRIORITY. If the listener refuses, no thread is started and
	 * threadEnded is never called.
	 */
	public ThreadRunner(Object object, String method, int priority, ThreadListener listener)
	{
		target = object;
		methodName = method;
		this.listener = listener;
		if (listener == null  ||  listener.threadStarted( this ))
		{
			worker = new Thread(this);
			worker.setPriority( worker.getPriority() + priority );
			worker.start();
		}
	}

	public void run()
	{
		Class targetClass = target.getClass();

		try
		{
			// no parameters for now
			parameterTypes = null;
			// getMethod finds only public methods, and a null type array means no parameters. So
			// the target method must be public and take no arguments.
			Method m = targetClass.getMethod(methodName, parameterTypes);
			m.invoke(target, parameterTypes);
		}
	    catch (OutOfMemoryError e)
	    {
			System.out.println( e + " " + methodName );
			e.printStackTrace(System.out);
	    }
	    catch (NoSuchMethodException e)
	    {
			System.out.println( e + " " + methodName );
			e.printStackTrace(System.out);
	    }
	    catch (InvocationTargetException e)
	    {
			System.out.println( e + " " + methodName );
			e.printStackTrace(System.out);
	    }
	    catch (IllegalAccessException e)
	    {
	    	System.out.println( e + " " + methodName );
	    	e.printStackTrace(System.out);
	    }
		// Exceptions thrown by the invoked method arrive wrapped in InvocationTargetException. The
		// listener is therefore told even after those.
		if (listener != null)
 		    listener.threadEnded( this );
	}
}
