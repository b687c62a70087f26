/*
 * Base type for colour curves: owns a 256-entry table packing three 8-bit components per entry,
 * rebuilt lazily through the buildLut hook after being marked dirty. Two constructors produce
 * finished tables directly, one by copying and one by blending two curves, the latter also
 * choosing which x positions to save. Serialization writes the table back as sampled control
 * points per channel, and the nested factory picks the concrete class from a curve element's
 * attributes.
 */
package com.brivorio.master.model;

import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;
import java.util.Enumeration;

// Either <curve red="..." green="..." blue="..."/> (Curve32Model)
// or <curve> holding <curve-channel apply-to-red="..." apply-to-green="..." apply-to-blue="..."> elements
// with control points (CurveSmoothModel)
public class CurveModel implements XMLParent, XMLSerializable
{
    /**
     * Each entry repeats its index in all three bytes, e.g. entry 0x12 is 0x121212.
     */
    public final static int[] IDENTITY_LUT = new int[256];
    static
    {
        for(int i = 0; i < 256; i++)
        {
            IDENTITY_LUT[i] = ((i << 0) & 0x000000ff)
                            | ((i << 8) & 0x0000ff00)
                            | ((i << 16) & 0x00ff0000);
        }
    }

	/**
	 * Nine evenly spaced x positions used when no control-point positions are known.
	 */
	public final static int[] STD_SAMPLES = new int[] {0, 31, 63, 95, 127, 159, 191, 223, 255};
    
    
    private XMLSerializable parent;
    private final int lut[] = new int[256];
	/**
	 * False until a build or a constructor fills the table; setDirty clears it so the next getLut
	 * rebuilds.
	 */
	private boolean lutValid;
    /**
     * Ascending x positions at which serializeSmooth samples each channel; null until set by the
     * blending constructor or by serializeSmooth.
     */
    private int redSamples[];
    private int greenSamples[];
    private int blueSamples[];
    

    protected CurveModel(XMLSerializable parent)
    {
		this.parent = parent;
    }


    protected CurveModel(CurveModel below, CurveModel above, float blend)
    {        
    	// sample points at discontinuities (curve-channel control points)
    	
    	if( (below instanceof CurveSmoothModel) && (above instanceof CurveSmoothModel) )
    	{
	        CurveChannelModel redB = ((CurveSmoothModel)below).getRedCurveChannel();
	        CurveChannelModel redA = ((CurveSmoothModel)above).getRedCurveChannel();
	        boolean sampleSpots[] = new boolean[256];
	        int numSamples = 2;
	        sampleSpots[255] = true;
	        sampleSpots[0] = true;
	        
	        if(redB != null)
	        {
		        for(Enumeration e = redB.getPoint().elements(); e.hasMoreElements(); )
		        {
		        	PointModel p = (PointModel)e.nextElement();
		        	// The x is truncated and used as an index, so each point x must lie in 0–255;
		        	// the flag keeps repeats from being counted twice.
		        	int s = (int)p.getX();
		        	if(!sampleSpots[s])
		        	{
			        	sampleSpots[s] = true;
			        	numSamples++;
		        	}
		        }
	        }
	        
	        if(redA != null)
	        {
		        for(Enumeration e = redA.getPoint().elements(); e.hasMoreElements(); )
		        {
		        	PointModel p = (PointModel)e.nextElement();
		        	int s = (int)p.getX();
		        	if(!sampleSpots[s])
		        	{
			        	sampleSpots[s] = true;
			        	numSamples++;
		        	}
		        }
	        }
	        
	        redSamples = new int[numSamples];
	        // Scanning the flags from 0 upward leaves the positions sorted, and numSamples equals
	        // the number of set flags.
	        for(int s=0, i=0; i<256; i++)
	        {
	        	if(sampleSpots[i])
	        	{
	        		redSamples[s++] = i;
	        	}
	        }

	        
	        CurveChannelModel greenB = ((CurveSmoothModel)below).getGreenCurveChannel();
	        CurveChannelModel greenA = ((CurveSmoothModel)above).getGreenCurveChannel();
	        sampleSpots = new boolean[256];
	        numSamples = 2;
	        sampleSpots[255] = true;
	        sampleSpots[0] = true;
	        
	        if(greenB != null)
	        {
		        for(Enumeration e = greenB.getPoint().elements(); e.hasMoreElements(); )
		        {
		        	PointModel p = (PointModel)e.nextElement();
		        	int s = (int)p.getX();
		        	if(!sampleSpots[s])
		        	{
			        	sampleSpots[s] = true;
			        	numSamples++;
		        	}
		        }
	        }
	        
	        if(greenA != null)
	        {
		        for(Enumeration e = greenA.getPoint().elements(); e.hasMoreElements(); )
		        {
		        	PointModel p = (PointModel)e.nextElement();
		        	int s = (int)p.getX();
		        	if(!sampleSpots[s])
		        	{
			        	sampleSpots[s] = true;
			        	numSamples++;
		        	}
		        }
	        }
	        
	        greenSamples = new int[numSamples];
	        for(int s=0, i=0; i<256; i++)
	        {
	        	if(sampleSpots[i])
	        	{
	        		greenSamples[s++] = i;
	        	}
	        }


	        CurveChannelModel blueB = ((CurveSmoothModel)below).getBlueCurveChannel();
	        CurveChannelModel blueA = ((CurveSmoothModel)above).getBlueCurveChannel();
	        sampleSpots = new boolean[256];
	        numSamples = 2;
	        sampleSpots[255] = true;
	        sampleSpots[0] = true;
	        
	        if(blueB != null)
	        {
		        for(Enumeration e = blueB.getPoint().elements(); e.hasMoreElements(); )
		        {
		        	PointModel p = (PointModel)e.nextElement();
		        	int s = (int)p.getX();
		        	if(!sampleSpots[s])
		        	{
			        	sampleSpots[s] = true;
			        	numSamples++;
		        	}
		        }
	        }
	        
	        if(blueA != null)
	        {
		        for(Enumeration e = blueA.getPoint().elements(); e.hasMoreElements(); )
		        {
		        	PointModel p = (PointModel)e.nextElement();
		        	int s = (int)p.getX();
		        	if(!sampleSpots[s])
		        	{
			        	sampleSpots[s] = true;
			        	numSamples++;
		        	}
		        }
	        }
	        
	        blueSamples = new int[numSamples];
	        for(int s=0, i=0; i<256; i++)
	        {
	        	if(sampleSpots[i])
	        	{
	        		blueSamples[s++] = i;
	        	}
	        }
    	}
    	else
    	{
        	// All three fields share the one STD_SAMPLES array.
        	blueSamples = redSamples = greenSamples = STD_SAMPLES;
    	}
    	
    	
    	// interpolate the LUTs
    	
    	int[] lut1 = below.getLut();
    	int[] lut2 = above.getLut();

		// Each component is mixed as below·(1−blend) + above·blend and rounded: 100 below and 200
		// above with blend 0.25 give 125.5, stored as 125.
		float weightBelow = 1.0f - blend;
    	for(int i=0; i<256; i++)
    	{
    		int l1 = lut1[i];
    		int l2 = lut2[i];
    		
    		int r = ((int)(((l1>>16) & 0xFF) * weightBelow + ((l2>>16) & 0xFF) * blend + 0.5f) << 16) & 0xFF0000;
    		int g = ((int)(((l1>> 8) & 0xFF) * weightBelow + ((l2>> 8) & 0xFF) * blend + 0.5f) << 8) & 0xFF00;
    		int b = ((int)(((l1>> 0) & 0xFF) * weightBelow + ((l2>> 0) & 0xFF) * blend + 0.5f) << 0) & 0xFF;
    		
    		lut[i] = r | g | b;
    	}
    	
    	// Marking the table built means buildLut does not run for this object unless setDirty is
    	// called later.
    	lutValid = true;
    }
    

    protected CurveModel(int[] source)
    {
    	// The source must hold at least 256 entries; its values are copied into this object's own
    	// array.
    	for(int i=0; i<256; i++)
    	{
    		lut[i] = source[i];
    	}
    	lutValid = true;
    }
    

    
    public void setParent(XMLSerializable parent)
    {
		this.parent = parent;
    }


    /**
     * Compares tables entry by entry; it overloads rather than overrides Object.equals, so it is
     * chosen only when the argument's static type is CurveModel.
     */
    public boolean equals(CurveModel c)
    {
    	if(c == null)
    		return false;
    	
    	int lut1[] = getLut();
    	int lut2[] = c.getLut();
    	for(int i=0; i<256; i++)
    	{
    		if(lut1[i] != lut2[i])
    			return false;
    	}
    	
    	return true;
    }
    

    
	public int[] getLut()
	{
		updateLut();
		// Returns the internal array itself, so callers share it and see later rebuilds.
		return lut;
	}
	
	
	private void updateLut()
	{
		if(lutValid)
		{
			return;
		}
		// The subclass hook writes into the existing array in place; the base hook leaves it
		// unchanged.
		buildLut(lut);
		lutValid = true;
	}
	
	
	/**
	 * Fills lut array with interpolated sample points.
	 */
	protected void buildLut(int[] lut)
	{	
	}

	
	
	public void setDirty()
	{
		lutValid = false;
		parent.setDirty();
	}

	


	// ====================
	// XMLSerializable impl
	// ====================
	
	public void serialize(XMLOutputStream xstream)
        throws IOException
    {
		serializeSmooth(xstream);
	}

	
	public void serializeSmooth(XMLOutputStream xstream) throws IOException
	{
        // Missing sample positions fall back to STD_SAMPLES, which then stay stored in the fields.
        if(redSamples == null)
        {
        	redSamples = STD_SAMPLES;
        }
        
        if(greenSamples == null)
        {
        	greenSamples = STD_SAMPLES;
        }
        
        if(blueSamples == null)
        {
        	blueSamples = STD_SAMPLES;
        }
        

        boolean eqRG = true;
        boolean eqGB = true;
        boolean eqBR = true;
        
		// One pass records which pairs of components match at every index; the channel elements
		// below are merged according to these flags.
		for(int i=0; i<256; i++)
		{
			int l = lut[i];
			int r = (l&0xFF0000)>>16;
			int g = (l&0x00FF00)>>8;
			int b = (l&0x0000FF)>>0;

			if(r != g) eqRG = false;
			if(g != b) eqGB = false;
			if(b != r) eqBR = false;
		}
		
		xstream.openElement("curve", new Object[] {});
		
		// The red channel is always written and also covers green or blue when that component
		// matches red everywhere.
		xstream.openElement("curve-channel", new Object[] {"apply-to-red", new Boolean(true), "apply-to-green", new Boolean(eqRG), "apply-to-blue", new Boolean(eqBR)});		
        for(int i=0; i<redSamples.length; i++)
        {
			// Each point's y is the channel's byte at that x; for x = 64 and entry 0x4080C0 the
			// red point is (64, 0x40).
			xstream.serialize(new PointModel(null, redSamples[i], (lut[redSamples[i]]&0xFF0000)>>16));
        }
		xstream.closeElement();
			
		// Green gets its own channel only when it differs from red, and that channel also covers
		// blue when green and blue match.
		if(!eqRG)
		{
			xstream.openElement("curve-channel", new Object[] {"apply-to-red", new Boolean(false), "apply-to-green", new Boolean(true), "apply-to-blue", new Boolean(eqGB)});
            for(int i=0; i<greenSamples.length; i++)
            {
    			xstream.serialize(new PointModel(null, greenSamples[i], (lut[greenSamples[i]]&0x00FF00)>>8));
            }
    		xstream.closeElement();
		}

		// Blue is written only when it matches neither red nor green; otherwise a channel above
		// already covers it.
		if(!eqBR && !eqGB)
		{
			xstream.openElement("curve-channel", new Object[] {"apply-to-red", new Boolean(false), "apply-to-green", new Boolean(false), "apply-to-blue", new Boolean(true)});
            for(int i=0; i<blueSamples.length; i++)
            {
    			xstream.serialize(new PointModel(null, blueSamples[i], (lut[blueSamples[i]]&0x0000FF)>>0));
            }
    		xstream.closeElement();
		}
		
		xstream.closeElement();
	}

	
	
	// =====================
	// XMLParent
	// =====================	
	
	public void newChild(Object obj)
	{
	}


	
	public static XMLFactory getFactory()
	{
		return new CurveXMLFactory();
	}
	
	
	private static class CurveXMLFactory implements XMLFactory
	{
		public String getElementName()
		{
			return "curve";
		}

		
		/**
		 * Any non-null red, green or blue attribute selects the 32-digit string form; otherwise
		 * the control-point form is built.
		 */
		public Object newInstance(XMLInputStream xstream, XMLAttributes attrs, Object parent)
		{
			Object red = attrs.get("red");
			Object green = attrs.get("green");
			Object blue = attrs.get("blue");
			
			if(red != null || green != null || blue != null)
			{
				return new Curve32Model(xstream, attrs, parent);
			}
			else
			{
				return new CurveSmoothModel(xstream, attrs, parent);
			}
		}
	}
}
