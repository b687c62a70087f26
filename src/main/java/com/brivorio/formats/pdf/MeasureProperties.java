/*
 * Builds a panel with a single choice editor for the measuring tool's unit.
 */
package com.brivorio.formats.pdf;

import com.brivorio.formats.u3d.exporterlite.ViewerPropertySerializer;
import com.brivorio.i18n.Translator;

public class MeasureProperties extends PropertyPanel
{
	/**
	 * Static and package-visible, and Content3DProperties reuses them; built in a static context,
	 * so the class literal replaces getClass(). Entries pair by index, and each factor is
	 * millimetres per unit, e.g. inch is 25.4.
	 */
	static String[] unitNames = { Translator.get(MeasureProperties.class,"millimeter"),Translator.get(MeasureProperties.class,"centimeter"),Translator.get(MeasureProperties.class,"inch"),Translator.get(MeasureProperties.class,"meter")};
	static String[] unitFactors = { "1","10","25.4","1000"};

	public MeasureProperties(ViewerPropertySerializer props)
	{
		properties = props;
		new ComboProperty(this, Translator.get(MeasureProperties.class,"unit"),"MEASURE_TOOL_UNIT",unitNames,unitFactors);
	}
}
