/*
 * Holds the settings for wavelet-based lossy compression of one image: target bits per pixel,
 * quality, colour and ROI weighting, noise reduction, sharpening, channel count and bit-allocation
 * parameters. It also owns two lazily created children, the ROI list and a lossless model for the
 * alpha channel. A model is built either directly under a parent or from XML through the factory
 * from getFactory. That factory's constructor reads the attributes and registers child factories,
 * so nested elements arrive through newChild. serialize writes the same attributes back via
 * getAttributes and then the children, and setDirty passes change notices up to the parent.
 */
package com.brivorio.master.model;

import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;

public class WaveletCompressionModel
  implements XMLParent, XMLSerializable
{

  // Attributes

  static float defaultBPP = 0.5f;
  /**
   * Starts at defaultBPP, and hasPredictedBPP treats any other value as predicted, so the two are
   * compared as exact floats.
   */
  private float bpp         = defaultBPP;
  /**
   * NaN means unset, and getAttributes then gives null for quality instead of a number.
   */
  private float quality     = Float.NaN;
  private float compression = 0;
  private float colorCompression = 0.2f;
  private float roiQuality = 2;
  private boolean excludeROI = false;
  private boolean noiseReduction = false;
  private boolean sharpen        = false;
  private int priority = 0;
  private String nChannels = "1.5";
  /**
   * The XML constructor sets this to null when the attribute is absent, and a null version also
   * makes getAttributes drop both bit-alloc powers.
   */
  private String bitAllocVersion = "3";
  /**
   * NaN means unset for each power, so its attribute value becomes null on output.
   */
  private float bitAllocPower0 = Float.NaN;
  private float bitAllocPower1 = Float.NaN;

  // Children

  protected ROIsModel roisModel;
  private LosslessCompressionModel alphaLosslessCompressionModel;

  // Links

  XMLSerializable parent;

  // Public Methods

  public WaveletCompressionModel(Object parent) {
    // The cast requires an XMLSerializable parent, since setDirty forwards to it; hasPredictedBPP
    // further requires that parent to be a WebModel.
    this.parent = (XMLSerializable) parent;
  }

  public boolean hasPredictedBPP() {
    WebModel webModel = (WebModel) parent;
    // With defaultBPP at 0.5, a bpp of 0.5 returns false and a bpp of 0.37 returns true, as long
    // as the web model is not already compressed.
    return !webModel.isCompressed() && bpp!=defaultBPP;
  }

  public ROIsModel getROIsModel() {
    // Created on first request, so a model read from XML without an ROI child still gets an empty
    // one here.
    if(roisModel==null)
      roisModel = new ROIsModel(this);
    return roisModel;
  }

  public LosslessCompressionModel getAlphaLosslessCompressionModel() {
    // Created on first request with the "Alpha Channel" label and this model as parent.
    if(alphaLosslessCompressionModel==null)
      alphaLosslessCompressionModel = new LosslessCompressionModel(this, "Alpha Channel");
    return alphaLosslessCompressionModel;
  }

  public void setAlphaLosslessCompressionModel(LosslessCompressionModel m) {
    alphaLosslessCompressionModel = m;
  }

  public float getBPP()                 { return bpp;                  }
  public void  setBPP(float bpp)        { this.bpp = bpp;              }
  public float getQuality()             { return quality;              }
  public void  setQuality(float q)      { this.quality = q;            }
  public float getCompression()         { return compression;          }
  public void  setCompression(float c)  { this.compression = c;        }
  public float getColorCompression()    { return colorCompression;     }
  public void  setColorCompression(float c) { this.colorCompression = c; }
  public float getROIQuality()          { return roiQuality;           }
  public void  setROIQuality(float q)   { this.roiQuality = q;         }
  public boolean getNoiseReduction()              { return noiseReduction;                   }
  public void    setNoiseReduction(boolean value) { this.noiseReduction = value;            }
  public boolean getExcludeROI()                  { return excludeROI;                       }
  public void    setExcludeROI(boolean value)     { this.excludeROI = value;                 }
  public boolean getSharpen()                     { return sharpen;                          }
  public void    setSharpen(boolean value)        { this.sharpen = value;                    }
  public void    setPriority(int p)               { priority = p;                            }
  public int     getPriority()                    { return priority;                         }

  // Dirty

  public void setDirty() {
    parent.setDirty();
  }

  // Channel and Bit Allocation Methods

  public String getNChannels() { return nChannels; }
  public void   setNChannels(String nCh) { nChannels = nCh; }
  public String getBitAllocVersion() { return bitAllocVersion; }
  public void   setBitAllocVersion(String version) { bitAllocVersion = version; }
  public float  getBitAllocPower0() { return bitAllocPower0; }
  public void   setBitAllocPower0(float power) { bitAllocPower0 = power; }
  public float  getBitAllocPower1() { return bitAllocPower1; }
  public void   setBitAllocPower1(float power) { bitAllocPower1 = power; }

  // Implements XMLSerializable

  public void serialize(XMLOutputStream xstream)
    throws IOException
  {
    xstream.openElement("wavelet", getAttributes());
    // The alpha model is written only if it exists and differs from its defaults, so calling the
    // getter alone adds nothing to the output.
    if(alphaLosslessCompressionModel!=null && !alphaLosslessCompressionModel.hasDefaultValues())
      xstream.serialize(alphaLosslessCompressionModel);
    xstream.serialize(roisModel);
    xstream.closeElement();
  }

  public Object[] getAttributes() {
    // Name and value pairs sit in one flat array, and optional entries get a null value: quality
    // when NaN, each boolean when false, exclude-ROI unless noise reduction is also on, and each
    // power when NaN or when no version is set.
    return new Object[] {
      "bpp",                   new Float(bpp),
      "quality",               Float.isNaN(quality) ? null : new Float(quality),
      "compression",           new Float(compression),
      "color-compression",     new Float(colorCompression),
      "roi-quality",           new Float(roiQuality),
      "noise-reduction",       noiseReduction ? new Boolean(noiseReduction) : null,
      "exclude-ROI-from-noise-reduction", noiseReduction && excludeROI ? new Boolean(excludeROI) : null,
      "sharpen",               sharpen ? new Boolean(sharpen) : null,
      "priority",              new Integer(priority),
      "channels",              nChannels,
      "bit-alloc-version",     bitAllocVersion,
      "bit-alloc-power0",      bitAllocVersion!=null && !Float.isNaN(bitAllocPower0) ? new Float(bitAllocPower0) : null,
      "bit-alloc-power1",      bitAllocVersion!=null && !Float.isNaN(bitAllocPower1) ? new Float(bitAllocPower1) : null,
    };
  }

  // Implements XMLParent

  public void newChild(Object obj) {
      // Each known child type goes through Validation.assignOnce with the current field value, and
      // its return value is stored; any other object goes to Validation.unexpectedChild.
      if(obj instanceof ROIsModel)
	roisModel = (ROIsModel) Validation.assignOnce("rois", roisModel, obj);
      else if(obj instanceof LosslessCompressionModel)
	alphaLosslessCompressionModel = (LosslessCompressionModel) Validation.assignOnce("lossless", alphaLosslessCompressionModel, obj);
      else
        Validation.unexpectedChild("wavelet", obj);
  }

  // Public Static Methods

  public static XMLFactory getFactory() {
    // The Class object is looked up once and cached in waveletCompressionModelClass for later
    // calls.
    return new DefaultXMLFactory("wavelet", waveletCompressionModelClass==null ? waveletCompressionModelClass=lookupClass("com.brivorio.master.model.WaveletCompressionModel") : waveletCompressionModelClass);
  }

  // Class Lookup

  static Class waveletCompressionModelClass;

  static Class lookupClass(String name) {
    try {
        return Class.forName(name);
    }
    catch(ClassNotFoundException cnfe) {
        // Turns the checked lookup failure into an unchecked error and keeps the original
        // exception as its cause.
        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
    }
  }

  public WaveletCompressionModel(XMLInputStream xstream, XMLAttributes xatt, Object obj) {
    parent = (XMLSerializable) obj;
    // Each attribute falls back to the field's current value when missing, so an element with no
    // bpp leaves bpp at defaultBPP.
    bpp               = xatt.get("bpp",               bpp);
    quality           = xatt.get("quality",           quality);
    compression       = xatt.get("compression",       compression);
    colorCompression  = xatt.get("color-compression", colorCompression);
    noiseReduction    = xatt.get("noise-reduction",   noiseReduction);
    excludeROI        = xatt.get("exclude-ROI-from-noise-reduction", excludeROI);
    sharpen           = xatt.get("sharpen",           sharpen);
    roiQuality        = xatt.get("roi-quality",       roiQuality);
    priority          = xatt.get("priority",          priority);
    nChannels         = xatt.get("channels",          nChannels);
    // Unlike the other attributes, a missing version gives null rather than the field's initial
    // value.
    bitAllocVersion   = xatt.get("bit-alloc-version", (String) null);
    bitAllocPower0    = xatt.get("bit-alloc-power0",  bitAllocPower0);
    bitAllocPower1    = xatt.get("bit-alloc-power1",  bitAllocPower1);
    // Registers the child-element factories with this model as their parent.
    xstream.register(this, LosslessCompressionModel.getFactory());
    xstream.register(this, ROIsModel.getFactory());
  }

}
