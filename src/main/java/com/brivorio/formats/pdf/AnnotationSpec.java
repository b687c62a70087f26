package com.brivorio.formats.pdf;

/**
 * Holds one annotation's name, type and position in PDF units.
 */
public class AnnotationSpec
{

	String name;
	String type;
	
	PdfRectangle position;
		
	public AnnotationSpec()
	{
	}
	
	
	public AnnotationSpec(String name, PdfRectangle position)
	{
		this.name = name;
		// This constructor always sets the type to "rect".
		this.type = "rect";
		this.position = position;
	}
	
	
	public String getName()
	{
		return name;
	}
	
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	
	public String getType()
	{
		return type;
	}
	
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	
	/**
	 * Sets the PDF co-ordinates of the annotation.
	 * 
	 * @param position  annotation corners in PDF units
	 */
	public void setPosition(PdfRectangle position)
	{
		this.position = position;
	}
	
	
	/**
	 * @return the PDF co-ordinates of the annotation.
	 */
	public PdfRectangle getPosition()
	{
		return position;
	}
	
	
	/**
	 * Truncates toward zero to four decimals, e.g. 1.23456 becomes 1.2345 and -1.23456 becomes
	 * -1.2345.
	 */
	static float round4(float value)
	{
		return (int) (10000.0f * value)/10000.0f;			
	}

} /* end class AnnotationSpec */


// End of file
