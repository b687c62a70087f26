package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.master.runtime.EHLoftRuntime;

import java.io.PrintStream;

/**
 * Writes the EHL information of one loft as a script line of the form:
 * 
 *    EHLs["id"] = new EHL(...);
 * 
 */
public class EHLSerializer {

	private PrintStream out;
	private U3DExporterLite exporter;
	private EHLoftRuntime ehl;
	private String parentName;
	private EhlLoftProcessor ehlExtensions;


	public EHLSerializer(PrintStream out, U3DExporterLite exporter, EHLoftRuntime ehl, String parentName, 
						 EhlLoftProcessor ehlExtensions) {
		this.out = out;
		this.exporter = exporter;
		this.ehl = ehl;
		this.parentName = parentName;
		this.ehlExtensions = ehlExtensions;
	}

	/**
	 * Writes the EHL entry.
	 */
	public void serialize()
	{
		//
		// EHLs["id"] = new EHL(
		//    "parent name", 
		//    "id", 
		//    "target id", 
		//     source weight,
		//     target weight,
		//     segments long,
		//     radius, 
		//     flatten,
		//     has extension,
		//     [ segment lengths ]
		// );
		//
		out.print("    EHLs[");
		// The key takes no trailing comma because it sits inside the brackets.
		writeString(ehl.id, false);
		out.print("] = new EHL(");
		writeString(parentName);
		writeString(ehl.id);
		writeString(ehl.target.id);
		writeFloat(ehl.sourceWeight, true );
		writeFloat(ehl.targetWeight, true );
		writeInt(ehl.segmentsLong);
		writeFloat(ehl.radius, true );
		// When EHL_IGNORE_FLATTEN is set, flatten is always written as 1.
		writeFloat(EhlLoftProcessor.EHL_IGNORE_FLATTEN ? 1 : ehl.flatten, true);	
		writeBoolean(ehlExtensions.hasExtension(ehl.id));
		// The array is the last argument, so neither it nor its last element takes a comma.
		writeFloatArray(ehlExtensions.getSegmentLengthArray(ehl.id));		
		out.println( ");" );
	}


	/**
	 * Writes the segment lengths, rounded to two decimals.
	 * @param values
	 */
	private void writeFloatArray(float[] values)
	{
		out.print("[ ");
		for(int j=0; j<values.length; j++){
			// For example, 1.236 becomes round(123.6) = 124, then 1.24.
			final float value = Math.round((values[j])*100)/100.0f;
			writeFloat(value, j < values.length-1);
		}
		out.print(" ]");
	}

	private void writeFloat(float value, boolean appendComma)
	{
		out.print(value);
		if(appendComma){
			out.print(", ");
		}
	}

	private void writeInt(int value)
	{
		out.print(value);
		out.print(", ");
	}
	
	private void writeBoolean(boolean value)
	{
		out.print(value);
		out.print(", ");		
	}

	private void writeString(String s)
	{
		writeString(s, true );
	}

	private void writeString(String s, boolean appendComma)
	{
		out.print("\"");
		for( int j=0; j<s.length(); j++ )
		{
			char ch = s.charAt(j);
			// Quotes and backslashes are escaped so the id stays a single string literal in the
			// script.
			if( ch == '"' || ch == '\\' )
				out.print("\\");
			out.print(ch);
		}
		out.print("\"");
		if( appendComma )
			out.print(", ");
	}
}
