package com.brivorio.formats.pdf;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Random;

public class PageLayout {
	
	// Tile size for empty space finding algorithm
	private final int cellSize = 8;
	
	// Color that acts as the background of the app around the page.
	private int backgroundColor = 0xff4f4f4f;
	
	private BufferedImage image;
	private int width;
	private int height;
	private int[] pixels;
	private int borderColor;	// color of page selvage (zero = transparent)
	private int pageBackground = 0;
	private int bgMatchColor = 0;
	
	
	private int pageLeft;
	private int pageTop;
	private int pageRight;
	private int pageBottom;
	
	
	private float mediaLeft;
	private float mediaBottom;
	private float mediaRight;
	private float mediaTop;
	
	private boolean marginsArePercent = false;
	private float topMarginPercent;
	private float bottomMarginPercent;
	private float leftMarginPercent;
	private float rightMarginPercent;

	private float topMargin;
	private float bottomMargin;
	private float leftMargin;
	private float rightMargin;
	
	private float mediaWidth;
	private float mediaHeight;
	
	
	public PageLayout(Image image)
	{
		this.image = toBufferedImage(image);
		System.out.println("Call detectBackgroundColorAndPageBounds() 1 " + width + "x" + height);
		
		if (My3DPDF.isRunningOnWindows)
			bgMatchColor = borderColor;
		else
		{
			// Use the opaque menu color of the app as the extra background match
			bgMatchColor = (Annot3DOverlay.menuColor.getRGB() | 0xff000000);
		}
		detectPageBounds();
	}


	public PageLayout(BufferedImage image)
	{
		this.image = image;
		width  = image.getWidth();
		height = image.getHeight();
		
		pixels = new int[width*height];
		
		PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
		
		try
		{	
			pg.grabPixels();
		}
		catch (Exception ex)
		{
		}		

		detectPageBounds();
	}


	public int getPageBackgroundColor()
	{
		if (pageBackground != 0)
			return pageBackground;
		
		Rectangle pageRectangle = getRectangle();
		return dominantColor(pixels, width, height, pageRectangle);
	}
	

	/**
	 *-----------------------------------------------------------------------------
	 * Sets the media box dimensions.
	 *-----------------------------------------------------------------------------
	 */
	public void setPdfPageMediaBox(float[] mediaBox)
	{
		mediaLeft = mediaBox[0];
		mediaBottom = mediaBox[1];
		mediaRight = mediaBox[2];
		mediaTop = mediaBox[3];
		
		mediaWidth = mediaRight - mediaLeft;
		mediaHeight = mediaTop - mediaBottom;
	}


	/**
	 *-----------------------------------------------------------------------------
	 * Returns the page rectangle, i.e. the rectangle bounding the artwork of the 
	 * page.
	 *-----------------------------------------------------------------------------
	 */
	public Rectangle getRectangle()
	{
		return new Rectangle(pageLeft, pageBottom, pageRight - pageLeft + 1, pageTop - pageBottom + 1);
	}
	
	
	/**
	 *-----------------------------------------------------------------------------
	 * Converts PDF co-ordinates of a point to device co-ordinates.
	 *-----------------------------------------------------------------------------
	 */
	public Point getScreenPoint(float pdfX, float pdfY)
	{
		int x = pageLeft + Math.round(((pdfX - mediaLeft)/(mediaRight - mediaLeft))*(pageRight - pageLeft + 1));		
		int y = pageTop - Math.round(((pdfY - mediaBottom)/(mediaTop - mediaBottom))*(pageTop - pageBottom + 1));
		
		return new Point(x, y);
	}


	/**
	 *-----------------------------------------------------------------------------
	 * Converts device co-ordinates of a point to PDF co-ordinates.
	 *-----------------------------------------------------------------------------
	 */
	public Point getPagePoint(float x, float y)
	{
		int pdfX = (int) (mediaLeft + Math.round(((x - pageLeft)/(pageRight - pageLeft + 1))*(mediaRight - mediaLeft)));		
		int pdfY = (int) (mediaBottom - Math.round(((y - pageTop)/(pageBottom - pageTop + 1))*(mediaBottom - mediaTop)));
		
		return new Point(pdfX, pdfY);
	}
	
	
	/**
	 *-----------------------------------------------------------------------------
	 * Converts a rectangle described in normalised image co-ordinates (0.0 to 1.0)
	 * to a rect described in PDF co-ordinates.
	 *-----------------------------------------------------------------------------
	 */
	public PdfRectangle getPageRect(float x, float y, float w, float h)
	{
		Point ll = getPagePoint(x*width, (y + h)*height);
		Point ur = getPagePoint((x + w)*width, y*height);
		
		return new PdfRectangle(ll.x, ll.y, ur.x, ur.y);
	}
	
	
	/**
	 *--------------------------------------------------------------------------
	 * Converts a rectangle described in PDF co-ordinates to the corresponding 
	 * rectangle in device co-ordinates.
	 *--------------------------------------------------------------------------
	 */
	public Rectangle getScreenRect(PdfRectangle pdfRect)
	{
		Point ll = getScreenPoint(pdfRect.llx, pdfRect.lly);
		Point ur = getScreenPoint(pdfRect.urx, pdfRect.ury);
			
		int x = Math.round(ll.x);
		int y = Math.round(ur.y);
		int width = Math.round(ur.x - ll.x);
		int height = Math.round(ll.y - ur.y);
		return new Rectangle(x, y, width, height);
	}

	
	/**
	 *-----------------------------------------------------------------------------
	 * Detects the page area by trying each distinct non-white color along the
	 * left half of the centre row as the color of the page selvage, until the
	 * page bounds can be found.
	 *-----------------------------------------------------------------------------
	 */
	private void detectPageBounds()
	{
		int xc = width/2;
		int yc = height/2;
		
		// candidate colors already tried
		HashSet tried = new HashSet();

		for (int x = 0; x < xc; x++)
		{
			borderColor = pixels[width*yc + x];
			
			// skip white
			if (borderColor == 0xffffffff)
				continue;

			if (tried.contains(new Integer(borderColor)))
			 continue;

			tried.add(new Integer(borderColor));	
			
			try
			{
				findPageBounds();
				return;
			}
			catch (ArrayIndexOutOfBoundsException ex)
			{
			}
		}
	}
	
	
	/**
	 *--------------------------------------------------------------------------
	 * Scans out from the centre until we reach the selvage, then checks the
	 * edges found and scans further out while they are not background.
	 *--------------------------------------------------------------------------
	 */
	private void findPageBounds() throws ArrayIndexOutOfBoundsException
	{
		int xc = width/2;
		int yc = height/2;
		
		pageLeft = scanLeft(xc, yc);
		pageTop = scanDown(xc, yc);
		pageRight = scanRight(xc, yc);
		pageBottom = scanUp(xc, yc);

		while (true)
		{
			boolean restart = false;
			
			// Scan left in case we went nuts coming out of the selvage
			while (! isColumnBackground(pageLeft, pageBottom, pageTop, true))
			{
				pageLeft = scanLeft(pageLeft-1, yc);
			}
			
			while (! isRowBackground(pageTop, pageLeft, pageRight))
			{
				pageTop = scanDown(xc, pageTop+1);
				restart = true;
			}
			
			if (restart)
			{
				continue;
			}

			// Check right
			while (! isColumnBackground(pageRight, pageBottom, pageTop, false))
			{
				pageRight = scanRight(pageRight+1, yc);
				restart = true;
			}
		
			if (restart)
			{
				continue;
			}

			while (! isRowBackground(pageBottom, pageLeft, pageRight))
			{
				pageBottom = scanUp(xc, pageBottom-1);
				restart = true;
			}

			if (restart)
			{
				continue;
			}
		
			break;
		}
		
		// Step back in from the selvage
		pageLeft++;
		pageRight--;
		pageTop--;
		pageBottom++;
	}
		
	
	/**
	 *--------------------------------------------------------------------------
	 * Walks left until the selvage is encountered. Throws 
	 * ArrayIndexOutOfBoundsException if we go past the edge.
	 *--------------------------------------------------------------------------
	 */
	private int scanLeft(int x, int y) throws ArrayIndexOutOfBoundsException
	{
		while (pixels[width*y + x] != borderColor)
		{
			x--;
			
			if (x < 0)
				throw new ArrayIndexOutOfBoundsException();
		}
		
		return x;
	}


	private int scanDown(int x, int y) throws ArrayIndexOutOfBoundsException
	{
		while (pixels[width*y + x] != borderColor)
		{
			y++;
			
			if (y >= height)
				throw new ArrayIndexOutOfBoundsException();
		}
		
		return y;
	}


	private int scanRight(int x, int y) throws ArrayIndexOutOfBoundsException
	{
		while (pixels[width*y + x] != borderColor)
		{
			x++;
			
			if (x >= width)
				throw new ArrayIndexOutOfBoundsException();
		}
		
		return x;
	}


	private int scanUp(int x, int y) throws ArrayIndexOutOfBoundsException
	{
		while (pixels[width*y + x] != borderColor     &&   // border color of  the page selvage
		       pixels[width*y + x] != backgroundColor)     // color of background area
		{
			y--;
			
			if (y < 0)
				throw new ArrayIndexOutOfBoundsException();
		}
		
		return y;
	}

	
	/**
	 *--------------------------------------------------------------------------
	 * Returns true if the column at the given position and between the given
	 * limits contains content that is a least 90% background of some variety,
	 * including the screen background (if any) and the page selvage (if any).
	 *--------------------------------------------------------------------------
	 */
	private boolean isColumnBackground(int x, int y0, int y1, boolean left)
	{
		int bgc = 0;
		
		for (int y = y0; y <= y1; y++)
		{
			if (pixels[width*y + x]     == borderColor        ||
			    pixels[width*y + x]     == backgroundColor    ||
			    pixels[width*y + x]     == bgMatchColor)
				bgc++;
		}
		
		if (((float)bgc)/(y1 - y0 + 1) < 0.9f)
			return false;
		
		return true;
	}


	/**
	 *--------------------------------------------------------------------------
	 * Returns true if the row at the given position and between the given
	 * limits consists only of selvage or screen background pixels.
	 *--------------------------------------------------------------------------
	 */
	private boolean isRowBackground(int y, int x0, int x1)
	{
		for (int x = x0; x <= x1; x++)
		{
			if (pixels[width*y + x] != borderColor &&
					pixels[width*y + x] != backgroundColor)
				return false;
		}
		
		return true;
	}


	public void setMargins(float topMargin, float bottomMargin, float leftMargin, float rightMargin)
	{
		this.topMargin = topMargin;
		this.bottomMargin = bottomMargin;
		this.leftMargin = leftMargin;
		this.rightMargin = rightMargin;
		
		marginsArePercent = false;
	}
	
	
	public void setMarginsPercentage(float topMarginPercent, float bottomMarginPercent, float leftMarginPercent, float rightMarginPercent)
	{
		this.topMarginPercent = topMarginPercent;
		this.bottomMarginPercent = bottomMarginPercent;
		this.leftMarginPercent = leftMarginPercent;
		this.rightMarginPercent = rightMarginPercent;
		
		marginsArePercent = true;
	}


	/**
	 *--------------------------------------------------------------------------
	 * Finds the largest empty area of the page and returns it in PDF
	 * co-ordinates.
	 *--------------------------------------------------------------------------
	 */
	public PdfRectangle getEmptySpot(int pageNo)
	{
		Rectangle pageRectangle = getRectangle();

		int w = pageRectangle.width;
		int h = pageRectangle.height;
		
		int maskWidth  = w/cellSize;
		int maskHeight = h/cellSize;
		
		int [] pix = new int[w*h];
		
		int imageWidth = image.getWidth();
		int offset = imageWidth*pageRectangle.y + pageRectangle.x;
		
		image.getRGB(pageRectangle.x, pageRectangle.y, w, h, pix, 0, w);
		byte [] mask = buildEmptyMask(pix, w, h, maskWidth, maskHeight);

		return findLargestEmptyRect(mask, maskWidth, maskHeight);
	}
	
	
	/**
	 *--------------------------------------------------------------------------
	 * Builds a mask of 8x8 tiles where 0 means the tile is empty (all its
	 * pixels equal the dominant page color) and 1 otherwise.
	 * 'width' and 'height' are the pixel sizes of the source image,
	 * 'maskWidth' and 'maskHeight' the sizes of the destination mask.
	 *--------------------------------------------------------------------------
	 */
	private byte[] buildEmptyMask(int[] pix, int width, int height, int maskWidth, int maskHeight)
	{
		pageBackground = dominantColor(pix, width, height, new Rectangle(0, 0, width, height));

		byte [] mask = new byte[maskWidth*maskHeight];
		int x, y;
		int xx, yy;
		
		for (y = 0; y < maskHeight; y++)
			for (x = maskWidth - 1; x >= 0; x--)
			{
				// a tile is empty until proven otherwise
				boolean tileEmpty = true; 
				int tileCenterY = y*cellSize+(cellSize/2);
				int tileCenterX = x*cellSize+(cellSize/2);
				// always check for the center of the block

				if (pix[tileCenterY*width + tileCenterX] == pageBackground)
				{
					// kind of a brute force to check all block pixels,
					loop: for (yy = y*cellSize; yy < (y+1)*cellSize; yy++)
						for (xx = x*cellSize; xx < (x+1)*cellSize; xx++)
						{
							if (pix[yy*width + xx] != pageBackground)
							{
								tileEmpty = false;
								break loop;
							}
						}
				}
				else
					tileEmpty = false;

				if (!tileEmpty)
					mask[y*maskWidth + x] = 1;
			}
			
		return mask;
	}


	/**
	 *--------------------------------------------------------------------------
	 * Given a bitmask where 1 or 0 tells if a tile is not or is empty, and the 
	 * size of the mask, checks for the largest EMPTY square/rect, searching
	 * in both orientations from each empty tile, and returns it in PDF
	 * co-ordinates.
	 *--------------------------------------------------------------------------
	 */
	private PdfRectangle findLargestEmptyRect(byte[] mask, int w, int h)
	{
		int x, y;
		int maxX = 0, maxY = 0, maxW = 0, maxH = 0; // leave maxed rect in those
		int maxS = -Integer.MAX_VALUE;
		
		for (y = 0; y < h; y++)
		{
			for (x = 0; x < w; x++)
			{
				if (mask[y*w + x] == 0)
				{
					// here starts an empty tile
					int dy = 0;
					int rectW = Integer.MAX_VALUE;
					int rectH = 0;
					
					// brute force loop for biased orientations
					for (int step = 0; step < 2; step++)
					{
						dy = 0;
						rectW = Integer.MAX_VALUE;
						rectH = Integer.MAX_VALUE;

						if (step == 0)
						{
							// biased H orientation
							for (dy = 0; dy < h - y; dy++)
							{
								int dx;
								rectH = dy;
								
								// rectangle went beyond (first) obstacle
								if (mask[(y+dy)*w + x] != 0)
									break;

								for (dx = 0; dx < w - x && mask[(y+dy)*w + (x+dx)] == 0; dx++)
									; // NOP

								if (dx < rectW)
									rectW = dx;
							}
						}
						else
						{
							// biased W orientation
							for (int dx = 0; dx < w - x; dx++)
							{
								rectW = dx;
							
								// rectangle went beyond (first) obstacle
								if (mask[y*w + (x+dx)] != 0)
									break;
								
								for (dy = 0;  dy < h - y && mask[(y+dy)*w + (x+dx)] == 0; dy++)
									; // NOP
									
								if (dy < rectH)
									rectH = dy;
							}
						}

						// compute and compare area
						int rectS = rectH * rectW; // area
							
						if (rectS > maxS)
						{
							// update maximum area
							maxS = rectS;
							maxW = rectW;
							maxH = rectH;
							maxX = x;
							maxY = y;
						}
					}
				}
			}
		}
		
		// scale x,y from mask tiles to PDF units
		float tx = mediaWidth/w;
		float ty = mediaHeight/h;

		float llx = tx*maxX;
		float urx = tx*(maxX+maxW);
		float lly = mediaHeight - ty*(maxY+maxH);
		float ury = mediaHeight - ty*maxY;
	
		// Keep the rectangle within the margins
		if (marginsArePercent)
		{
			topMargin = (mediaHeight*topMarginPercent)/100.0f;
			bottomMargin = (mediaHeight*bottomMarginPercent)/100.0f;
			leftMargin = (mediaWidth*leftMarginPercent)/100.0f;
			rightMargin = (mediaWidth*rightMarginPercent)/100.0f;
		}

		llx = Math.max(llx, leftMargin);
		lly = Math.max(lly, bottomMargin);
		urx = Math.min(urx, mediaWidth - rightMargin);
		ury = Math.min(ury, mediaHeight - topMargin);
		
		// Inset from the edges
		llx += 9.0f;
		lly += 9.0f;
		urx -= 9.0f;
		ury -= 9.0f;
		
		return new PdfRectangle(llx, lly, urx, ury);
	}

	
	/**
	 *--------------------------------------------------------------------------
	 * Returns the (supposedly) notional "page color", i.e. the most frequent
	 * color among random samples of the given rectangle.
	 *--------------------------------------------------------------------------
	 */
	private static int dominantColor(int[] pix, int width, int height, Rectangle rect)
	{
		int x0 = rect.x;
		int y0 = rect.y;
		int w = rect.width;
		int h = rect.height;
		
		Hashtable color = new Hashtable(30137);
		Random rand = new Random(System.currentTimeMillis());

		for (int sample = 0; sample < 10000; sample++)
		{
			int x = rand.nextInt(w);
			int y = rand.nextInt(h);
			
			int pixel = pix[(y0 + y)*width + (x0 + x)];

			Integer key = new Integer(pixel);
			Object previous = color.get(key);
			
			if (previous == null)
				color.put(key, new Integer(1));
			else
				color.put(key, new Integer(((Integer)previous).intValue() + 1));
			}

		int maxCounter = -Integer.MAX_VALUE;
		int maxColor = 0;
		
		for (Enumeration iter = color.keys(); iter.hasMoreElements();)
		{
			Integer key = (Integer)iter.nextElement();
			int counter = ((Integer)color.get(key)).intValue();
			
			if (counter > maxCounter)
			{
				maxCounter = counter;
				maxColor = key.intValue();
			}
		}
			
		return maxColor;
	}

	
	private String rgbToString(int rgb)
	{
		return new StringBuffer().append((rgb >> 16) & 0xff).append(" ").
				append((rgb >>  8) & 0xff).append(" ").
					append((rgb >>  0) & 0xff).toString();
	}


	private BufferedImage toBufferedImage(Image image)
	{
		if (image == null)
			return null;

		width = image.getWidth(null);
		height = image.getHeight(null);

		pixels = new int[width*height];
		PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
		
		try
		{
			pg.grabPixels();
		}
		catch (InterruptedException ex)
		{
			System.err.println("interrupted waiting for pixels!");
			
			return null;
		}

		BufferedImage bimage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		bimage.setRGB(0, 0, width, height, pixels, 0, width);
		return bimage;
	}
	
}
