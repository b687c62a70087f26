/*
 * Property panel for popup appearance. Each editor constructed here gets this panel, a translated
 * label and a POPUP_ key, covering font, size, text colour, background colour, border colour,
 * border width and alignment. The font and size choices come from MenuProperties.
 */
package com.brivorio.formats.pdf;

import com.brivorio.formats.u3d.exporterlite.ViewerPropertySerializer;
import com.brivorio.i18n.Translator;

public class PopupProperties extends PropertyPanel
{
	/**
	 * These strings serve as both labels and values, so a chosen width is stored as the same digit
	 * string.
	 */
	private static String[] borderWidths = new String [] {"0", "1", "2", "3", "4", "5"};	

	/**
	 * Labels are matched to alignValues by index, so the order must stay the same in both arrays.
	 */
	private static String[] alignOptions = new String[] {
    Translator.get(PopupProperties.class, "center"),
		Translator.get(PopupProperties.class, "left"),
		Translator.get(PopupProperties.class, "right")
  };
	
	/**
	 * Values are quoted strings, unlike the translated labels the user sees.
	 */
	private static String[] alignValues = new String[] {"'center'", "'left'", "'right'"};

	public PopupProperties(ViewerPropertySerializer popup)
  {
		super.properties = popup;
   
		new ComboProperty(this, Translator.get(getClass(), "font"),
		  "POPUP_FONT", MenuProperties.fontLabels, MenuProperties.fontValues);
		new ComboProperty(this, Translator.get(getClass(), "size"),
		  "POPUP_FONT_SIZE", MenuProperties.sizeLabels, MenuProperties.sizeValues, 
		    false, true);

		new ColorProperty(this, Translator.get(getClass(), "color"),        "POPUP_TEXT_COLOR");	// text color
		new ColorProperty(this, Translator.get(getClass(), "bgcolor"),      "POPUP_BGCOLOR");	// bg color
		new ColorProperty(this, Translator.get(getClass(), "borderColor"),  "POPUP_BORDER_COLOR");	// border color
		new ComboProperty(this, Translator.get(getClass(), "borderWidth"),  "POPUP_BORDER_WIDTH",
		  borderWidths, borderWidths, false, true);
		new ComboProperty(this, Translator.get(getClass(), "align"),        "POPUP_ALIGNMENT",
			alignOptions, alignValues, false, true);

	
	}

}
