package com.brivorio.formats.pdf;

import java.awt.Color;

public class JsColor
{

	private String jsColor;

	private String [] colorNames = 
	{
		"color.black",
		"color.white",
		"color.red",
		"color.green",
		"color.blue",
		"color.cyan",
		"color.magenta",
		"color.yellow",
		"color.dkGray",
		"color.gray",
		"color.ltGray"
	};
	
	private String [] colorValues =
	{
		"[ 'RGB', 0, 0, 0 ]", // black
		"[ 'RGB', 1, 1, 1 ]", // white
		"[ 'RGB', 1, 0, 0 ]", // red
		"[ 'RGB', 0, 1, 0 ]", // green
		"[ 'RGB', 0, 0, 1 ]", // blue
		"[ 'RGB', 0, 1, 1 ]", // cyan
		"[ 'RGB', 1, 0, 1 ]", // magenta
		"[ 'RGB', 1, 1, 0 ]", // yellow
		"[ 'RGB', 0.25, 0.25, 0.25 ]", // dark gray
		"[ 'RGB', 0.5, 0.5, 0.5 ]", // gray
		"[ 'RGB', 0.75, 0.75, 0.75 ]" // light gray
	};

	public JsColor(String colorString)
	{
		jsColor = colorString;
	}

	public Color getColor()
	{
		String colorString = new String( jsColor );
		colorString = colorString.trim();
		// replace a named color by its RGB array
		for (int i=0; i<colorNames.length; i++)
		{
			// Names are matched after trimming and ignoring case, e.g. " Color.Red ".
			if ( colorString.equalsIgnoreCase( colorNames[ i ] ) )
			{
				colorString = colorValues[ i ];
				break;
			}
		}

		// parse the array in the form: [ 'RGB', r, g, b ]
		int index = colorString.indexOf( "," );
		colorString = colorString.substring( index + 1 );

		index = colorString.indexOf( "," );
		String rString = colorString.substring( 0, index );
		colorString = colorString.substring( index + 1 );

		index = colorString.indexOf( "," );
		String gString = colorString.substring( 0, index );
		colorString = colorString.substring( index + 1 );

		index = colorString.indexOf( "]" );
		String bString = colorString.substring( 0, index );
		
		float r = parseComponent( rString );
		float g = parseComponent( gString );
		float b = parseComponent( bString );
		
		// Each component must come out within 0 to 1, or the Color constructor throws
		// IllegalArgumentException.
		return new Color( r, g, b );
	}

	private float parseComponent( String component )
	{
		component = component.trim();
		try
		{
			float r = Float.parseFloat( component );
			return r;
		}
		catch ( NumberFormatException e ) {}
		try
		{
			int r = Integer.parseInt( component );
			return r;
		}
		catch ( NumberFormatException e ) {}

		// Floats and ints didn't work... check if fraction.
		// Just split at the /, no error checking.
		// Really only expect fractions "x/255".
		int index = component.indexOf( "/" );
		String numerator = component.substring( 0, index ).trim();
		String denominator = component.substring( index + 1 ).trim();
		try
		{
			int num = Integer.parseInt(numerator);
			int denom = Integer.parseInt(denominator);
			float r = (float)num/denom; // ex. (int)x/(int)255
			return r;
		}
		catch ( NumberFormatException e ) {}
		
		// not a number
		return 0;
	}

	public static String getJSColor( Color color )
	{
		StringBuffer sb = new StringBuffer();
		sb.append( "[ 'RGB', " );
		// Writes fractions that parseComponent reads back, e.g. red 255 becomes "255/255", which
		// is 1.0.
		sb.append( color.getRed() ).append( "/255" );
		sb.append( ", " ).append( color.getGreen() ).append( "/255" );
		sb.append( ", " ).append( color.getBlue() ).append( "/255" );
		sb.append( " ]" );
		return sb.toString();
	}
}
