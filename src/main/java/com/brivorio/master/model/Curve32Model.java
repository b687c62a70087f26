/*
 * Stores a tone curve as three 32-digit base-32 strings and expands them on demand into the base
 * class's 256-entry table by linear interpolation between 5-bit levels; serialize writes the
 * strings back as they were stored after padding.
 */
package com.brivorio.master.model;

import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;

//<curve red="012345" blue="123456" green="543210"/>
public final class Curve32Model extends CurveModel
{
	/**
	 * Digit k here has value k, so sample k becomes level 8k and the table maps each input below
	 * 248 to itself, and inputs 248–255 to 248.
	 */
	public static final String identityCurve = "0123456789ABCDEFGHIJKLMNOPQRSTUV";
	
    private String redCurve = identityCurve;
    private String greenCurve = identityCurve;
    private String blueCurve = identityCurve;

    
    public Curve32Model(XMLInputStream xstream, XMLAttributes attrs, Object parent)
    {
        super((XMLSerializable)parent);
		redCurve = attrs.get("red", redCurve);
        greenCurve = attrs.get("green", greenCurve);
        blueCurve = attrs.get("blue", blueCurve);
        
        redCurve = normalizeCurve(redCurve);
        greenCurve = normalizeCurve(greenCurve);
        blueCurve = normalizeCurve(blueCurve);
    }

    
    // pads (or truncates) a curve string to exactly 32 samples
    private String normalizeCurve(String curve)
    {
        // Any other length is padded with V, the largest base-32 digit, then cut to 32, so "0123"
        // becomes those four digits followed by 28 V's.
        if(curve.length() == 32)
    	{
    		return curve;
    	}

        StringBuffer sbuf = new StringBuffer();
        sbuf.append(curve);
        sbuf.append("VVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVV");
       	return sbuf.toString().substring(0, 32);
    }




    public void serialize(XMLOutputStream xstream)
        throws IOException
    {
        xstream.writeElement("curve", new Object[] { "red", redCurve, "green", greenCurve, "blue", blueCurve });
    }


    public void newChild(Object obj)
    {
        Validation.unexpectedChild("curve", obj);
    }


    /**
     * Writes 96 digits, each the top five bits of one 8-bit field: bits 3–7 of entries 0–31, bits
     * 11–15 of entries 32–63 and bits 19–23 of entries 64–95; letters come out lowercase, which
     * Character.digit reads back.
     */
    public static StringBuffer paletteToStringBuffer(int[] p)
    {
    	StringBuffer buf = new StringBuffer(32*3);
    	
    	if(p == null)
    	{
    		return buf.append("\"\"");
    	}
    	
    	// convert to palette string
    	
    	for(int j=0, k=0; j<24; j+=8)
    	{
    		for(int i=0; i<32; i++, k++)
    		{
    			buf.append(Integer.toString((p[k]>>(3+j)) & 0x1f, 32));
    		}
    	}
        
    	return buf;    	
    }


	protected void buildLut(int[] lut)
	{
        // reconstruct palette and chop off garbage bits from character data
		
		String palette = new StringBuffer().append(blueCurve).append(greenCurve).append(redCurve).toString();
		
		if(palette.length() != 96)
		{
			return;
		}
		
        // The blue string comes first, so its digits go to bits 0–7 of each table entry, green to
        // bits 8–15 and red to bits 16–23; each digit is shifted left by 3, so digit 31 gives
        // level 248.
        int[] p = new int[32*3];
        for(int j=0, k=0; j<24; j+=8)
        {
            for(int i=0; i<32; i++, k++)
            {
                p[k] = 0xFF000000 | (Character.digit(palette.charAt(k), 32) << (3+j));
            }
        }        
        
		// interpolate curve samples

		for(int i=0; i<256; i++)
		{
			int red = sampleCurve(p, 0, i) & 0xFF;
			int green = sampleCurve(p, 32, i) & 0xFF00;
			int blue = sampleCurve(p, 64, i) & 0xFF0000;
			lut[i] = red | green | blue;
		}
	}

	
	private static int sampleCurve(int[] curve, int channelOffset, int inValue)
	{
		// the last sample has no successor to interpolate towards
		
		int i0 = inValue >> 3;
		int p = inValue & 7;
		int c0 = curve[channelOffset + i0] & 0xFFFFFF;
		if(i0 == 31)
			return c0;

		// interpolate
		
		int c1 = curve[channelOffset + i0 + 1] & 0xFFFFFF;
		// Example: input 13 gives sample 1 and fraction 5; with levels 16 and 24 the result is 16
		// + (5 × 8 >> 3) = 21.
		return c0 + ((p * (c1 - c0)) >> 3);
	}
}
