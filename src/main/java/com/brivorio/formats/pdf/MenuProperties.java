/*
 * Builds the menu appearance panel: font, font size, three colors and the bullet character, with
 * the font and size choices drawn from the parallel label and value arrays declared here.
 */
package com.brivorio.formats.pdf;

import com.brivorio.formats.u3d.exporterlite.ViewerPropertySerializer;
import com.brivorio.i18n.Translator;

public class MenuProperties extends PropertyPanel
{
	/**
	 * Index 0 shows the translated "auto" label and stores "0"; every other size label is
	 * identical to the value it stores.
	 */
	static String[] sizeLabels = { Translator.get(MenuProperties.class,"auto"),"5","6","7","8","9","10","11","12","13","14","15","16","18","20","24"};
	static String[] sizeValues = { "0","5","6","7","8","9","10","11","12","13","14","15","16","18","20","24"};
	/**
	 * Each label maps to the value at the same index, e.g. "Times Bold" saves "font.TimesB".
	 */
	static String[] fontLabels = { "Helvetica","Helvetica Bold","Helvetica Italics","Helvetica Bold Italics","Times","Times Bold","Times Italics","Times Bold Italics","Courier","Courier Bold","Courier Italics","Courier Bold Italics"};
	static String[] fontValues = { "font.Helv","font.HelvB","font.HelvI","font.HelvBI","font.Times","font.TimesB","font.TimesI","font.TimesBI","font.Cour","font.CourB","font.CourI","font.CourBI"};

	public MenuProperties(ViewerPropertySerializer props)
	{
		properties = props;
		new ComboProperty(this, Translator.get(getClass(),"font"),"MENU_FONT",fontLabels,fontValues);
		new ComboProperty(this, Translator.get(getClass(),"size"),"MENU_FONT_SIZE",sizeLabels,sizeValues,false,true);
		new ColorProperty(this, Translator.get(getClass(),"enabledColor"),"MENU_ITEM_COLOR");
		new ColorProperty(this, Translator.get(getClass(),"disabledColor"),"MENU_ITEM_COLOR_DISABLED");
		new ColorProperty(this, Translator.get(getClass(),"bulletColor"),"BULLET_COLOR");
		new TextProperty(this, Translator.get(getClass(),"bulletCode"),"BULLET_CHARACTER",false);
	}
}
