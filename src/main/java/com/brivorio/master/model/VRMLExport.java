/*
 * Static helpers that turn model values into VRML text. Names are escaped, and each number becomes
 * a string followed by a space, so results can be concatenated directly. Colors become 0-to-1
 * triples, and positions, pivots and orientation axes are written with Z negated.
 */
package com.brivorio.master.model;

import com.brivorio.master.runtime.MatMath;

public class VRMLExport {

	/**
	 * Reserved characters for 'names' in VRML.
	 */
	static boolean reservedChars[] = new boolean[ 128 ];
	static {
		// Control characters and the space (0 to 0x20) are marked reserved; encodeName turns the
		// space into an underscore before it reads this table.
		for( int i=0; i <= 0x20; i++ )
			reservedChars[ i ] = true;

		reservedChars[ 0x22 ] = true;
		reservedChars[ 0x23 ] = true;
		reservedChars[ 0x27 ] = true;
		reservedChars[ 0x2C ] = true;
		reservedChars[ 0x2E ] = true;
		reservedChars[ 0x5B ] = true;
		reservedChars[ 0x5C ] = true;
		reservedChars[ 0x7B ] = true;
		reservedChars[ 0x7D ] = true;
		reservedChars[ 0x25 ] = true;
	}

	/**
	 * Encode the given name for use in VRML code.
	 * The encoded name is prefixed with an underscore; the encoding will
	 * replace any spaces with underscores and any reserved or non-7-bit
	 * characters with the VRML %xx style character.
	 */
	static String encodeName( String name )
	{
		StringBuffer s = new StringBuffer( name.length() + 1 );
		s.append( "_" );
		for( int i=0; i < name.length(); i++ )
		{
			// Example: "Front door" gives "_Front_door"; a reserved character or one of 0x80 or
			// above becomes % plus its code in lowercase hex, so é gives %e9.
			char ch = name.charAt( i );
			if( ch == ' ' )
				s.append( '_' );
			else if( ch < 0x80 && ! reservedChars[ ch ] )
				s.append( ch );
			else
				s.append( '%' + Integer.toHexString( ch >> 4 ) + Integer.toHexString( ch & 0xF ) );
		}

		return s.toString();
	}

	static String formatFloat( float value )
	{
		return Float.toString(value) + " ";
	}

	static String formatDouble( double value )
	{
		return formatFloat((float)value);
	}

	static String formatAngle( float value )
	{
		// Multiplies by about π/180, so 90 becomes about 1.5708.
		value *= 0.017453292f;
		return formatFloat( value );
	}

	static String formatColor( int rgb )
	{
		float r = (float) ((rgb >> 16) & 0xFF) / 255.0f;
		float g = (float) ((rgb >> 8 ) & 0xFF) / 255.0f;
		float b = (float)( rgb         & 0xFF) / 255.0f;
		return formatFloat( r ) + formatFloat( g ) + formatFloat( b );
	}

	static String formatHexColor(String color) {
		if (color == null)
			return formatColor(0);

		// Parsing as a long lets eight-digit values fit, and the mask keeps the low 24 bits, so
		// "FF8000" gives "1.0 0.5019608 0.0 ". A null color gives black, and a non-hex string
		// throws NumberFormatException.
		return formatColor((int) (Long.parseLong(color, 16) & 0xFFFFFF));
	}

	static String formatShininess( float shininess )
	{
		if( shininess > 0.95 )
			return "1 ";

		// Example: 0 gives about 0.0044 and 0.9 about 0.255; inputs below -0.05 make the log
		// positive and are clamped to 0.
		double shin = (Math.log( .95 - shininess) / (-3 * Math.log( 50 ))); // convert range from [0,.95] to [0, 1]
		if( shin < 0 ) shin = 0;
		if( shin > 1 ) shin = 1;

		return Double.toString( shin ) + " ";
	}

	static String formatPosition( PositionModel pos	)
	{
		return formatFloat( pos.getX() ) + formatFloat( pos.getY() ) + formatFloat( -pos.getZ() );
	}

	static String formatPivot( PivotModel pivot )
	{
		return formatFloat( pivot.getX() ) + formatFloat( pivot.getY() ) + formatFloat( -pivot.getZ() );
	}

	static String formatOrientation( OrientationModel orientation )
	{
		float theta	= (float) orientation.getTheta();
		float phi	= (float) orientation.getPhi();
		float psi	= (float) orientation.getPsi();

		if( phi == 0 && psi == 0 ) return "0 1 0 " + formatAngle( theta );
		if( theta == 0 && psi == 0 ) return "1 0 0 " + formatAngle( phi );
		if( theta == 0 && phi == 0 ) return "0 0 -1 " + formatAngle( -psi );

		// Builds the rotation matrix and reads its trace and off-diagonal differences: s4 is the
		// cosine of the angle and r, half the length of (x, y, z), its sine. The axis is written
		// unnormalized.
		float rot[] = MatMath.to4x3( false, 0, 0, 0, true, theta, phi, psi, false, 0, 0, 0 );
		double s4	= (rot[ 0 ] + rot[ 5 ] + rot[ 10 ] - 1.0) * 0.5;
		double x	= rot[ 9 ] - rot[ 6 ];
		double y	= rot[ 2 ] - rot[ 8 ];
		double z	= rot[ 4 ] - rot[ 1 ];
		double r	= 0.5 * Math.sqrt( x * x + y * y + z * z );
		double angle = Math.atan2( r, s4 );

		return formatDouble( x ) + formatDouble( y ) + formatDouble( -z ) + formatDouble( -angle );
	}
}
