package com.brivorio.formats.pdf;

import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfDictionary;

import java.util.ArrayList;

/**
 * Bounds in PDF coordinates, with y growing upward. Nothing keeps llx <= urx or lly <= ury, so
 * getWidth and getHeight can be negative.
 */
public class PdfRectangle
{	
    // the bounds
    public float llx;
    public float lly;
    public float urx;
    public float ury;
        
	// copy constructor
	public PdfRectangle( PdfRectangle src )
	{
		llx = src.llx;
		lly = src.lly;
		urx = src.urx;
		ury = src.ury;
	}
	
	public PdfRectangle( float llx, float lly, float urx, float ury )
	{
		this.llx = llx;
		this.lly = lly;
		this.urx = urx;
		this.ury = ury;
	}

	public PdfRectangle( PdfDictionary annotDict )
	{
		this( (PdfArray)annotDict.get( PdfName.RECT ) );
	}
	
	/**
	 * The array needs at least four PdfNumber entries, in the order llx, lly, urx, ury.
	 */
	public PdfRectangle( PdfArray rectArray )
	{
		ArrayList values = rectArray.getArrayList();
		llx = ( (PdfNumber)values.get( 0 ) ).floatValue();
		lly = ( (PdfNumber)values.get( 1 ) ).floatValue();
		urx = ( (PdfNumber)values.get( 2 ) ).floatValue();
		ury = ( (PdfNumber)values.get( 3 ) ).floatValue();
	}
	
	public float getWidth()
	{
		return urx-llx;
	}

	public float getHeight()
	{
		return ury-lly;
	}

	public PdfArray getPdfArray()
	{
		return new PdfArray( new float[] { llx, lly, urx, ury } );
	}
	
	public float [] getArray()
	{
		return new float [] { llx, lly, urx, ury };
	}
	
    public void moveX( float dX )
    {
    	llx += dX;
    	urx += dX;
    }

    public void moveY( float dY )
    {
    	lly += dY;
    	ury += dY;
    }

    public void move( float dX, float dY )
    {
    	llx += dX;
    	urx += dX;
    	lly += dY;
    	ury += dY;
    }

	/**
	 * Move this rect by the same amount that <code>from</code> was
	 * moved to get to the position of <code>to</code>.
	 * 
	 * If this rect lies below <code>from</code> (and not left of it),
	 * it follows the horizontal middle and the bottom of <code>to</code>.
	 * If it lies right of <code>from</code>, it follows the right side
	 * and the top of <code>to</code>.
	 * If it lies above <code>from</code>, it follows the horizontal middle
	 * and the top of <code>to</code>.
	 * Otherwise it follows the left side and the top of <code>to</code>.
	 *
	 * @param from  Focus rectangle before the move
	 * @param to    New location of the focus rectangle
	 */            
	public void move( PdfRectangle from, PdfRectangle to )
	{
		float dX, dY;
		// "Below" means this rect's top is at or under from's bottom, since y grows upward.
		// Example: from (0,100,50,150) moved to (20,100,90,160) shifts a rect below it by dX = 55
		// - 25 = 30 and dY = 0.
		if ( ury <= from.lly && llx >= from.llx )
		{
			// this rect lies below the focus
			dX = (to.llx + to.urx) / 2 - (from.llx + from.urx) / 2;
			dY = to.lly - from.lly;
		}
		else
		{
			if ( llx >= from.urx )
			{
				// this rect lies right of the focus
				dX = to.urx - from.urx;
				dY = to.ury - from.ury;
			}
			else
			{
				if ( lly >= from.ury )
				{
					// this rect lies above the focus
					dX = (to.llx + to.urx) / 2 - (from.llx + from.urx) / 2;
					dY = to.ury - from.ury;
				}
				else
				{
					// otherwise follow the left side
					dX = to.llx - from.llx;
					dY = to.ury - from.ury;
				}
			}
		}

		move( dX, dY );
	}
        
    public String toString()
    {
		StringBuffer sb = new StringBuffer( "[ " );
		sb.append( llx ).append( " " );
		sb.append( lly ).append( " " );
		sb.append( urx ).append( " " );
		sb.append( ury ).append( " ]" );
		return sb.toString();
    }
}
