/*
 * Keeps one curve channel, meaning control points ordered by x plus flags for which colour
 * components it applies to, and turns the points into a 256-entry table. getChannelLut rounds the
 * points and passes them as interleaved x,y pairs to plotColorCurveLUT, which draws a Catmull-Rom
 * spline by forward differencing and fills both ends flat. Dirty notifications go up to the owner.
 */
package com.brivorio.master.model;

import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;
import java.util.Vector;

public class CurveChannelModel implements XMLParent, XMLSerializable
{
	XMLSerializable owner;
    /**
     * Points in ascending x order as kept by newChild; getPoint hands out this same Vector, so
     * edits made through it skip that ordering.
     */
    private Vector points = new Vector();
    private boolean applyRed;
    private boolean applyGreen;
    private boolean applyBlue;




    public CurveChannelModel(XMLInputStream xstream, XMLAttributes attrs, Object parent)
    {
        this.owner = (XMLSerializable)parent;
		applyRed = attrs.get("apply-to-red", applyRed);
        applyGreen = attrs.get("apply-to-green", applyGreen);
        applyBlue = attrs.get("apply-to-blue", applyBlue);
        // Registers PointModel's factory with the stream for this element; points that reach
        // newChild are inserted in x order.
        xstream.register(this, PointModel.getFactory());
    }


    public CurveChannelModel(XMLSerializable parent, boolean red, boolean green, boolean blue)
    {
        owner = parent;
		applyRed = red;
        applyGreen = green;
        applyBlue = blue;
    }
        

    public boolean isRed()
    {
    	return applyRed;
    }


    public boolean isGreen()
    {
    	return applyGreen;
    }

    public boolean isBlue()
    {
    	return applyBlue;
    }


    public void unsetRed()
    {
    	applyRed = false;
    }


    public void unsetGreen()
    {
    	applyGreen = false;
    }
    

    public void unsetBlue()
    {
    	applyBlue = false;
    }

    
    public Vector getPoint()
    {
        return points;
    }
    
    
    public int[] getChannelLut()
    {   
    	// extract the input points (curve is goverened by control points)
    	
    	int[] curvePts;
    	
    	// With no points the pair (0,0)-(255,255) is used; x and y then follow the same
    	// polynomial, so the table comes out as the identity.
    	if(points.size() > 0)
    	{
    		curvePts = new int[points.size()*2];
    		
    		int i = 0;
    		for(int i2=0; i2<curvePts.length; i2+=2)
    		{
    			PointModel pt = (PointModel)points.elementAt(i);
    			curvePts[i2 + 0] = Math.round(pt.getX());
    			curvePts[i2 + 1] = Math.round(pt.getY());
    			i++;
    		}
    	}
    	else
    	{
    		curvePts = new int[] {0,0, 255,255};    		
    	}
    	
    	// A fresh table starts at zero, so any index that neither the spline nor the end fills
    	// reach stays 0.
    	int[] lut = new int[256];
        plotColorCurveLUT(curvePts, lut);
        return lut;
    }
    
    

    public void setDirty()
    {
    	owner.setDirty();
    }




    public void serialize(XMLOutputStream xstream)
        throws IOException
    {
        xstream.openElement("curve-channel", new Object[] { "apply-to-red", new Boolean(applyRed),
        													"apply-to-green", new Boolean(applyGreen),
        													"apply-to-blue", new Boolean(applyBlue) });
        xstream.serialize(points);
        xstream.closeElement();
    }


    public void newChild(Object obj)
    {
        if(obj instanceof PointModel)
        {
        	PointModel p = (PointModel)obj;
        	int i = 0;
            // Walks past every point whose x is not greater than the new one, so a duplicate x
            // goes after the existing ones: inserting x = 128 into 0, 128, 255 gives 0, 128, new
            // 128, 255.
            while( (i < points.size()) && (!(((PointModel)points.elementAt(i)).getX() > p.getX())))
            {
                i++;
            }
            points.insertElementAt(obj, i);
            return;
        }
        else
        {
            Validation.unexpectedChild("curve-channel", obj);
        }
    }



    public static XMLFactory getFactory()
    {
        // The Class object is looked up by name once and then reused from cachedClass.
        return new DefaultXMLFactory("curve-channel", cachedClass == null ? (cachedClass = class$("com.brivorio.master.model.CurveChannelModel")) : cachedClass);
    }


    
    public static void plotColorCurveLUT(int ptX[], int ptY[], int dst[])
    {
    	plotColorCurveLUT(ptX, 0, ptY, 0, 1, ptX.length, dst);
    }
    
    
    public static void plotColorCurveLUT(int curve[], int dst[])
    {
    	// Interleaved pairs: y sits one slot after its x, each point spans two slots, and the
    	// point count is half the length.
    	plotColorCurveLUT(curve, 0, curve, 1, 2, curve.length/2, dst);
    }
    
    	
    // plots a Catmull-Rom spline through the given points using forward differencing
    public static void plotColorCurveLUT(int ptX[], int ptXOffs, int ptY[], int ptYOffs, int ptSpan, int numPts, int dst[])
    {
    	double CR_BASIS[] = {
    		-0.5, 1.5, -1.5, 0.5,
    		1.0, -2.5, 2.0, -0.5,
    		-0.5, 0.0, 0.5, 0.0,
    		0.0, 1.0, 0.0, 0.0};
    	
    	// Row-major 4×4 matrices; geometry holds the four control points as rows, x in column 0
    	// and y in column 1, with columns 2 and 3 kept at zero.
    	double geometry[] = new double[16];
    	
    	double tmp1[] = new double[16];
    	double tmp2[] = new double[16];
    	double deltas[] = new double[16];
    	
    	// pX1..pX4 index the four points that shape one segment. The first segment reuses point 0
    	// as its predecessor, running on (0,0,1,2); after it only pX2..pX4 move, giving (0,1,2,3),
    	// and from then on all four advance together.
    	int pX1 = ptXOffs;
    	int pY1 = ptYOffs;
    	int pX2 = ptXOffs;
    	int pY2 = ptYOffs;
    	int pX3 = ptXOffs + ptSpan;
    	int pY3 = ptYOffs + ptSpan;
    	int pX4 = ptXOffs + ptSpan + ptSpan;
    	int pY4 = ptYOffs + ptSpan + ptSpan;
    	
    	int numSegs = numPts - 1;
    	for(int s=0, s2=0; s<numSegs; s++, s2+=2)
    	{
    		// create geometry vector
    		
    		if(s == (numSegs-1))
    		{
    			// On the last segment the fourth index steps back onto the third, so the final
    			// point serves as its own successor.
    			pX4 -= ptSpan;
    			pY4 -= ptSpan;
    		}
    		
    		int i;
    		for(i=0; i<4; i++)
    		{
    			geometry[i*4+2] = 0;
    			geometry[i*4+3] = 0;
    		}
    		geometry[0] = ptX[pX1];
    		geometry[4] = ptX[pX2];
    		geometry[8] = ptX[pX3];
    		geometry[12] = ptX[pX4];
    		geometry[1] = ptY[pY1];
    		geometry[5] = ptY[pY2];
    		geometry[9] = ptY[pY3];
    		geometry[13] = ptY[pY4];
    		
    		
    		// forward difference matrix
    		
    		double step = 0.001;
    		double temp = step * step;
    		double temp2 = step * step * step;
    		double oneStep = step;

            
            // tmp2 turns cubic coefficients into the start value and first, second and third
            // forward differences for step h: row 0 picks f(0), row 1 is (h³, h², h, 0), row 2
            // (6h³, 2h², 0, 0), row 3 (6h³, 0, 0, 0).
            tmp2[0] = 0;
            tmp2[1] = 0;
            tmp2[2] = 0;
            tmp2[3] = 1;
            tmp2[4] = temp2;
            tmp2[5] = temp;
            tmp2[6] = oneStep;
            tmp2[7] = 0;
            tmp2[8] = 6 * temp2;
            tmp2[9] = 2 * temp;
            tmp2[10] = 0;
            tmp2[11] = 0;
            tmp2[12] = 6 * temp2;
            tmp2[13] = 0;
            tmp2[14] = 0;
            tmp2[15] = 0;

    		// CR_BASIS times geometry yields the t³, t², t and constant coefficients of x(t) and
    		// y(t) in columns 0 and 1.
    		multiplyMatrix(CR_BASIS, geometry, tmp1);
    		multiplyMatrix(tmp2, tmp1, deltas);

            
            // step along the segment
    		
    		double x = deltas[0];
    		double dx = deltas[4];
    		double dx2 = deltas[8];
    		double dx3 = deltas[12];
    		double y = deltas[1];
    		double dy = deltas[5];
    		double dy2 = deltas[9];
    		double dy3 = deltas[13];
    		
    		int newx, newy;
    		int lastx, lasty;
    		// The position is rounded to the nearest integer and clamped to 0–255 before serving
    		// as index and value.
    		if(x >= 254.5)
    			lastx = 255;
    		else if( x < 0.5)
    			lastx = 0;
    		else
    			lastx = (int)(x + 0.5);
    			
    		if( y >= 254.5 )
    			lasty = 255;
    		else if( y < 0.5 )
    			lasty = 0;
    		else
    			lasty = (int)(y + 0.5);
    		dst[lastx] = lasty;
    										
    		// 1000 steps of 0.001 carry t from 0 to 1, ending where the next segment begins.
    		for(i = 0; i < 1000; i++)
    		{
    			x += dx;
    			dx += dx2;
    			dx2 += dx3;
    			y += dy;
    			dy += dy2;
    			dy2 += dy3;
    											
    			if( x >= 254.5 )
    				newx = 255;
    			else if( x < (0.0) )
    				newx = 0;
    			else newx = (int)(x + 0.5);
    											
    			if( y >= 254.5 )
    				newy = 255;
    			else if( y < 0 )
    				newy = 0;
    			else
    				newy = (int)(y + 0.5);
                
    			// A cell is written only when the rounded position changes, so each x keeps the
    			// last y written there.
    			if((lastx != newx) || (lasty != newy))
    			{
    				dst[newx] = newy;
    			}
    			lastx = newx;
    			lasty = newy;
    		}
    		
    		// increment points
    		
    		if(s > 0)
    		{
        		pX1 += ptSpan;
        		pY1 += ptSpan;
    		}
    		pX2 += ptSpan;
    		pY2 += ptSpan;
    		pX3 += ptSpan;
    		pY3 += ptSpan;
    		pX4 += ptSpan;
    		pY4 += ptSpan;
    		
    	}
    	
    	// prepend and append constant input value
    	
    	if(ptX[ptXOffs] > 0)
    	{
    		// Below the first point's x the table holds the first y: a first point at (10, 40)
    		// sets entries 0–10 to 40.
    		int lx = ptX[ptXOffs];
    		int y = ptY[ptYOffs];

    		for(int x=0; x<=lx; x++)
    			dst[x] = y;
    	}
    	
    	// From the last point's x to the end the table holds the last y; a last x of 256 or more
    	// skips this. With one point the two fills set every entry to its y.
    	if(ptX[ptXOffs+(ptSpan*numSegs)] < dst.length)
    	{
    		int x = ptX[ptXOffs+(ptSpan*numSegs)];
    		int y = ptY[ptYOffs+(ptSpan*numSegs)];
    		
    		while(x < dst.length)
    		{
    			dst[x] = y;
    			x++;
    		}
    	}
    }
   
    
    /**
     * Row-major 4×4 product m1·m2 into dst; dst must be a separate array from both inputs, since
     * entries are written while inputs are still read.
     */
    private static void multiplyMatrix(double m1[], double m2[], double dst[])
    {
    	/**
    	 * M1 * M2 => DST 
    	 * 00 01 02 03       00 01 02 03
    	 * 10 11 12 13   *   10 11 12 13    =
    	 * 20 21 22 23       20 21 22 23
    	 * 30 31 32 33       30 31 32 33
    	 * 
    	 * where: (M1,row1) * (M2,column1) => DST[0][0]
    	 * 
    	 *          (m2[0] m2[4] m2[8] ...)    
  		 * (m1[0]		 dst[0] = SUM( (m1[0+0] * m2[0]) + (m1[0+1] * m2[0+4]) + (m1[0+2] * m2[0+8]) + (m1[0+3] * m2[0+12]) )
   		 *  m1[1]		 dst[1] = SUM( (m1[0+0] * m2[1]) + (m1[0+1] * m2[1+4]) + (m1[0+2] * m2[1+8]) + (m1[0+3] * m2[1+12]) )
   		 *  m1[2]		 dst[2] = SUM( (m1[0+0] * m2[2]) + (m1[0+1] * m2[2+4]) + (m1[0+2] * m2[2+8]) + (m1[0+3] * m2[2+12]) )
   		 *  m1[3]) 	 dst[3] = SUM( (m1[0+0] * m2[3]) + (m1[0+1] * m2[3+4]) + (m1[0+2] * m2[3+8]) + (m1[0+3] * m2[3+12]) )
         * 
    	 */
    	
    	for(int h=0; h<4; h++)
    	{
    		for(int w=0; w<4; w++)
    		{
		    	dst[h*4 + w] = m1[h*4 + 0] * m2[0 + w]  
		    		         + m1[h*4 + 1] * m2[4 + w]
		    		         + m1[h*4 + 2] * m2[8 + w] 
		    		         + m1[h*4 + 3] * m2[12 + w];
        	}
		}
    }


    /**
     * Loads a class by name, turning ClassNotFoundException into a NoClassDefFoundError whose
     * cause is that exception.
     */
    static Class class$(String x0)
    {
    	try
    	{
    		try
    		{
    			return Class.forName(x0);
    		}
    		catch(ClassNotFoundException x1)
    		{
    			throw new NoClassDefFoundError().initCause(x1);  
    		}
    	}
    	catch(Throwable undeclared$)
    	{
    		throw rethrow$(undeclared$);
    	}
    }

    
    /**
     * The cast to a type parameter lets any Throwable be thrown without being declared; the method
     * never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T
    {
    	throw (T)thrown;
    }
    
    
    static Class cachedClass;
}
