/*
 * Holds a fixed table of default viewer settings and optional comments, lets callers override
 * entries, and writes the merged set as sorted name=value lines. Defaults and comments live in two
 * static tables filled once at class load and shared by every instance, while overrides belong to
 * each instance. getProperty checks overrides before defaults, and putProperty writes only
 * overrides, so no method here changes the defaults. serialize collects each default that has no
 * override, then each override, leaves out names found in an optional text, and sorts the
 * formatted lines as whole strings before printing.
 */
package com.brivorio.formats.u3d.exporterlite;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class ViewerPropertySerializer extends Properties
{
  /**
   * Filled only by the static block below; no method here writes to either table afterward.
   */
  static Properties defaultProperties = new Properties();
  /**
   * Keyed by the same name as the property it explains; each value already begins with // and is
   * appended after the property's value on the same output line.
   */
  static Properties defaultComments = new Properties();

  static
  {
  // Values are the literal text emitted after the equals sign, so any quotes, brackets or
  // expressions inside a string reach the output unchanged; formatEntry adds no quoting.
  defaultProperties.setProperty("MENU_FONT","font.HelvB");
  defaultComments.setProperty("MENU_FONT","// font.Times, font.Helv, font.Cour with B(bold) and/or I(italics) suffices");
  defaultProperties.setProperty("MENU_FONT_SIZE","12");
  defaultComments.setProperty("MENU_FONT_SIZE","// Font size in points");
  // The color is written as text in array form, with fractions such as 20/255 left unevaluated.
  defaultProperties.setProperty("MENU_ITEM_COLOR",
                      "[\"RGB\", 0, 20/255, 180/255 ]");
  defaultProperties.setProperty("MENU_ITEM_COLOR_DISABLED",
                      "[\"RGB\", 220/255, 220/255, 220/255 ]");
  defaultProperties.setProperty("MENU_ITEM_BGCOLOR","['T']");
  defaultProperties.setProperty("MENU_ITEM_HIGHLIGHT","highlight.n");
  defaultComments.setProperty("MENU_ITEM_HIGHLIGHT",
  "// highlight.n - None, highlight.i - Inverse color, highlight.o - Outline, highlight.p - Push");
  defaultProperties.setProperty("BGCOLOR_3D","color.white");
  defaultComments.setProperty("BGCOLOR_3D","// Background color of the 3D window");
  defaultProperties.setProperty("POPUP_BGCOLOR",
             "['RGB', 250/255, 240/255, 128/255 ]");
  defaultProperties.setProperty("POPUP_FONT","font.Helv");
  defaultProperties.setProperty("POPUP_FONT_SIZE","10");
  defaultComments.setProperty("POPUP_FONT_SIZE","// If set to 0, font size will be selected automatically to fit text into the box, but this works only for plain texts, not for the rich text content");
  defaultProperties.setProperty("POPUP_BORDER_WIDTH","1");
  defaultProperties.setProperty("POPUP_BORDER_COLOR","color.black");
  defaultProperties.setProperty("POPUP_TEXT_COLOR","color.black");
  defaultProperties.setProperty("POPUP_ALIGNMENT","'center'");
  defaultProperties.setProperty("MEASURE_TOOL_TEXT_COLOR","color.blue");
  defaultProperties.setProperty("MEASURE_TOOL_FONT","font.HelvB");
  defaultProperties.setProperty("MEASURE_TOOL_FONT_SIZE","10");
  defaultProperties.setProperty("MEASURE_TOOL_UNIT","1");
  // The doubled backslash stores a literal backslash-u escape sequence in the value text, not the
  // bullet character itself.
  defaultProperties.setProperty("BULLET_CHARACTER","'\\u2022'");
  defaultProperties.setProperty("BULLET_COLOR","[\"RGB\", 240/255, 200/255, 20/255 ]");
  defaultProperties.setProperty("TITLE_BGCOLOR","color.white");
  defaultProperties.setProperty("TITLE_COLOR","color.black");
  defaultProperties.setProperty("TITLE_FONT","font.HelvB");
  defaultProperties.setProperty("TITLE_FONT_SIZE","0");
  // Entries mix single and double quotes; each is emitted exactly as written here.
  defaultProperties.setProperty("TITLE_ALIGNMENT","\"center\"");

  defaultProperties.setProperty("RT_BOLD","'fontWeight = 700'");
  defaultProperties.setProperty("RT_INDENT","2");
  defaultProperties.setProperty("RT_BULLET","'\\u2022'");
  // The <indent> token appears once here and twice in RT_BULLET3, each time before the same
  // escape.
  defaultProperties.setProperty("RT_BULLET2","'<indent>\\u2022'");
  defaultProperties.setProperty("RT_BULLET3","'<indent><indent>\\u2022'");
  defaultProperties.setProperty("RT_TM","'\\u2122'");
  defaultProperties.setProperty("RT_COPYRIGHT","'\\u00a9'");
  defaultProperties.setProperty("RT_ITALIC","'fontStyle = \"italic\"'");
  defaultProperties.setProperty("RT_RED","'textColor = color.red'");
  defaultProperties.setProperty("RT_GREEN","'textColor = color.green'");
  defaultProperties.setProperty("RT_BLUE","'textColor = color.blue'");
  defaultProperties.setProperty("RT_CENTER","'alignment=\"center\"'");
  defaultProperties.setProperty("RT_LEFT","'alignment=\"left\"'");
  defaultProperties.setProperty("RT_RIGHT","'alignment=\"right\"'");
  defaultProperties.setProperty("RT_SUP","'superscript=true'");
  defaultProperties.setProperty("RT_SUB","'subscript=true'");
  defaultProperties.setProperty("RT_8","'textSize = 8'");
  defaultProperties.setProperty("RT_9","'textSize = 9'");
  defaultProperties.setProperty("RT_10","'textSize = 10'");
  defaultProperties.setProperty("RT_11","'textSize = 11'");
  defaultProperties.setProperty("RT_12","'textSize = 12'");
  defaultProperties.setProperty("RT_14","'textSize = 14'");
  defaultProperties.setProperty("RT_16","'textSize = 16'");
  // General settings
  defaultProperties.setProperty("ROTATION_RATE","5");
  defaultComments.setProperty("ROTATION_RATE","// Degrees per click.");
  defaultProperties.setProperty("MOVE_RATE","0.02");
  defaultComments.setProperty("MOVE_RATE","// Portion of the screen-width per click");
  defaultProperties.setProperty("MENU_UPPER_GAP","50");
  defaultComments.setProperty("MENU_UPPER_GAP","// Distance from the left upper corner of the 3D field to the first menu item");
  defaultProperties.setProperty("MENU_LEFT_GAP","0");
  defaultComments.setProperty("MENU_LEFT_GAP","// Distance from the left edge of the page to the menu item");
  defaultProperties.setProperty("MENU_INNER_GAP","0");
  defaultComments.setProperty("MENU_INNER_GAP","// Distance between menu items");
  defaultProperties.setProperty("MENU_ON_THE_LEFT","true");
  defaultComments.setProperty("MENU_ON_THE_LEFT","// Is menu on the left or right side of the page");
  defaultProperties.setProperty("MENU_ITEM_HEIGHT","18");
 // Toolbar

  defaultProperties.setProperty("TOOLBAR_ICON_SCALE","0.15");
  defaultProperties.setProperty("TOOLBAR_ICON_GAP","0");
  defaultProperties.setProperty("TOOLBAR_ICON_HEIGHT","241");
  // The bare name holds the text new Array(), and the bracketed names below add keyed entries.
  // Because serialize sorts whole lines and '=' sorts before '[', TOOLBAR_ICON_WIDTH=new Array()
  // is printed before every TOOLBAR_ICON_WIDTH['...'] line. The tooltip, alternate and action
  // groups follow the same pattern.
  defaultProperties.setProperty("TOOLBAR_ICON_WIDTH", "new Array()");
  defaultProperties.setProperty("TOOLBAR_ICON_WIDTH['ResetButton']", "245");
  defaultProperties.setProperty("TOOLBAR_ICON_WIDTH['MeasureButton']", "250");
  defaultProperties.setProperty("TOOLBAR_ICON_WIDTH['MoveButton']", "250");
  defaultProperties.setProperty("TOOLBAR_ICON_WIDTH['TurnButton']", "249");
  defaultProperties.setProperty("TOOLBAR_ICON_WIDTH['ZoomOutButton']", "113");
  defaultProperties.setProperty("TOOLBAR_ICON_WIDTH['ZoomInButton']", "132");
  // The same six names are the bracketed keys in the width, tooltip, alternate and action groups
  // and the suffixes of the IMAGE_ entries.
  defaultProperties.setProperty("TOOLBAR_BUTTON", "['ResetButton','MeasureButton','MoveButton','TurnButton','ZoomOutButton','ZoomInButton']");
  defaultComments.setProperty("TOOLBAR_BUTTON", "// Buttons names must not be changed");
  defaultProperties.setProperty("TOOLBAR_BUTTON_TOOLTIP", "new Array()");
  defaultProperties.setProperty("TOOLBAR_BUTTON_TOOLTIP['ResetButton']", "'Reset'");
  defaultProperties.setProperty("TOOLBAR_BUTTON_TOOLTIP['MeasureButton']", "'Measure'");
  defaultProperties.setProperty("TOOLBAR_BUTTON_TOOLTIP['MoveButton']", "'Move'");
  defaultProperties.setProperty("TOOLBAR_BUTTON_TOOLTIP['TurnButton']", "'Turn'");
  defaultProperties.setProperty("TOOLBAR_BUTTON_TOOLTIP['ZoomOutButton']", "'Zoom Out'");
  defaultProperties.setProperty("TOOLBAR_BUTTON_TOOLTIP['ZoomInButton']", "'Zoom In'");
  defaultProperties.setProperty("TOOLBAR_BUTTON_HAS_ALT", "new Array()");
  defaultProperties.setProperty("TOOLBAR_BUTTON_HAS_ALT['ResetButton']", "false");
  defaultProperties.setProperty("TOOLBAR_BUTTON_HAS_ALT['MeasureButton']", "true");
  defaultProperties.setProperty("TOOLBAR_BUTTON_HAS_ALT['MoveButton']", "true");
  defaultProperties.setProperty("TOOLBAR_BUTTON_HAS_ALT['TurnButton']", "true");
  defaultProperties.setProperty("TOOLBAR_BUTTON_HAS_ALT['ZoomOutButton']", "false");
  defaultProperties.setProperty("TOOLBAR_BUTTON_HAS_ALT['ZoomInButton']", "false");
  defaultProperties.setProperty("TOOLBAR_BUTTON_ACTION", "new Array()");
  // %1 stays in the action text as a placeholder; nothing in this class substitutes it.
  defaultProperties.setProperty("TOOLBAR_BUTTON_ACTION['ResetButton']", "\"this.doc.getAnnots3D(%1)[ 0 ].context3D.resetUnconditionally()\"");
  // An empty quoted string, so the line ends in two quote characters and not in nothing.
  defaultProperties.setProperty("TOOLBAR_BUTTON_ACTION['MeasureButton']", "\"\"");
  defaultProperties.setProperty("TOOLBAR_BUTTON_ACTION['MoveButton']", "\"this.doc.getAnnots3D(%1)[ 0 ].context3D.setCurrentTool('Pan')\"");
  defaultProperties.setProperty("TOOLBAR_BUTTON_ACTION['TurnButton']", "\"this.doc.getAnnots3D(%1)[ 0 ].context3D.setCurrentTool('Rotate')\"");
  defaultProperties.setProperty("TOOLBAR_BUTTON_ACTION['ZoomOutButton']", "\"this.doc.getAnnots3D(%1)[ 0 ].context3D.zoomOut()\"");
  defaultProperties.setProperty("TOOLBAR_BUTTON_ACTION['ZoomInButton']", "\"this.doc.getAnnots3D(%1)[ 0 ].context3D.zoomIn()\"");

  defaultProperties.setProperty("TOOLBAR_ALIGNMENT","'center'");
  defaultComments.setProperty("TOOLBAR_ALIGNMENT","// Valid values are 'center', 'left' or 'right'");

  // The Turn and Move groups hold the same four bracketed lists of fractions between 0 and 1.
  defaultProperties.setProperty("TOOLBAR_MINIBUTTON_TurnUp", "[ 0.333, 0, 0.667, 0.333 ]");
  defaultProperties.setProperty("TOOLBAR_MINIBUTTON_TurnRight", "[ 0.667, 0.333, 1, 0.667]");
  defaultProperties.setProperty("TOOLBAR_MINIBUTTON_TurnDown", "[ 0.333, 0.667, 0.667, 1]");
  defaultProperties.setProperty("TOOLBAR_MINIBUTTON_TurnLeft", "[ 0, 0.333, 0.333, 0.667]");
  defaultProperties.setProperty("TOOLBAR_MINIBUTTON_MoveUp", "[ 0.333, 0, 0.667, 0.333 ]");
  defaultProperties.setProperty("TOOLBAR_MINIBUTTON_MoveRight", "[ 0.667, 0.333, 1, 0.667]");
  defaultProperties.setProperty("TOOLBAR_MINIBUTTON_MoveDown", "[ 0.333, 0.667, 0.667, 1]");
  defaultProperties.setProperty("TOOLBAR_MINIBUTTON_MoveLeft", "[ 0, 0.333, 0.333, 0.667]");

  // Popups
  defaultProperties.setProperty("POPUP_WIDTH","120");
  defaultProperties.setProperty("POPUP_HEIGHT","50");
  defaultProperties.setProperty("POPUP_COUNT","24");
  // Title
  defaultProperties.setProperty("TITLE_HEIGHT","40");
  defaultProperties.setProperty("TITLE_GAP","10");
  defaultProperties.setProperty("TITLE_CONTROL_CLASS","'AppControlProductTitle'");
  // Images
  defaultProperties.setProperty("IMAGE_PATH","\"\"");
  defaultProperties.setProperty("IMAGE_ZoomInButton","\"ZoomIn.png\"");
  defaultProperties.setProperty("IMAGE_ZoomOutButton","\"ZoomOut.png\"");
  defaultProperties.setProperty("IMAGE_MoveButtonOn","\"MoveOn.png\"");
  defaultProperties.setProperty("IMAGE_MoveButtonOff","\"MoveOff.png\"");
  defaultProperties.setProperty("IMAGE_TurnButtonOn","\"TurnOn.png\"");
  defaultProperties.setProperty("IMAGE_TurnButtonOff","\"TurnOff.png\"");
  defaultProperties.setProperty("IMAGE_MeasureButtonOn","\"MeasureOn.png\"");
  defaultProperties.setProperty("IMAGE_MeasureButtonOff","\"MeasureOff.png\"");
  defaultProperties.setProperty("IMAGE_ResetButton","\"Reset.png\"");
  // Main panels
  defaultProperties.setProperty("HAS_TOOLBAR","true");
  defaultProperties.setProperty("HAS_ENHANCED_TOOLBAR","true");
  defaultProperties.setProperty("HAS_MENU","true");
  defaultProperties.setProperty("HAS_TITLE","true");
  defaultProperties.setProperty("HAS_POPUPS","true");
  defaultProperties.setProperty("HAS_DYNAMIC_CONTENT","true");
  // Dynamic content
  defaultProperties.setProperty("DYNAMIC_CONTENT_CLASSES","[ 'AppControlSection.Elevator', 'AppControlSection.Features', 'AppControlSection.Services', 'AppControlSection.Pricing', 'AppControlSection.HowToBuy', 'AppControlSection.Advantages' ]");
  defaultComments.setProperty("DYNAMIC_CONTENT_CLASSES","// This property is export-time only.");
  defaultProperties.setProperty("DYNAMIC_CONTENT_DEFAULT_ALIGNMENT","'left'");
  defaultProperties.setProperty("DYNAMIC_CONTENT_DEFAULT_TEXT_COLOR","color.black");
  defaultProperties.setProperty("DYNAMIC_CONTENT_DEFAULT_FONT_SIZE","9");
  defaultProperties.setProperty("DYNAMIC_CONTENT_DEFAULT_FONT","['Arial', 'sans-serif']");
  defaultProperties.setProperty("DYNAMIC_CONTENT_LINE_NUMBER","20");
  defaultProperties.setProperty("HOTSPOT_KEEP_POPUP","false");
  defaultComments.setProperty("HOTSPOT_KEEP_POPUP","// Keep hotspot's popup on the page after the mouse cursor moved off the hotspot");
  defaultProperties.setProperty("HOTSPOT_SCALE","0.25");
  defaultComments.setProperty("HOTSPOT_SCALE","// Use this scale to change the initial hotspot size, generated according to the HOTSPOT_VISIBLE_RADIUS property");
  defaultProperties.setProperty("HOTSPOT_RESCALING_POWER","0.5");
  defaultComments.setProperty("HOTSPOT_RESCALING_POWER","// 0.0 - hotspots are not rescaled, 0.5 - hotspots will become smaller and larger accordingly to the zoom level but not in the same degree as the entire model does, 1.0 means hotspots will never change their visual size");
  defaultProperties.setProperty("HOTSPOT_VISIBLE_RADIUS","2.0");
  defaultComments.setProperty("HOTSPOT_VISIBLE_RADIUS","// Percent of the initial view's width. Can't be changed at runtime, use HOTSPOT_SCALE instead.");
  defaultProperties.setProperty("HOTSPOT_TEXTURE","\"HotspotTexture.png\"");
  defaultComments.setProperty("HOTSPOT_TEXTURE","// Can't be changed at runtime");
  defaultProperties.setProperty("HOTSPOT_COLOR","['RGB', 247/255, 199/255, 67/255 ]");
  defaultComments.setProperty("HOTSPOT_COLOR","// Use 'null' not to change color of HOTSPOT_TEXTURE. Can't be changed at runtime");
  defaultProperties.setProperty("HOTSPOT_TRANSPARENCY","0.75");
  defaultComments.setProperty("HOTSPOT_TRANSPARENCY","// 0.0 - entirely transparent, 1.0 - entirely opaque, null - use alpha channel of HOTSPOT_TEXTURE");
  defaultProperties.setProperty("SMOOTH_FADING","true");
  defaultComments.setProperty("SMOOTH_FADING","// Set this property to \'false\' to improve performance of a heavily-textured models");
  defaultProperties.setProperty("SMOOTH_FADING_MATERIALS_LIMIT","8");
  defaultComments.setProperty("SMOOTH_FADING_MATERIALS_LIMIT","// Don\'t apply smooth fading to objects having more than SMOOTH_FADING_MATERIALS_LIMIT materials to avoid performance degradation");
  defaultProperties.setProperty("MENU_CONTROL_CLASS","['AppControl','AppControlColor']");
  defaultComments.setProperty("MENU_CONTROL_CLASS","// This property is export-time only.");
  defaultProperties.setProperty("MENU_CONTROL_IGNORE_SUBGROUPS","['AppControlColor']");
  defaultComments.setProperty("MENU_CONTROL_IGNORE_SUBGROUPS","// This property is export-time only.");
  // Messages
  defaultProperties.setProperty("MSG_MEASURE_IN_INCHES","'Measure in Inches'");
  defaultProperties.setProperty("MSG_MEASURE_IN_CENTIMETERS","'Measure in Centimeters'");
  defaultProperties.setProperty("MSG_CLICK_AND_DRAG_TO_MEASURE","'Click and Drag to Measure'");
  defaultProperties.setProperty("MSG_INCHES","'Inches'");
  defaultProperties.setProperty("MSG_CENTIMETERS","'Centimeters'");
  defaultProperties.setProperty("MSG_HOTSPOTS","'Hotspots'");
  defaultProperties.setProperty("MSG_RESET","'Reset'");
  // Alert messages
  defaultProperties.setProperty("MSG_ALERT_MESSAGE_1","'This document requires Adobe Reader 7.0 or later. Please upgrade to the latest version.'");
  defaultProperties.setProperty("MSG_ALERT_MESSAGE_2","'To interact with this 3D PDF, visit www.adobe.com and upgrade to Adobe Reader 7 for FREE!'");
  // Compression
  defaultProperties.setProperty("COMPRESSION_JPEG_SUBSAMPLING","411");
  defaultComments.setProperty("COMPRESSION_JPEG_SUBSAMPLING","// This property is export-time only");
  defaultProperties.setProperty("COMPRESSION_USE_PRESET_SCALE","true");
  defaultComments.setProperty("COMPRESSION_USE_PRESET_SCALE","// This property is export-time only");
  defaultProperties.setProperty("COMPRESSION_TEXTURE_SIZE_LIMIT_MPELS","6");
  defaultComments.setProperty("COMPRESSION_TEXTURE_SIZE_LIMIT_MPELS","// This property is export-time only. Using values larger than 6 can cause performance issues on some 32M graphic accelerators.");
  // EHL
  defaultProperties.setProperty("EHL_SEGMENTS_RATIO","1.0");
  defaultComments.setProperty("EHL_SEGMENTS_RATIO","// This property is export-time only. Decrease the number of EHL segments by this factor to improve performance and EHL appearance.");
  defaultProperties.setProperty("EHL_IGNORE_FLATTEN","false");
  defaultComments.setProperty("EHL_IGNORE_FLATTEN","// Export-time property. Ignore flatten parameter of EHL to improve EHL appearance by the cost of slight discrepancy between PDF model and Master Model.");

  // Orientation
  defaultProperties.setProperty("ORI_THETA", "0");
  defaultProperties.setProperty("ORI_PHI", "0");
  defaultProperties.setProperty("ORI_PSI", "0");
  }

  /**
   * Never null after construction, because a null argument becomes an empty table. A caller's
   * table is stored as given, so changes made later through the caller's reference or through
   * putProperty are visible on both sides.
   */
  private Properties overrides;
  public ViewerPropertySerializer( Properties overrides )
  {
    this.overrides = overrides == null ? new Properties() : overrides;
  }

  /**
   * Set by each serialize call; printing uses the parameter, so this field only keeps the last
   * stream passed.
   */
  private PrintStream output;
  public void serialize( PrintStream output )
  {
    // Null disables the name filter, so every default that has no override and every override is
    // written.
    serialize( output, null );
  }

  /**
   * oldTextProperties is searched with indexOf as plain text and is not parsed into names, so a
   * name is left out if it occurs anywhere in it. For example, a text containing RT_BULLET2 also
   * suppresses RT_BULLET, because RT_BULLET is a substring of RT_BULLET2.
   */
  public void serialize( PrintStream output, String oldTextProperties )
  {
    Vector pairs = new Vector();
    this.output = output;
    // Defaults are taken first, but only those without an override, so each name yields at most
    // one line, and for an overridden name that line comes from the override.
    for( Enumeration e = defaultProperties.propertyNames(); e.hasMoreElements(); )
    {
      String name = (String)e.nextElement();
      // Any non-null override, even an empty string, hides the default, because only a null lookup
      // lets the default through.
      if( overrides.getProperty( name ) == null )
      {
        String value = defaultProperties.getProperty( name );
        if( oldTextProperties != null && oldTextProperties.indexOf( name ) != -1 )
          continue;
        pairs.add( formatEntry( name, value ) );
      }
    }
    // propertyNames also yields keys from the overrides table's own defaults, if it was built with
    // any.
    for( Enumeration e = overrides.propertyNames(); e.hasMoreElements(); )
    {
      String name = (String)e.nextElement();
      String value = overrides.getProperty( name );
      if( oldTextProperties != null && oldTextProperties.indexOf( name ) != -1 )
        continue;
      pairs.add( formatEntry( name, value ) );
    }
    // Both tables enumerate in hash order, so the sort is what makes the output order repeatable.
    Object[] pairS = pairs.toArray();
    // Whole lines are compared by character code, so a name is followed by '=' in the comparison.
    // For example, MENU_FONT=... sorts before MENU_FONT_SIZE=... because '=' is lower than '_'.
    Arrays.sort( pairS,new Comparator()
    {
      public int compare( Object a, Object b )
      {
      return ((String)a).compareTo( (String)b );
      }
    }
    );
    for( int j = 0; j < pairS.length; j++ )
    {
      // Each line is name=value, optionally followed by a space and the comment, ending with the
      // stream's line separator.
      output.println( pairS[ j ] );
    }
  }

 /**
  * Returns the override if present, otherwise the default, or null when neither table has the key.
  * Entries stored in this object's own inherited Properties table are not consulted.
  */
 public String getProperty( String key )
 {
   String value = overrides.getProperty( key );
   if( value == null ) value = defaultProperties.getProperty( key );
   return value;
 }

 /**
  * The value goes into the overrides table, which may be the caller's own object, and a later
  * serialize emits it in place of the default.
  */
 public void putProperty( String key , String value )
 {
   overrides.setProperty( key, value );
 }

  /**
   * Comments are looked up by name in the static table only, so an override keeps the default's
   * comment. For example, an override of MENU_FONT_SIZE with 14 prints MENU_FONT_SIZE=14 followed
   * by the font-size comment; names without a comment entry get none.
   */
  private String formatEntry( String name, String value )
  {
    String s =  name + "=" + value;
    String comment = (String)defaultComments.get( name );
    if( comment != null )
    {
      s += " " + comment;
    }
    return s;
  }
}
