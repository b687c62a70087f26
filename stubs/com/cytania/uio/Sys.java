/*
 * Stands in for com.cytania.uio.Sys of the com.cytania reader library: the
 * library's trace output. It is silent unless the system property
 * "cytania.trace" is set, then it goes to System.out.
 */
package com.cytania.uio;

import java.io.OutputStream;
import java.io.PrintStream;

public class Sys {
	public static PrintStream out = System.getProperty("cytania.trace") != null ? System.out
			: new PrintStream(OutputStream.nullOutputStream());
}
