/*
 * Builds the hotspot settings panel: scale, color, transparency, popup behaviour and zoom
 * rescaling, with the three choice editors backed by the label and value arrays declared here.
 */
package com.brivorio.formats.pdf;

import com.brivorio.formats.u3d.exporterlite.ViewerPropertySerializer;
import com.brivorio.i18n.Translator;

public class HotspotProperties extends PropertyPanel
{
	/**
	 * Labels and values are parallel arrays: the label at index i stores the value at index i, so
	 * the first (transparent) entry saves "0.0" and the last (opaque) saves "1.0".
	 */
	private String[] transparencyLabels = { Translator.get(getClass(),"transparent"),"0.1","0.2","0.3","0.4","0.5","0.6","0.7","0.8","0.9", Translator.get(getClass(),"opaque")};
	private String[] transparencyValues = { "0.0","0.1","0.2","0.3","0.4","0.5","0.6","0.7","0.8","0.9","1.0"};
	private String[] yesNoLabels = { Translator.get(null,"yes"), Translator.get(null,"no")};
	private String[] yesNoValues = { "true","false"};
	/**
	 * Zoom choices map to falling values: the first label stores "1.0", the middle "0.5" and the
	 * last "0.0".
	 */
	private String[] zoomLabels = { Translator.get(getClass(),"neverZoom"),Translator.get(getClass(),"zoom50"), Translator.get(getClass(),"zoom")};
	private String[] zoomValues = { "1.0","0.5","0.0"};

	public HotspotProperties(ViewerPropertySerializer props)
	{
		properties = props;
		new FloatProperty(this, Translator.get(getClass(),"scale"),"HOTSPOT_SCALE", true);
		new ColorProperty(this, Translator.get(getClass(),"color"),"HOTSPOT_COLOR");
		new ComboProperty(this, Translator.get(getClass(),"transparency"),"HOTSPOT_TRANSPARENCY",transparencyLabels,transparencyValues,true,true);
		new ComboProperty(this, Translator.get(getClass(),"mouse"),"HOTSPOT_KEEP_POPUP",yesNoLabels,yesNoValues,false,true);
		new ComboProperty(this, Translator.get(getClass(),"zoom"),"HOTSPOT_RESCALING_POWER",zoomLabels,zoomValues);
	}
}
