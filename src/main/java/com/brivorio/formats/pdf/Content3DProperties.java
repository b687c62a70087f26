/*
 * Builds the 3D-content settings panel: a background color, three orientation angles and a
 * measuring unit, each editor bound to one key of the shared property serializer.
 */
package com.brivorio.formats.pdf;

import com.brivorio.formats.u3d.exporterlite.ViewerPropertySerializer;
import com.brivorio.i18n.Translator;

public class Content3DProperties extends PropertyPanel
{
	public Content3DProperties(ViewerPropertySerializer props)
	{
		// Assigned before any editor is built, because editors such as FloatProperty read their
		// starting value from owner.properties in their constructors.
		properties = props;
		new ColorProperty(this, Translator.get(getClass(),"background"),"BGCOLOR_3D");
		new FloatProperty(this, Translator.get(getClass(),"theta"),"ORI_THETA", true);
		new FloatProperty(this, Translator.get(getClass(),"phi"),"ORI_PHI",true);
		new FloatProperty(this, Translator.get(getClass(),"psi"),"ORI_PSI",true);
		// Uses MeasureProperties' unit arrays and the same MEASURE_TOOL_UNIT key, so both panels
		// offer the same list for the same value.
		new ComboProperty(this, Translator.get(getClass(),"unit"),"MEASURE_TOOL_UNIT",MeasureProperties.unitNames,MeasureProperties.unitFactors);
	}
}
