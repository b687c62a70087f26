/*
 * Stands in for com.cytania.reader.eps.EpsConstants of the com.cytania reader
 * library.
 */
package com.cytania.reader.eps;

interface EpsConstants {
	/** separates the numbers of a %%BoundingBox comment */
	TextSequence DELIMITER = new ByteText(new byte[] { ' ' });
}
