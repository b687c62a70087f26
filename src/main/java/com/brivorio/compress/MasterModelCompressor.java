/*
 * Turns a MasterModel and the image bytes in its MasterDataSource into one serialized byte array,
 * re-encoding each texture on the way. compress first builds composite textures (high definition)
 * or converts existing composites, may auto-rescale, and then walks every image in the
 * ImagesModel. For each image it decodes the bytes, picks a scale and a codec (JPEG, JWL, JWL2,
 * wavelet, lossless or an automatic choice), and passes the resulting blocks to a SerializeRuntime
 * through substitute; the serializer then writes the whole model. The per-image state (webModel,
 * imageModel, image, rgbPixels, width, height, imageBytes) lives in fields shared by compress and
 * the codec methods, so a codec method works only after compress has loaded those fields for the
 * current image. When an originalModel is given, automatic choices are written back to it and
 * hasBeenChanged reports that.
 */
package com.brivorio.compress;

import com.brivorio.compress.image.AutoRescaler;
import com.brivorio.compress.image.BlockDecoder;
import com.brivorio.compress.image.BitsPerPixelEstimator;
import com.brivorio.compress.image.CodecConstants;
import com.brivorio.compress.image.ColorReducer;
import com.brivorio.compress.image.CompositeImageBuilder;
import com.brivorio.compress.image.CompositeImageModelConverter;
import com.brivorio.compress.image.CompositeTextureBuilder;
import com.brivorio.compress.image.ImageEncoder;
import com.brivorio.compress.image.ImageEntry;
import com.brivorio.compress.image.ImageReducer;
import com.brivorio.compress.image.JwlEncoder;
import com.brivorio.compress.image.PaletteCounter;
import com.brivorio.compress.image.QualityRescaler;
import com.brivorio.compress.image.RoiManager;
import com.brivorio.compress.image.SsimQualityEstimator;
import com.brivorio.compress.image.WaveletImageEncoder;
import com.brivorio.compress.lossless.LosslessImageEncoder;
import com.brivorio.i18n.Translator;
import com.brivorio.image.JpegEncoder;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.ImagesModel;
import com.brivorio.master.model.JWL2CompressionModel;
import com.brivorio.master.model.LosslessCompressionModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MaterialsModel;
import com.brivorio.master.model.ROIsModel;
import com.brivorio.master.model.WaveletCompressionModel;
import com.brivorio.master.model.WebModel;
import com.brivorio.master.runtime.ScriptRuntime;
import com.brivorio.ui.ImageWaiter;
import com.brivorio.ui.progress.IntervalProgressListener;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Each compress call reuses this instance's per-image fields and serializer, and works on one
 * image at a time.
 */
public class MasterModelCompressor
{
  /**
   * Static switches shared by every instance. MULTI_COMPOSITE_IMAGES picks the composite builder
   * and turns on texture properties. USE_JWL governs high-definition re-compression and ALPHA_JWL
   * lets alpha images take part in it. USE_JWL2 selects the automatic and wavelet encoders.
   */
  public static boolean MULTI_COMPOSITE_IMAGES = true;
  public static boolean USE_JWL = true;
  public static boolean ALPHA_JWL = true;
  public static boolean USE_JWL2 = true;

  /**
   * Per-instance tuning. compress replaces HIGH_DEFINITION_MODEL_MEMORY_SIZE with the images
   * model's default HD texture size before it first uses the value.
   */
  public float PREVIEW_MODE_JPEG_QUALITY = 70f;
  public boolean QUALITY_DRIVEN_COMPRESSION = true;
  public float HIGH_DEFINITION_MODEL_MEMORY_SIZE = 24; //MB
  public float SINGLE_COMPOSITE_IMAGE_SIZE = 4; //MB
  public float SCALE_MULTIPLIER_FOR_VERY_HIGH_DEFINITION = 2.0f;
  public boolean USE_LOSSLESS_COMPRESSION = true;
  /**
   * 262144 = 512 × 512 pixels: choosePalette refuses anything larger. Images of at most
   * LOSSLESS_COMPRESSION_SIZE_LOW_LIMIT pixels are accepted without counting colours.
   */
  public int LOSSLESS_COMPRESSION_SIZE_LIMIT = 262144; //pixels
  public int LOSSLESS_COMPRESSION_SIZE_LOW_LIMIT = 256; //pixels

  private MasterModel model;
  /**
   * Optional model that receives the settings chosen by automatic compression; null disables that
   * write-back.
   */
  private MasterModel originalModel; //after auto-creation
  /**
   * Set to true once any settings have been written back to originalModel.
   */
  private boolean changed = false; //if auto-created
  private MasterDataSource dataSource;

  private boolean highDefinition;
  private boolean previewMode;

  /**
   * Per-image state, overwritten for each image in compress and read by the codec methods. image
   * holds the possibly rescaled picture, rgbPixels its ARGB pixels, and width and height its size.
   */
  private WebModel webModel;
  private ImagesModel imagesModel;
  private ImageModel imageModel;
  private Image image;
  private int[] pixels;
  private int[] rgbPixels;
  private int width, height;
  /**
   * Raw source bytes of the current image; losslessCompression compares the length of its output
   * against their length.
   */
  private byte[] imageBytes;

  /**
   * Created anew by each compress call. The QName, script and sequence getters forward to it, so
   * they need compress to have run first.
   */
  private SerializeRuntime serializer;
  private Hashtable cache;
  private ScriptRuntime customInitScript;
  private ScriptRuntime[] customScripts;

  /**
   * Sticky flag. Once set by cancel or by an interrupted progress listener, nothing shown here
   * resets it.
   */
  private boolean cancelled = false;
  /**
   * 31457280 bytes = 30 × 1024 × 1024, passed to AutoRescaler.perform as its memory limit.
   */
  private int rescaleMemoryLimit = 31457280;
  /**
   * Total steps = number of images + 1 for serialization; it stays -1 until compress counts the
   * images.
   */
  private int numberOfSteps = -1;
  private int currentStep;
  /**
   * When positive, caps the wavelet blocks kept at limit + 1; -1 keeps all of them.
   */
  private int waveletBandLimit = -1;
  /**
   * Set by compress when every image went through automatic compression and the model is large or
   * has many textures.
   */
  private boolean textureSuggested = false;

//----------------------------------------------------------------------------

  public MasterModelCompressor(MasterModel model, MasterDataSource dataSource)
  {
    // Defaults: no originalModel, so no write-back, and standard rather than high-definition mode.
    this(model, dataSource, null, false);
  }

//----------------------------------------------------------------------------

  public MasterModelCompressor(MasterModel model, MasterDataSource dataSource, boolean highDefinition)
  {
    this(model, dataSource, null, highDefinition);
  }

//----------------------------------------------------------------------------

  public MasterModelCompressor(MasterModel model, MasterDataSource dataSource, MasterModel originalModel, boolean highDefinition)
  {
    this.model = model;
    this.dataSource = dataSource;
    // Set on the caller's data source at construction, before compress reads any image bytes from
    // it.
    dataSource.setLoadData(true);
    this.originalModel = originalModel;
    this.highDefinition = highDefinition;
  }

//----------------------------------------------------------------------------

  public boolean hasBeenChanged()
  {
    return changed;
  }

//----------------------------------------------------------------------------

  public void setCustomScripts(ScriptRuntime initScript, ScriptRuntime[] scripts)
  {
    // Stored here and handed to the SerializeRuntime that compress creates, so these must be set
    // before compress runs.
    customInitScript = initScript;
    customScripts = scripts;
  }

//----------------------------------------------------------------------------

  public boolean suggestTexture()
  {
    return textureSuggested;
  }

//----------------------------------------------------------------------------

  public int getNumberOfSteps()
  {
    return numberOfSteps;
  }

//----------------------------------------------------------------------------

  public int getCurrentStep()
  {
    return currentStep;
  }

//----------------------------------------------------------------------------

  public void setWaveletBandLimit(int limit)
  {
    // Example: limit 3 with 8 encoded blocks keeps blocks 0 to 3; a limit of 0 or less keeps all.
    // Only the wavelet, quality-driven wavelet and predicted-BPP paths honour it.
    waveletBandLimit = limit;
  }

//----------------------------------------------------------------------------

  public void cancel()
  {
    // Only sets the flag. The running compress sees it at its next checkCancelled call and returns
    // null.
    cancelled = true;
  }

//----------------------------------------------------------------------------

  private final boolean checkCancelled(IntervalProgressListener progress)
  {
     // ORs the listener's interrupt state into the flag and stores the result, so one interrupted
     // check keeps every later check true. A null listener only reads the flag.
     return cancelled = cancelled || (progress != null && progress.isInterrupted());
  }

//----------------------------------------------------------------------------

  public byte[] compress() throws Exception
  {
    // No listeners, auto-rescaling on, preview mode off.
    return compress((IntervalProgressListener) null);
  }

//----------------------------------------------------------------------------

  public byte[] compress(IntervalProgressListener progress) throws Exception
  {
    // One listener is reused for all four phases.
    return compress(progress, progress, progress, progress, true, false);
  }

//----------------------------------------------------------------------------

  public byte[] compress(IntervalProgressListener progress,
                         IntervalProgressListener rescaleProgress,
                         IntervalProgressListener textureProgress,
                         IntervalProgressListener serializeProgress) throws Exception
  {
    return compress(progress, rescaleProgress, textureProgress, serializeProgress, true, false);
  }

//----------------------------------------------------------------------------

  public byte[] compress(IntervalProgressListener progress,
                         IntervalProgressListener rescaleProgress,
                         IntervalProgressListener textureProgress,
                         IntervalProgressListener serializeProgress, boolean previewMode) throws Exception
  {
    // Passing previewMode through this overload also turns auto-rescaling off, unlike the
    // four-listener overload.
    return compress(progress, rescaleProgress, textureProgress, serializeProgress, false, previewMode);
  }

//----------------------------------------------------------------------------

  public byte[] compress(IntervalProgressListener progress,
                         IntervalProgressListener rescaleProgress,
                         IntervalProgressListener textureProgress,
                         IntervalProgressListener serializeProgress,
                         boolean autoRescale, boolean PREVIEW_MODE) throws Exception
  {
    // Kept in a field because the wavelet encoders read previewMode later.
    this.previewMode = PREVIEW_MODE;

    long startTime = System.currentTimeMillis(), t1 = System.currentTimeMillis();
    // A null model yields null rather than an empty archive.
    if (model == null)
      return null;

    // The texture budget read here feeds the composite builders and the scale multiplier test
    // inside the loop.
    HIGH_DEFINITION_MODEL_MEMORY_SIZE = model.getImages().getDefaultHDTextureSize();

    // High definition builds composite textures, several of them when MULTI_COMPOSITE_IMAGES is
    // set. Otherwise existing composites are converted, with preview mode passed through.
    if(highDefinition)
    {
      if(MULTI_COMPOSITE_IMAGES)
        new CompositeTextureBuilder(model, true, HIGH_DEFINITION_MODEL_MEMORY_SIZE, SINGLE_COMPOSITE_IMAGE_SIZE, true).perform(progress);
      else new CompositeImageBuilder(model, true, HIGH_DEFINITION_MODEL_MEMORY_SIZE, true).perform(progress);
    }
    else
    {
      new CompositeImageModelConverter(model).perform(progress, PREVIEW_MODE);
    }

    // Checked directly rather than through checkCancelled, so an interrupt here does not set the
    // sticky flag.
    if (progress != null && progress.isInterrupted())
      return null;

    AutoRescaler rescaler = null;
    // The rescaler is kept because its runtime memory decides textureSuggested after the loop.
    if (autoRescale && !highDefinition)
    {
      rescaler = new AutoRescaler(model, dataSource);
      rescaler.perform(rescaleProgress, rescaleMemoryLimit);
      if (rescaleProgress != null && rescaleProgress.isInterrupted())
        return null;
    }

    serializer = new SerializeRuntime(model, highDefinition);
    // Scripts must reach the serializer before it serializes at the end of compress.
    serializer.setCustomScripts(customInitScript, customScripts);

    //add images referenced by materials
    imagesModel = collectImages(model.getImages());
    // collectImages adds entries to the model's own ImagesModel, so this list also holds images
    // that only materials reference.
    Vector images = imagesModel.getImages();
    float rescaleQuality = imagesModel.getDefaultQualityAutoRescale();

    // The parameter is reused from here on: autoRescale now means the images model asks for a
    // quality below 100, whatever the caller passed. For example, 85 turns it on and 100 turns it
    // off. The rescaler above depended on the caller's value.
    autoRescale = rescaleQuality < 100.0f;

    // One step per image plus one for serialization. markCompleted and the increment after
    // serializing advance currentStep toward this total.
    numberOfSteps = images.size() + 1;
    // The listener range 0 to size - 1 matches the index that markCompleted reports.
    if(textureProgress != null)
      textureProgress.start(Translator.get(com.brivorio.compress.MasterModelCompressor.class, "prgCompressingTextures"), 0, images.size() - 1);

    //involved in auto-compression and rescaling
    int undefinedCount = 0;

    for (int i=0; i<images.size(); i++)
    {
      // Checked before each image, so cancelling stops between textures and returns null with
      // nothing serialized.
      if (checkCancelled(textureProgress))
        return null;

      imageModel = (ImageModel) images.elementAt(i);
      // Kept in fields so the codec methods below work on this image.
      webModel = (WebModel)(imageModel.getWebModel());
      // The local name can change when the image is renamed for JWL; the field this.image holds
      // the decoded picture.
      String image = imageModel.getImage();
      if (webModel != null)
      {
        String compressionType = webModel.getCompressionType();

        // Images made by the composite builder are already encoded and are only counted as done.
        if(image.startsWith(CompositeImageBuilder.COMPOSITE_IMAGE_NAME))
        {
          markCompleted(i, textureProgress);
          continue;
        }

        //re-compress with default compression
        if(highDefinition &&
          (image.startsWith(CompositeImageBuilder.COMPOSITE_IMAGE_GENERIC_NAME) ||
          (compressionType.equals("wavelet") && (ALPHA_JWL || imageModel.getHasAlpha().equals("false"))) ||
          (compressionType.equals("jwl2") && (ALPHA_JWL || imageModel.getHasAlpha().equals("false"))) ||
          (compressionType.equals("undefined") && (ALPHA_JWL || imageModel.getHasAlpha().equals("false"))) ||
          compressionType.equals("jpeg")))
        {
          // High-definition re-compression replaces the image's wavelet, JWL2, automatic or JPEG
          // setting. With JWL on, opaque images up to 256 × 256 become JPEG and all others JWL; an
          // opaque 300 × 200 texture, for example, becomes JWL. Either way the JPEG quality is
          // then set from the images model's JWL default.
          if(USE_JWL)
          {
            if(imageModel.getHasAlpha().equals("false") && webModel.getWidth() <= 256 && webModel.getHeight() <= 256)
              compressionType = "jpeg";
            else
            {
              compressionType = "jwl";
              // Non-composite JWL images get a name ending in .JWL.JPG, e.g. wood.png becomes
              // wood.JWL.JPG. Materials are renamed and the source bytes are stored under the new
              // key, so the read below finds them.
              if(!image.startsWith(CompositeImageBuilder.COMPOSITE_IMAGE_GENERIC_NAME))
              {
                String newImage = image.substring(0, image.lastIndexOf(".")) + ".JWL.JPG";


                renameMaterialImage(model.getMaterials().getMaterial(), image, newImage);

                imageBytes = dataSource.getBytes(image);

                image = newImage;

                dataSource.putBytes(image, imageBytes);
              }
            }
          }
          else
            compressionType = "jpeg";

          float quality = imagesModel.getDefaultJWLQuality();
          webModel.getJPEGCompressionModel().setQuality(quality);

        }

        // Counted before any reset below, so only images configured as automatic count toward
        // textureSuggested.
        if (compressionType.equals("undefined"))
          undefinedCount++;

        imageBytes = dataSource.getBytes(image);

        // A missing source, or an image placed inside a composite, is only marked done.
        if (imageBytes != null && !imageModel.isInComposite())
        {
          // Outside high definition, existing JPG and GIF files are left untouched unless the
          // images model asks to recompress them. The extension test ignores case.
          if (!highDefinition && image.toLowerCase().endsWith(".jpg") && !imagesModel.getDefaultRecompressJPEG())
            markCompleted(i, textureProgress);
          else if (!highDefinition && image.toLowerCase().endsWith(".gif") && !imagesModel.getDefaultRecompressGIF())
            markCompleted(i, textureProgress);
          else
          {
            //preview mode: skip composite images, use JPEG for images without alpha
            if(PREVIEW_MODE && (imageModel.isComposite() || imageModel.getHasAlpha().equals("false")))
            {
              // This preview override runs before the auto-compression check below, which can
              // still reset the type to undefined.
              if(imageModel.isComposite())
              {
                markCompleted(i, textureProgress);
                continue;
              }
              else
              {
                compressionType = "jpeg";
                float quality = PREVIEW_MODE_JPEG_QUALITY;
                webModel.getJPEGCompressionModel().setQuality(quality);
              }
            }

            //check if we are involved in auto-compression
            if (webModel.isAutoCompressed())
            {
              // An automatically compressed image goes back through automatic selection when its
              // stored settings no longer match. That happens for a leftover scale while rescaling
              // is off, for a wavelet quality different from the default, or, for any other type,
              // for a changed lossless quality or lossless turned off.
              boolean reset = false;
              if (!autoRescale && webModel.getScale() != 1f)
              {
                reset = true;
                webModel.setScale(1f);
              }

              if (compressionType.equals("wavelet"))
              {
                float actualQuality = webModel.getWaveletCompressionModel().getQuality();
                float targetQuality = imagesModel.getDefaultQualityWavelet();

                //wavelet quality was changed
                if (actualQuality != targetQuality)
                  reset = true;
              }
              else
              {
                float actualQuality = webModel.getLosslessCompressionModel().getQuality();
                float targetQuality = imagesModel.getDefaultQualityLossless();

                //lossless quality was changed
                if (actualQuality != targetQuality)
                  reset = true;
                //lossless compression is disabled
                if(!imagesModel.getDefaultUseLossless())
                  reset = true;
              }

              if (reset)
              {
                compressionType = "undefined";
              }
            }

            // Decodes the source bytes with AWT and blocks up to five minutes until the pixels are
            // ready, then reads the size from the decoded image.
            Image uncompressedImage = Toolkit.getDefaultToolkit().createImage(imageBytes);

            ImageWaiter.waitForPixels(uncompressedImage, 5 * 60 * 1000); //5 minutes

            width = uncompressedImage.getWidth(null);
            height = uncompressedImage.getHeight(null);

            //image too small, no point in compression
            if (width <= 16 && height <= 16)
            {
              // Both sides must be at most 16 to be skipped: a 16 × 12 image is skipped, while a
              // 17 × 8 one is compressed.
              markCompleted(i, textureProgress);
              continue;
            }

            // Grabs the full frame as default-model ARGB ints, one row after another.
            pixels = new int[width * height];
            PixelGrabber pg = new PixelGrabber(uncompressedImage, 0, 0, width, height, pixels, 0, width);
            pg.grabPixels();

            // Automatic mode picks the scale. QualityRescaler returns a percentage for the
            // requested quality, which is turned into a factor.
            if (compressionType.equals("undefined"))
            {
              if (autoRescale && !imageModel.isComposite())
              {
                QualityRescaler qualityRescaler;
                if (imageModel.getHasAlpha().equals("true"))
                {
                  // Alpha is forced opaque first, so the rescaler sees only colour.
                  qualityRescaler = new QualityRescaler(eraseAlpha(width, height, pixels));
                }
                else
                  qualityRescaler = new QualityRescaler(uncompressedImage, pixels);

                // Example: 80 becomes 0.8. Outside high definition an earlier scale of 0.5 wins,
                // because the smaller value is kept.
                float scale = qualityRescaler.rescale(rescaleQuality) / 100f;
                //don't increase scale
                if (!highDefinition && webModel.getScale() < 1f)
                  scale = Math.min(scale, webModel.getScale());

                webModel.setScale(scale);
              }
              else
                webModel.setScale(1f);
            }

            // High definition boosts the preset scale: it multiplies by
            // SCALE_MULTIPLIER_FOR_VERY_HIGH_DEFINITION when the texture budget is at least 24,
            // and by the composite builder's LFM multiplier otherwise. Results of 0.9 or more snap
            // to 1; for example 0.5 × 2 = 1.0 gives 1, while 0.4 × 2 = 0.8 stays. Only this local
            // value changes, not the stored scale.
            float scale = webModel.getScale();
            if(highDefinition)
            {
              if (HIGH_DEFINITION_MODEL_MEMORY_SIZE >= 24)
                scale *= SCALE_MULTIPLIER_FOR_VERY_HIGH_DEFINITION;
              else scale *= CompositeImageBuilder.SCALE_MULTIPLIER_FOR_LFM;

              if (scale >= 0.9f)
                scale = 1f;

              System.err.println("MasterModelCompressor: Image " + (image) + ". Original pre-set scale " + webModel.getScale() + " has been increased upto " + scale);
            }
            else
              System.err.println("MasterModelCompressor: Image " + (image) + ". Original pre-set scale " + webModel.getScale() + " has been used");

            if (checkCancelled(textureProgress))
              return null;

            // Composite images keep their size. In high definition the scaled size is rounded per
            // axis to a power of two, e.g. 600 × 540 at scale 1 becomes 1024 × 512. Elsewhere the
            // image is rescaled only when the factor is not 1. loadImagePixels then refreshes
            // width, height and rgbPixels from the rescaled image.
            if(!imageModel.isComposite())
            {
              if(highDefinition)
              {
                int newW = roundToPowerOfTwo((int)(scale * width));
                int newH = roundToPowerOfTwo((int)(scale * height));
                if(newW != width || newH != height)
                {
                  System.err.println("MasterModelCompressor: Image " + (image) + " of size " + width + "x" + height + " is rescaled to power of 2: " + newW + "x" + newH);

                  this.image = ImageRescaler.rescale(uncompressedImage, 0f, newW, newH, imageModel.hasAlpha());
                  loadImagePixels();
                }
              }
              else if (scale != 1f)
              {
                this.image = ImageRescaler.rescale(uncompressedImage, scale, imageModel.hasAlpha());
                loadImagePixels();
              }
            }

            // this.image is still null when no rescale happened, so the decoded image and its
            // grabbed pixels are used as they are. Otherwise the decoded image is released,
            // because its rescaled copy now holds the pixels.
            if(this.image == null)
            {
              this.image = uncompressedImage;
              rgbPixels = pixels;
            }
            else
            {
              uncompressedImage.flush();
            }

            // Drops the references to the full-size decode before encoding.
            uncompressedImage = null;
            pixels = null;

            if (checkCancelled(textureProgress))
              return null;

            // Names with the composite builder's generic prefix are exempt. For the others, an
            // image that is already a power of two comes back unchanged from this second rounding,
            // but its pixels are reloaded anyway.
            if(highDefinition && !image.startsWith(CompositeImageBuilder.COMPOSITE_IMAGE_GENERIC_NAME))
            {
              this.image = rescaleToPowerOfTwo(image, this.image); //rescale to power of 2
              loadImagePixels();
            }

            // Dispatch on the final type. Each codec returns false on cancel or failure, which
            // aborts the whole compress with null.
            if (compressionType.equals("jpeg"))
            {
              boolean ok = jpegCompression(image, textureProgress);
              if (!ok)
                return null;
            }
            else if (compressionType.equals("jwl"))
            {
              boolean ok = jwlCompression(image, textureProgress);
              if (!ok)
                return null;
            }
            else if (compressionType.equals("jwl2"))
            {
              boolean ok = jwl2Compression(image, textureProgress);
              if (!ok)
                return null;
            }
            else if (compressionType.equals("wavelet"))
            {
              boolean ok = waveletCompression(image, textureProgress);
              if (!ok)
                return null;
            }
            else if (compressionType.equals("lossless"))
            {
              // Explicit lossless has no size limit and flushes the image itself.
              boolean ok = losslessCompression(image, compressionType, textureProgress, true, Integer.MAX_VALUE) != -1;
              if (!ok)
                return null;
            }
            else if (compressionType.equals("undefined"))
            {
              //GIF
              if (image.toLowerCase().endsWith(".gif"))
              {
                //GIF compressed with default lossless compression
                if (imagesModel.getDefaultRecompressGIF())
                {
                  // The type passed on is undefined, so the lossless result replaces the GIF only
                  // when it is smaller than the source bytes.
                  boolean ok = losslessCompression(image, compressionType, textureProgress, true, Integer.MAX_VALUE) != -1;
                  if (!ok)
                    return null;
                }
                else
                {
                  // The GIF keeps its source bytes. The image is released here because continue
                  // skips the common cleanup below.
                  this.image.flush();
                  this.image = null;
                  markCompleted(i, textureProgress);
                  continue;
                }
              }
              //JPG that was not scaled
              else if ((image.toLowerCase().endsWith(".jpg") && scale == 100f && this.image.getWidth(null) < 100 && this.image.getHeight(null) < 100) ||
                !imagesModel.getDefaultRecompressJPEG())
              {
                // When JPEG recompression is off, every remaining automatic non-GIF image keeps
                // its source bytes.
                this.image.flush();
                this.image = null;
                markCompleted(i, textureProgress);
                continue;
              }
              else
              {
                // Automatic choice: a wavelet-family encoding is produced and substituted first.
                // Its size then becomes the size limit of a lossless attempt, which runs only when
                // lossless is enabled and choosePalette accepts the image.
                int waveletSize;
                if (QUALITY_DRIVEN_COMPRESSION)
                {
                  if (USE_JWL2)
                    waveletSize = qualityDrivenJWL2Compression(image, textureProgress);
                  else
                    waveletSize = qualityDrivenWaveletCompression(image, textureProgress);
                }
                else
                  waveletSize = predictedBPPwaveletCompression(image, textureProgress);

                // -1 signals cancellation.
                if (waveletSize == -1)
                  return null;

                int losslessSize = Integer.MAX_VALUE;
                if(imagesModel.getDefaultUseLossless())
                {
                  if(choosePalette(imageModel.getWebModel().getLosslessCompressionModel()))
                    losslessSize = losslessCompression(image, compressionType, textureProgress, false, waveletSize);
                }
              }
            }

            // Most codec paths leave the image set, so it is released here before the next image.
            // The lossless path with flush has already cleared it.
            if(this.image != null)
            {
              this.image.flush(); //give a hint to GC
              this.image = null;
            }

            markCompleted(i, textureProgress);
          }
        }
        else markCompleted(i, textureProgress);
      }
    }

    //all images were auto-compressed and they are big or many
    if (rescaler != null && undefinedCount == images.size() && (rescaler.getRuntimeMemory() > 5242880 || images.size() > 16))
      textureSuggested = true;

    //serialize
    ByteArrayOutputStream jar = new ByteArrayOutputStream();
    // The archive is built in memory; closing the stream only closes the byte buffer, which still
    // returns its contents.
    DataOutputStream out = new DataOutputStream(jar);

    if(PREVIEW_MODE)
      serializer.serialize(out, serializeProgress, 0);
    else serializer.serialize(out, serializeProgress, 1);
    // The serialization step; after it, currentStep equals numberOfSteps when every image was
    // marked done.
    currentStep++;
    out.close();

    return jar.toByteArray();
  }

//----------------------------------------------------------------------------

  private void markCompleted(int stepIndex, IntervalProgressListener progress)
  {
    // Advances the shared step counter even without a listener, so getCurrentStep tracks progress
    // for callers that poll.
    currentStep++;
    if (progress != null)
      progress.completed(stepIndex);
  }

//----------------------------------------------------------------------------

  public boolean jpegCompression(String image, IntervalProgressListener progress)
  {
    // Encodes this.image as a single JPEG block. Settings come from the image's JPEG model, but
    // high definition overrides them with the images model's LFM quality and subsampling and turns
    // noise reduction off.
    boolean noiseReduction = webModel.getJPEGCompressionModel().getNoiseReduction();
    float jpgQuality = webModel.getJPEGCompressionModel().getQuality();
    String subsampling = webModel.getJPEGCompressionModel().getSubsampling();

    if(highDefinition)
    {
      noiseReduction = false;
      jpgQuality = imagesModel.getDefaultJPEGQualityLFM();
      if (imagesModel.getDefaultJPEGSubsamplingLFM())
        subsampling = "411";
      else subsampling = "444";
    }

    if (noiseReduction)
    {
      if(checkCancelled(progress))
        return false;

      // Noise reduction replaces the working image, and the old one is flushed.
      Image reducedImage = ImageReducer.reduce(this.image);
      this.image.flush();
      this.image = reducedImage;
    }

    // Only the string 411 selects the first factor; any other value, including 444, selects the
    // second.
    int subsamplingFactor = subsampling.equals("411") ? 1041 : 1092;
    if(checkCancelled(progress))
      return false;

    // Quality is rounded to an int, e.g. 70.6 becomes 71.
    byte[] bytes = JpegEncoder.encode(this.image, Math.round(jpgQuality), subsamplingFactor, 1f);

    String jpgName = image;
    // The name gets a .jpg extension unless it already ends in .jpg or .JPG. leaf.png becomes
    // leaf.jpg and noext becomes noext.jpg; x.Jpg becomes x.jpg because the check is
    // case-sensitive.
    if (!image.endsWith(".jpg") && !image.endsWith(".JPG"))
    {
      int dotIndex = jpgName.lastIndexOf('.');
      if(dotIndex != -1)
        jpgName = jpgName.substring(0, dotIndex) + ".jpg";
      else jpgName = jpgName + ".jpg";
    }

    ImageEntry entry = new ImageEntry(image, jpgName, jpgName, bytes, 0);
    Vector blocks = new Vector();
    blocks.add(entry);

    // The block list is handed to the serializer under the source image name, as every codec
    // method here does.
    serializer.substitute(image, blocks);

    // Properties are keyed by the JPEG name and record the width and height fields, a nominal bpp
    // of 1, and alpha true.
    if(MULTI_COMPOSITE_IMAGES)
      setTextureProperties(jpgName, width, height, 1f, 32, true, false, "jpeg", blocks.size());

    return true;
  }

//----------------------------------------------------------------------------

  public boolean jwlCompression(String image, IntervalProgressListener progress) throws Exception
  {
    // Size is re-read from this.image because the image may have been rescaled; the encoder works
    // on rgbPixels, which must already match it.
    width = this.image.getWidth(null);
    height = this.image.getHeight(null);

    float jpgQuality = webModel.getJPEGCompressionModel().getQuality();
    int subsamplingFactor = 1092;

    if(checkCancelled(progress))
      return false;

    int quantization = imagesModel.getDefaultJWLQuantization();
    JwlEncoder encoder = new JwlEncoder(rgbPixels, width, height, jpgQuality, quantization, imageModel.getHasAlpha().equals("true"));
    boolean ok = encoder.encode();
    if (!ok)
      return false;

    try
    {
      byte[][] block = encoder.getDataBlocks();
      Vector blocks = new Vector();
      int encodeBlocks = block.length;

      for (int i=0; i<encodeBlocks; i++)
      {
        if(checkCancelled(progress))
          return false;

        int ind = image.lastIndexOf('.');

        //try to add mask.GIF in addition
        String blockName = image;
        String genericName = image;
        if(i == 0)
        {
          if(encoder.hasAlphaChannel())
          {
            blockName = image.substring(0, ind) + ".GIF";
            genericName = genericName + "@" + blockName;
          }
        }

        if(encoder.hasAlphaChannel() ? (i >= 2) : (i >= 1))
          blockName = i + "." + image.substring(0, ind) + ".JWL";

        blocks.add(new ImageEntry(image, genericName, blockName, block[i], 0));
      }

      serializer.substitute(image, blocks);
      if(MULTI_COMPOSITE_IMAGES)
      {
        // bpp is estimated from rgbPixels and truncated to two decimals, e.g. 1.2378 becomes 1.23.
        BitsPerPixelEstimator estimator = new BitsPerPixelEstimator(rgbPixels, width, height);
        estimator.perform(true);
        float bpp = estimator.getBPP();

        bpp = (int)(bpp * 100f) / 100f;

        setTextureProperties(image, width, height, bpp, 32, encoder.hasAlphaChannel(), true, "jwl", blocks.size());
      }
    }
    catch (Exception e)
    {
      // Any failure while naming, substituting or measuring is printed and reported as false,
      // which stops compress.
      e.printStackTrace(System.err);
      return false;
    }

    return true;
  }

//----------------------------------------------------------------------------

  private void setTextureProperties(String texture, int width, int height, float bpp,
                                    int bitDepth, boolean hasAlpha, boolean jwlImage, String format, int blockCount)
  {
    serializer.setTextureProperty(texture, "width", Integer.toString(width));
    serializer.setTextureProperty(texture, "height", Integer.toString(height));
    serializer.setTextureProperty(texture, "bpp", Float.toString(bpp));
    serializer.setTextureProperty(texture, "depth", Integer.toString(bitDepth));
    serializer.setTextureProperty(texture, "alpha", hasAlpha ? "true" : "false");
    serializer.setTextureProperty(texture, "jwl", jwlImage ? "true" : "false");
    serializer.setTextureProperty(texture, "format", format);
    serializer.setTextureProperty(texture, "blockCount", Integer.toString(blockCount));
  }

//----------------------------------------------------------------------------

  public boolean jwl2Compression(String image, IntervalProgressListener progress) throws Exception
  {
    // Settings all come from the image's JWL2 model. Images narrower or shorter than 8 pixels go
    // to jpegCompression instead.
    width = this.image.getWidth(null);
    height = this.image.getHeight(null);

    if (width >= 8 && height >= 8) //otherwise handle with JPEG
    {
      JWL2CompressionModel comprModel = webModel.getJWL2CompressionModel();
      float jpegQuality = comprModel.getLowResQuality();
      float colorCompression = comprModel.getColorCompression();
      boolean encodeAlpha = webModel.getUseAlpha();
      boolean colorCorrection = comprModel.getColorCorrection();
      boolean alphaGridEncoding = comprModel.getAlphaGridEncoding();
      int alphaQuantizerStep = comprModel.getAlphaQuantizerStep();
      float sharpenCoef = comprModel.getSharpenCoef();
      float compressionFactor = comprModel.getCompression();
      // Falls back to 1.5 channels when the stored text does not parse as a float.
      float nChannels = 1.5f;
      try
      {
        nChannels = Float.parseFloat(comprModel.getNChannels());
      }
      catch(Exception e){}

      WaveletImageEncoder waveletEncoder = new WaveletImageEncoder(this.rgbPixels, width, height, nChannels, jpegQuality, colorCompression, encodeAlpha, comprModel.getBitAllocVersion(),
        comprModel.getBitAllocPower0(), comprModel.getBitAllocPower1());
      waveletEncoder.setCorrection(colorCorrection);
      waveletEncoder.setAlphaGridEncoding(alphaGridEncoding);
      waveletEncoder.setAlphaQuantizerStep(alphaQuantizerStep);
      waveletEncoder.setSharpening(sharpenCoef);
      waveletEncoder.setStripHeight(32);

      // Wavelet noise value: 1 for the add mode, the model's quantizer step for the noise-only
      // mode, and 0 for anything else.
      int wn = 0;
      if(comprModel.getWaveletNoise().equals(JWL2CompressionModel.WAVELET_NOISE_ADD))
        wn = 1;
      if(comprModel.getWaveletNoise().equals(JWL2CompressionModel.WAVELET_NOISE_ONLY))
        wn = comprModel.getWaveletNoiseQuantizerStep();
      waveletEncoder.setWaveletNoise(wn);

      float roiQuality = comprModel.getROIQuality();
      // ROIs are applied only when the model defines at least one.
      RoiManager roiManager = new RoiManager(width, height, comprModel.getROIsModel());
      if(!roiManager.isEmpty())
        waveletEncoder.setROI(Math.round(roiQuality), roiManager);

      waveletEncoder.encode(compressionFactor);

      byte[][] block = waveletEncoder.getDataBlocks();
      Vector blocks = new Vector();
      int encodeBlocks = block.length;

      // Names use the generic base.jw2 and blocks 0.base.jw2, 1.base.jw2 and so on, e.g. stone.png
      // gives 0.stone.jw2. All encoded blocks are kept, because the band limit does not apply
      // here.
      int ind = image.lastIndexOf('.');
      String ext = "jw2";
      String genericName = image.substring(0, ind) + "." + ext;

      int priority = webModel.getPriority();
      for (int i=0; i<encodeBlocks; i++)
      {
        if(checkCancelled(progress))
          return false;

        String blockName = i + "." + genericName;
        // The last argument is the block index lowered by twice the image priority: with priority
        // 1, block 0 gets -2 and block 3 gets 1.
        blocks.add(new ImageEntry(image, genericName, blockName, block[i], i - 2 * priority));
      }

      serializer.substitute(image, blocks);
      if(MULTI_COMPOSITE_IMAGES)
        setTextureProperties(genericName, width, height, 1f, 32, encodeAlpha, false, ext, blocks.size());

      return true;
    }
    else return jpegCompression(image, progress);
  }

//----------------------------------------------------------------------------

  public boolean waveletCompression(String image, IntervalProgressListener progress) throws Exception
  {
    // Encodes the current image with the settings stored in its wavelet model. It goes through
    // WaveletImageEncoder with .jw2 names when USE_JWL2 is set, and through ImageEncoder with .kwl
    // names otherwise.
    boolean useAlpha = webModel.getUseAlpha();
    boolean alphaLosslessEncoding = webModel.getAlphaCompression().equals("lossless");
    boolean sharpen = webModel.getWaveletCompressionModel().getSharpen();
    boolean noiseReduction = webModel.getWaveletCompressionModel().getNoiseReduction();
    boolean excludeROI = webModel.getWaveletCompressionModel().getExcludeROI();
    float compressionFactor = webModel.getWaveletCompressionModel().getCompression();
    float colorCompressionFactor = webModel.getWaveletCompressionModel().getColorCompression();
    float roiQuality = webModel.getWaveletCompressionModel().getROIQuality();
    int priority = webModel.getPriority();

    WaveletCompressionModel waveletModel = webModel.getWaveletCompressionModel();
    boolean oneChannel = waveletModel.getNChannels().equals("1");
    boolean channel1_5 = waveletModel.getNChannels().equals("1.5");
    String bitAllocVersion = waveletModel.getBitAllocVersion();
    float bitAllocPower0 = waveletModel.getBitAllocPower0();
    float bitAllocPower1 = waveletModel.getBitAllocPower1();

    int w = width;
    int h = height;
    // Local copies let noise reduction swap in a resized pixel array without touching rgbPixels,
    // width or height.
    int[] pix = this.rgbPixels;
    RoiManager roiManager = new RoiManager(width, height, webModel.getWaveletCompressionModel().getROIsModel());

    if(checkCancelled(progress))
      return false;

    if (noiseReduction)
    {
      if(checkCancelled(progress))
        return false;

      // Noise reduction works on an opaque RGB copy and spares the ROIs when excludeROI is set and
      // ROIs exist. If the reducer changes the size, a new pixel array is allocated.
      BufferedImage source = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      source.setRGB(0, 0, w, h, pix, 0, w);
      BufferedImage alpha = useAlpha ? new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB) : null;
      if (useAlpha)
        alpha.setRGB(0, 0, w, h, pix, 0, w);
      BufferedImage reduced = ImageReducer.reduce(source, (excludeROI && !roiManager.isEmpty()) ? roiManager : null);
      source.flush();

      int newWidth = reduced.getWidth(null);
      int newHeight = reduced.getHeight(null);
      if (newWidth != w || newHeight != h)
        pix = new int[newWidth * newHeight]; //reuse...

      reduced.getRGB(0, 0, newWidth, newHeight, pix, 0, newWidth);
      reduced.flush();
      if (useAlpha)
      {
        // The alpha channel comes from a rescaled ARGB copy of the original at the reduced size
        // and is merged into the top byte of each reduced pixel. For example, 0x00ABCDEF with
        // alpha 0x80 becomes 0x80ABCDEF.
        int[] alphaPix = ImageRescaler.rescale(alpha, 1f, newWidth, newHeight, true).getRGB(0, 0, newWidth, newHeight, null, 0, newWidth);
        for (int i = 0; i < pix.length; i++)
          pix[i] = (pix[i] & 0xFFFFFF) | (alphaPix[i] & 0xFF000000);
      }

      w = newWidth;
      h = newHeight;

      source = null;
      reduced = null;
    }

    if(checkCancelled(progress))
      return false;

    // A stored power 0 that differs from the codec constant resets both powers to the constants.
    // On the ImageEncoder path this switches encoding to hit the stored bpp, and the new powers
    // and Y factor are written back to the model.
    boolean bitAllocationChanged = false;
    if (bitAllocPower0 != CodecConstants.BIT_ALLOC_POWER_0)
    {
      bitAllocPower0 = CodecConstants.BIT_ALLOC_POWER_0;
      bitAllocPower1 = CodecConstants.BIT_ALLOC_POWER_NORMAL;
      bitAllocationChanged = true;
    }

    byte[][] block = null;

    if(USE_JWL2)
    {
      // The minimum-size test uses the width and height fields, not the noise-reduced w and h.
      if (width < 8 || height < 8)
        return jpegCompression(image, progress);

      // JWL2 targets the image's stored file size. A channel setting of 1 maps to 1 channel, 1.5
      // to 1.5, and any other text to 3.
      float fileSize = webModel.getFilesize();
      float nch = 3;
      if(oneChannel)
        nch = 1;
      if(channel1_5)
        nch = 1.5f;

      float jpegQuality = 95.0f;
      WaveletImageEncoder waveletEncoder = new WaveletImageEncoder(pix, w, h, nch, jpegQuality, colorCompressionFactor, useAlpha, bitAllocVersion,
        bitAllocPower0, bitAllocPower1);

      if (roiManager != null && !roiManager.isEmpty())
        waveletEncoder.setROI(Math.round(roiQuality), roiManager);

      waveletEncoder.setWaveletNoise(0);
      waveletEncoder.setCorrection(false);
      waveletEncoder.setStripHeight(32);

      waveletEncoder.encode(fileSize, false);

      block = waveletEncoder.getDataBlocks();
    }
    else
    {
      ImageEncoder imageEncoder = new ImageEncoder(pix, w, h, useAlpha, alphaLosslessEncoding, null, false, sharpen,
        oneChannel, channel1_5, bitAllocVersion, bitAllocPower0, bitAllocPower1, false);
      imageEncoder.setYFactor(compressionFactor);
      imageEncoder.setCrCbFactor(colorCompressionFactor);
      imageEncoder.setROI(roiQuality, roiManager);
      // High definition sets an alpha palette of 256, and preview mode sets 4 intervals.
      if (highDefinition)
        imageEncoder.setAlphaPalette(256);
      if (previewMode)
        imageEncoder.setNumberOfIntervals(4);

      if (bitAllocationChanged)
      {
        float bpp = webModel.getWaveletCompressionModel().getBPP();
        imageEncoder.encode(bpp, true);

        webModel.getWaveletCompressionModel().setBitAllocPower0(bitAllocPower0);
        webModel.getWaveletCompressionModel().setBitAllocPower1(bitAllocPower1);
        webModel.getWaveletCompressionModel().setCompression(imageEncoder.getYFactor());
      }
      else imageEncoder.encode();

      block = imageEncoder.getDataBlocks();
    }

    Vector blocks = new Vector();
    int encodeBlocks = block.length;
    // Band limit example: a limit of 2 on 6 blocks keeps blocks 0 to 2.
    if (waveletBandLimit > 0 && waveletBandLimit + 1 < encodeBlocks)
      encodeBlocks = waveletBandLimit + 1;

    int ind = image.lastIndexOf('.');
    String ext = "kwl";

    if(USE_JWL2)
      ext = "jw2";

    String genericName = image.substring(0, ind) + "." + ext;

    for (int i=0; i<encodeBlocks; i++)
    {
      if(checkCancelled(progress))
        return false;

      String blockName = i + "." + genericName;
      blocks.add(new ImageEntry(image, genericName, blockName, block[i], i - 2 * priority));
    }

    serializer.substitute(image, blocks);
    // The texture size comes from the width and height fields, even when noise reduction resized
    // the pixels.
    if(MULTI_COMPOSITE_IMAGES)
      setTextureProperties(genericName, width, height, 1f, 32, useAlpha, false, ext, blocks.size());

    return true;
  }

//----------------------------------------------------------------------------

  private boolean choosePalette(LosslessCompressionModel comprModel) throws Exception
  {
    //width, height, pix
    if(width * height > LOSSLESS_COMPRESSION_SIZE_LIMIT)
      return false;

    // Decides whether lossless encoding is worth trying and stores the chosen palette size on the
    // given model. It reads rgbPixels, width and height, so it must run after the pixels are
    // loaded. Small images return true here without a palette being set.
    if(width * height <= LOSSLESS_COMPRESSION_SIZE_LOW_LIMIT)
      return true;

    // Counts the distinct colours in the pixels.
    int nColors = new PaletteCounter(rgbPixels, width * height).getPaletteSize();

    // With more than 16 colours and a lossless quality other than 100, ColorReducer is asked for
    // the smallest acceptable palette, with 128 as its second argument. A result of -1 means none
    // fits, and lossless is skipped. Otherwise, e.g. with 12 colours, the exact count becomes the
    // palette.
    if(nColors > 16 && imagesModel.getDefaultQualityLossless() != 100f)
    {
      int nc = new ColorReducer(rgbPixels, width, height).getOptimalPaletteSize(nColors, 128, imagesModel.getDefaultQualityLossless(), null);
      if(nc == -1)
        return false;

      comprModel.setPalette(nc);
    }
    else comprModel.setPalette(nColors);

    return true;
  }

//----------------------------------------------------------------------------

  public int losslessCompression(String image, String compressionType, IntervalProgressListener progress, boolean flush, int sizeLimit)
  {
    //compression parameters
    int roiFactor = Math.round(webModel.getWaveletCompressionModel().getROIQuality());
    // ROI settings are borrowed from the wavelet model. The result is -1 on cancel or when the
    // encoder returns nothing, Integer.MAX_VALUE when an automatic attempt is not smaller than the
    // source bytes, and otherwise the encoded size plus any thumbnail.
    ROIsModel roisModel = webModel.getWaveletCompressionModel().getROIsModel();
    RoiManager roiManager = new RoiManager(width, height, roisModel);

    LosslessCompressionModel losslessModel = webModel.getLosslessCompressionModel();
    LosslessImageEncoder encoder = new LosslessImageEncoder(this.rgbPixels, width, height, losslessModel, webModel.getUseAlpha(), roiManager, roiFactor, null, sizeLimit);

    if(checkCancelled(progress))
      return -1;

    byte[] bytes = encoder.encode();
    byte[] thumbnailBytes = null;

    if(bytes == null)
      return -1;

    //no need for LFM
    if(!highDefinition && bytes.length > 4096)
    {
      //create thumbnail
      Image thumbnailImage = ImageRescaler.rescale(this.image, 0.2f, imageModel.hasAlpha());
      ImageWaiter.waitForPixels(thumbnailImage, 5 * 60 * 1000); //5 minutes
      int thWidth = thumbnailImage.getWidth(null);
      int thHeight = thumbnailImage.getHeight(null);

      int[] thumbnailImagePixels = new int[thWidth * thHeight];

      try
      {
        //grab pixels...
        PixelGrabber pg = new PixelGrabber(thumbnailImage, 0, 0, thWidth, thHeight, thumbnailImagePixels, 0, thWidth);
        pg.grabPixels();
      }
      catch(InterruptedException e)
      {
        thumbnailImagePixels = null;
      }

      thumbnailBytes = new LosslessImageEncoder(thumbnailImagePixels, thWidth, thHeight, losslessModel,
        webModel.getUseAlpha(), null, 0, null, Integer.MAX_VALUE)
        .encode(64, 1, 1);
    }

    // An automatic attempt returns here before substituting or flushing, so the wavelet result
    // stays and compress still releases the image.
    if(compressionType.equals("undefined") && bytes.length >= imageBytes.length)
      return Integer.MAX_VALUE;

    // An explicit lossless type always substitutes. An automatic one substitutes only when smaller
    // than the source, e.g. 9000 bytes against a 12000-byte PNG.
    if (compressionType.equals("lossless") || bytes.length < imageBytes.length)
    {
      String kifName = image;
      int dotIndex = kifName.lastIndexOf('.');
      // The extension becomes .kif: tile.png gives tile.kif, and noext gives noext.kif.
      if(dotIndex != -1)
        kifName = kifName.substring(0, dotIndex) + ".kif";
      else kifName = kifName + ".kif";

      Vector blocks;

      if(thumbnailBytes == null) //no thumbnail
      {
        ImageEntry entry = new ImageEntry(image, kifName, kifName, bytes, 0);
        blocks = new Vector();
        blocks.add(entry);

        serializer.substitute(image, blocks);
      }
      else //with thumbnail
      {
        //0.
        ImageEntry entry = new ImageEntry(image, kifName, "0." + kifName, thumbnailBytes, 0);
        // With a thumbnail, the list holds the thumbnail as 0.name.kif with priority 0, followed
        // by the full data as 1.name.kif with priority 2.
        blocks = new Vector();
        blocks.add(entry);

        //1.
        entry = new ImageEntry(image, kifName, "1." + kifName, bytes, 2);
        blocks.add(entry);

        serializer.substitute(image, blocks);
      }

      if(MULTI_COMPOSITE_IMAGES)
        setTextureProperties(kifName, width, height, 1f, 32, webModel.getUseAlpha(), false, "kif", blocks.size());

      //remember lossless compression
      if (originalModel != null && compressionType.equals("undefined"))
      {
        // Write-back for automatic choices marks the original image as lossless and
        // auto-compressed. It stores this size and scale plus the encoder's palette, codepage, KH,
        // KW and BPP, and sets changed.
        ImageModel originalImageModel = originalModel.getImages().getImage(image);
        if(originalImageModel != null)
        {
          WebModel originalWebModel = originalImageModel.getWebModel();
          originalWebModel.setCompressionType("lossless");
          originalWebModel.setAutoCompressed(true);
          originalWebModel.setFilesize(bytes.length);
          originalWebModel.setScale(webModel.getScale());

          LosslessCompressionModel originalLosslessModel = originalWebModel.getLosslessCompressionModel();
          originalLosslessModel.setFilesize(bytes.length);
          originalLosslessModel.setQuality(imagesModel.getDefaultQualityLossless());
          originalLosslessModel.setPalette(encoder.getPaletteSize());
          originalLosslessModel.setCodepage(encoder.getCodepageSize());
          originalLosslessModel.setKH(encoder.getKH());
          originalLosslessModel.setKW(encoder.getKW());
          originalLosslessModel.setBPP(encoder.getBPP());

          changed = true;
        }
      }
    }

    if (flush)
    {
      // Runs only when flush is requested; the automatic path keeps the image so that compress can
      // release it.
      this.image.flush(); //give a hint to GC
      this.image = null;
    }

    // Example: 5000 bytes of data and a 300-byte thumbnail return 5300.
    return bytes.length + (thumbnailBytes == null ? 0 : thumbnailBytes.length);
  }

//----------------------------------------------------------------------------

  public int qualityDrivenWaveletCompression(String image, IntervalProgressListener progress) throws Exception
  {
    // Encodes to the images model's default wavelet quality with 1.5 channels and the constant
    // bit-allocation powers. It substitutes the .kwl blocks and returns their total size, or -1 on
    // cancel.
    WaveletCompressionModel waveletModel = webModel.getWaveletCompressionModel();
    boolean oneChannel = false;
    boolean channel1_5 = true;

    byte[][] block = null;
    String bitAllocVersion = waveletModel.getBitAllocVersion();
    float bitAllocPower0 = waveletModel.getBitAllocPower0();
    float bitAllocPower1 = waveletModel.getBitAllocPower1();
    int priority = webModel.getPriority();

    int w = width;
    int h = height;
    int[] pix = this.rgbPixels;

    if(checkCancelled(progress))
      return -1;

    boolean hasAlpha = false;

    //try to detect alpha
    for(int i = pix.length - 1; i >= 0; i--)
      if(((pix[i] >> 24) & 0xFF) < 255)
      {
        // Scans from the last pixel and stops at the first one whose alpha byte is below 255, such
        // as 0xFEFFFFFF.
        hasAlpha = true;
        break;
      }

    float quality = imagesModel.getDefaultQualityWavelet();

    ImageEncoder imageEncoder = new ImageEncoder(pix, w, h, hasAlpha, USE_LOSSLESS_COMPRESSION, null, false, false,
        oneChannel, channel1_5, bitAllocVersion, CodecConstants.BIT_ALLOC_POWER_0, CodecConstants.BIT_ALLOC_POWER_NORMAL, true);
    // The colour factor is 1.0 only when lossless encoding is off and the image has alpha;
    // otherwise it is 0.2.
    if(!USE_LOSSLESS_COMPRESSION && hasAlpha)
      imageEncoder.setCrCbFactor(1.0f);
    else imageEncoder.setCrCbFactor(0.2f);

    if (highDefinition)
      imageEncoder.setAlphaPalette(256);

    if (previewMode)
      imageEncoder.setNumberOfIntervals(4);

    imageEncoder.encode(quality);
    block = imageEncoder.getDataBlocks();

    Vector blocks = new Vector();
    int encodeBlocks = block.length;
    if (waveletBandLimit > 0 && waveletBandLimit + 1 < encodeBlocks)
      encodeBlocks = waveletBandLimit + 1;

    // size sums only the kept blocks, so a band limit lowers it. compress passes it on as the
    // lossless size limit.
    int size = 0;
    int ind = image.lastIndexOf('.');
    String genericName;
    // A name without a dot gets .kwl appended, e.g. brick gives brick.kwl.
    if(ind == -1)
      genericName = image + ".kwl";
    else genericName = image.substring(0, ind) + ".kwl";

    for (int i=0; i<encodeBlocks; i++)
    {
      if(checkCancelled(progress))
        return -1;

      String blockName = i + "." + genericName;
      blocks.add(new ImageEntry(image, genericName, blockName, block[i], i - 2 * priority));

      size += block[i].length;
    }

    serializer.substitute(image, blocks);
    if(MULTI_COMPOSITE_IMAGES)
      setTextureProperties(genericName, width, height, 1f, 32, true, false, "kwl", blocks.size());

    //remember compression
    if (originalModel != null)
    {
      // Write-back records the wavelet type, the Y and colour factors the encoder reached, its BPP
      // and channel count, and the constant powers.
      ImageModel originalImageModel = originalModel.getImages().getImage(image);
      if(originalImageModel != null)
      {
        WebModel originalWebModel = originalImageModel.getWebModel();
        originalWebModel.setCompressionType("wavelet");
        originalWebModel.setAutoCompressed(true);
        originalWebModel.setFilesize(size);
        originalWebModel.setScale(webModel.getScale());

        WaveletCompressionModel originalWaveletModel = originalWebModel.getWaveletCompressionModel();
        originalWaveletModel.setQuality(quality);
        originalWaveletModel.setCompression(imageEncoder.getYFactor());
        originalWaveletModel.setColorCompression(imageEncoder.getCrCbFactor());
        originalWaveletModel.setBPP(imageEncoder.getBPP());
        originalWaveletModel.setNChannels(imageEncoder.getChannels1_5() ? "1.5" : "3");
        originalWaveletModel.setBitAllocPower0(CodecConstants.BIT_ALLOC_POWER_0);
        originalWaveletModel.setBitAllocPower1(CodecConstants.BIT_ALLOC_POWER_NORMAL);

        changed = true;
      }
    }

    return size;
  }

//----------------------------------------------------------------------------

  public int qualityDrivenJWL2Compression(String image, IntervalProgressListener progress) throws Exception
  {
    // Follows the same path as the wavelet variant but through WaveletImageEncoder, with 1.5
    // channels, low-resolution quality 95 and colour compression 0.2, producing .jw2 blocks. All
    // blocks are kept regardless of the band limit.
    final float COLOR_COMPRESSION = 0.2f;
    JWL2CompressionModel jwl2Model = webModel.getJWL2CompressionModel();

    byte[][] block = null;
    String bitAllocVersion = jwl2Model.getBitAllocVersion();
    float bitAllocPower0 = jwl2Model.getBitAllocPower0();
    float bitAllocPower1 = jwl2Model.getBitAllocPower1();
    int priority = webModel.getPriority();

    int w = width;
    int h = height;
    int[] pix = this.rgbPixels;

    if(checkCancelled(progress))
      return -1;

    boolean hasAlpha = false;

    //try to detect alpha
    for(int i = pix.length - 1; i >= 0; i--)
      if(((pix[i] >> 24) & 0xFF) < 255)
      {
        hasAlpha = true;
        break;
      }

    float quality = imagesModel.getDefaultQualityWavelet();

    WaveletImageEncoder waveletEncoder = new WaveletImageEncoder(pix, w, h, 1.5f, 95, COLOR_COMPRESSION, hasAlpha, bitAllocVersion, CodecConstants.BIT_ALLOC_POWER_0, CodecConstants.BIT_ALLOC_POWER_NORMAL);

    waveletEncoder.encode(quality, true);

    block = waveletEncoder.getDataBlocks();

    Vector blocks = new Vector();
    int encodeBlocks = block.length;

    int size = 0;
    int ind = image.lastIndexOf('.');
    String genericName;
    if(ind == -1)
      genericName = image + ".jw2";
    else genericName = image.substring(0, ind) + ".jw2";

    for (int i=0; i<encodeBlocks; i++)
    {
      if(checkCancelled(progress))
        return -1;

      String blockName = i + "." + genericName;
      blocks.add(new ImageEntry(image, genericName, blockName, block[i], i - 2 * priority));

      size += block[i].length;
    }

    serializer.substitute(image, blocks);
    if(MULTI_COMPOSITE_IMAGES)
      setTextureProperties(genericName, width, height, 1f, 32, true, false, "jw2", blocks.size());

    //remember compression
    if (originalModel != null)
    {
      ImageModel originalImageModel = originalModel.getImages().getImage(image);
      if(originalImageModel != null)
      {
        WebModel originalWebModel = originalImageModel.getWebModel();
        // The type is written as wavelet, while the parameters go into the JWL2 model.
        originalWebModel.setCompressionType("wavelet");
        originalWebModel.setAutoCompressed(true);
        originalWebModel.setFilesize(size);
        originalWebModel.setScale(webModel.getScale());

        JWL2CompressionModel originalJWL2Model = originalWebModel.getJWL2CompressionModel();
        originalJWL2Model.setQuality(quality);
        originalJWL2Model.setCompression(waveletEncoder.getCompFactor());
        originalJWL2Model.setColorCompression(COLOR_COMPRESSION);
        originalJWL2Model.setBPP(waveletEncoder.getBPP());
        originalJWL2Model.setNChannels("1.5");
        originalJWL2Model.setBitAllocPower0(CodecConstants.BIT_ALLOC_POWER_0);
        originalJWL2Model.setBitAllocPower1(CodecConstants.BIT_ALLOC_POWER_NORMAL);

        changed = true;
      }
    }

    return size;
  }

//----------------------------------------------------------------------------

  public int predictedBPPwaveletCompression(String image, IntervalProgressListener progress) throws Exception
  {
    // Estimates a bits-per-pixel target from the pixels and encodes to it with ImageEncoder,
    // rather than aiming at a quality.
    WaveletCompressionModel waveletModel = webModel.getWaveletCompressionModel();
    boolean oneChannel = false;
    boolean channel1_5 = true;

    byte[][] block = null;
    String bitAllocVersion = waveletModel.getBitAllocVersion();
    float bitAllocPower0 = waveletModel.getBitAllocPower0();
    float bitAllocPower1 = waveletModel.getBitAllocPower1();
    int priority = webModel.getPriority();

    int w = this.image.getWidth(null);
    int h = this.image.getHeight(null);
    int[] pix = new int[w * h];

    if(checkCancelled(progress))
      return -1;

    // Pixels are grabbed here from this.image, which is then released, so this method does not use
    // rgbPixels.
    PixelGrabber pg = new PixelGrabber(this.image, 0, 0, w, h, pix, 0, w);
    pg.grabPixels();
    this.image.flush();
    this.image = null;

    BitsPerPixelEstimator estimator = new BitsPerPixelEstimator(pix, w, h);
    estimator.perform(false);
    float bpp = estimator.getBPP();

    // Mid-range estimates are lowered: by 20% above 0.3 and below 1.2, and by 10% from 1.2 up to
    // 2. The result is then floored at 0.2. For example, 1.0 gives 0.8, 1.5 gives 1.35, 2.5 stays,
    // and 0.1 gives 0.2.
    if (bpp < 2f && bpp > 0.3f)
      if (bpp < 1.2f)
        bpp *= 0.8f;
      else bpp *= 0.9f;

    if (bpp < 0.2f)
      bpp = 0.2f;

    // The estimator's alpha finding is stored on the image model.
    imageModel.setHasAlpha(estimator.hasAlpha());

    // Without lossless encoding, alpha images use full colour channels instead of 1.5.
    if(!USE_LOSSLESS_COMPRESSION && estimator.hasAlpha())
      channel1_5 = false;

    float compressionFactor = 0;
    float colorCompressionFactor = 0;
    int recompressionCount = 0;

    ImageEncoder imageEncoder = new ImageEncoder(pix, w, h, estimator.hasAlpha(), USE_LOSSLESS_COMPRESSION, null, false, false,
        oneChannel, channel1_5, bitAllocVersion, CodecConstants.BIT_ALLOC_POWER_0, CodecConstants.BIT_ALLOC_POWER_NORMAL, false);
    if (compressionFactor == 0)
    {
      if(!USE_LOSSLESS_COMPRESSION && estimator.hasAlpha())
        imageEncoder.setCrCbFactor(1.0f);
      else imageEncoder.setCrCbFactor(0.2f);
      // Encoding to the bpp target yields the Y and colour factors that are recorded below.
      imageEncoder.encode(bpp, true);

      compressionFactor = imageEncoder.getYFactor();
      colorCompressionFactor = imageEncoder.getCrCbFactor();
    }
    else
    {
      imageEncoder.setYFactor(compressionFactor);
      imageEncoder.setCrCbFactor(colorCompressionFactor);
      imageEncoder.encode();
      recompressionCount++;
    }

    if (previewMode)
      imageEncoder.setNumberOfIntervals(4);

    block = imageEncoder.getDataBlocks();

    Vector blocks = new Vector();
    int encodeBlocks = block.length;
    if (waveletBandLimit > 0 && waveletBandLimit + 1 < encodeBlocks)
      encodeBlocks = waveletBandLimit + 1;

    int size = 0;
    int ind = image.lastIndexOf('.');
    // Here the name is always cut at its last dot, so .kwl replaces the extension.
    String genericName = image.substring(0, ind) + ".kwl";

    for (int i=0; i<encodeBlocks; i++)
    {
      if(checkCancelled(progress))
        return -1;

      String blockName = i + "." + genericName;
      blocks.add(new ImageEntry(image, genericName, blockName, block[i], i - 2 * priority));
      size += block[i].length;
    }

    serializer.substitute(image, blocks);
    if(MULTI_COMPOSITE_IMAGES)
      setTextureProperties(genericName, width, height, 1f, 32, true, false, "kwl", blocks.size());

    //remember compression
    if (originalModel != null && originalModel.getImages().getImage(image) != null)
    {
      WebModel originalWebModel = originalModel.getImages().getImage(image).getWebModel();
      originalWebModel.setCompressionType("wavelet");
      originalWebModel.setAutoCompressed(true);
      originalWebModel.setFilesize(size);
      originalWebModel.setScale(webModel.getScale());

      WaveletCompressionModel originalWaveletModel = originalWebModel.getWaveletCompressionModel();
      // NaN records that this encoding followed a bpp target rather than a quality target.
      originalWaveletModel.setQuality(Float.NaN);
      originalWaveletModel.setCompression(imageEncoder.getYFactor());
      originalWaveletModel.setColorCompression(imageEncoder.getCrCbFactor());
      originalWaveletModel.setBPP(imageEncoder.getBPP());
      originalWaveletModel.setNChannels(imageEncoder.getChannels1_5() ? "1.5" : "3");
      originalWaveletModel.setBitAllocPower0(CodecConstants.BIT_ALLOC_POWER_0);
      originalWaveletModel.setBitAllocPower1(CodecConstants.BIT_ALLOC_POWER_NORMAL);

      changed = true;
    }

    return size;
  }

//----------------------------------------------------------------------------

  private float measureQuality(int[] originalPixels, byte[][] dataBlocks)
  {
    // Decodes the blocks back to pixels and scores them with SSIM against the original, using the
    // decoder's width and height.
    BlockDecoder decoder = new BlockDecoder(dataBlocks);
    int[] compressedPixels = decoder.getPixels();
    int w = decoder.getWidth();
    int h = decoder.getHeight();

    float minSSIM = new SsimQualityEstimator(originalPixels, w, h).getQuality(compressedPixels);

    return minSSIM;
  }

//----------------------------------------------------------------------------

  public String getSceneQName()
  {
    // Forwarded to the serializer built by compress, as are the getters that follow.
    return serializer.getSceneQName();
  }

//----------------------------------------------------------------------------

  public Hashtable getObjectQNames()
  {
    return serializer.getObjectQNames();
  }

//----------------------------------------------------------------------------

  public String getObjectQName(String objectID)
  {
    return serializer.getObjectQName(objectID);
  }

//----------------------------------------------------------------------------

  public Hashtable getScriptMesonIDs()
  {
    return serializer.getScriptMesonIDs();
  }

//----------------------------------------------------------------------------

  public String getScriptMesonID(String scriptID)
  {
    return serializer.getScriptMesonID(scriptID);
  }

//----------------------------------------------------------------------------

  public Hashtable getSequences()
  {
    return serializer.getSequences();
  }

//----------------------------------------------------------------------------

  private ImagesModel collectImages(ImagesModel imagesModel)
  {
    // Adds the images that materials reference to the given ImagesModel in place and returns that
    // same instance.
    Vector images = new Vector();
    MaterialsModel materialsModel = model.getMaterials();
    Vector materials = materialsModel.getMaterial();

    addMaterialImages(imagesModel, materials);

    return imagesModel;
  }

//----------------------------------------------------------------------------

  private void addMaterialImages(ImagesModel imagesModel, Vector materials)
  {
    // Recurses into alternate materials. An image name already present is not added twice.
    if (materials == null)
      return;

    MaterialModel materialModel;
    String image;

    for (int i=0; i<materials.size(); i++)
    {
      materialModel = (MaterialModel) materials.elementAt(i);
      if ((image = materialModel.getImage()) != null)
        if (imagesModel.getImage(image) == null)
        {
          ImageModel imageModel = new ImageModel(imagesModel, image);
          // The new WebModel is built around the image model and is not kept in a variable here.
          new WebModel(imageModel);
          imagesModel.addImage(imageModel);
        }
      addMaterialImages(imagesModel, materialModel.getAlternateMaterials());
    }
  }

//----------------------------------------------------------------------------

  private Image rescaleToPowerOfTwo(String imageName, Image image)
  {
    // Returns the same instance when both sides already equal their rounded values, and a rescaled
    // copy otherwise, e.g. 600 × 540 becomes 1024 × 512.
    if(image == null)
      return null;

    int w = image.getWidth(null);
    int h = image.getHeight(null);

    int newW = roundToPowerOfTwo(w);
    int newH = roundToPowerOfTwo(h);
    if(newW == w && newH == h)
      return image;
    else
    {
      System.err.println("MasterModelCompressor: Image " + (imageName) + " of size " + w + "x" + h + " is rescaled to power of 2: " + newW + "x" + newH);
      BufferedImage rescaled = ImageRescaler.rescale(image, 0f, newW, newH);
      return rescaled;
    }
  }

//----------------------------------------------------------------------------

  private int roundToPowerOfTwo(int value)
  {
    // Rounds up to the next power of two unless the value is less than 10% above the power below.
    // For example, 600 gives 1024 because 600/512 = 1.17, and 540 gives 512 because 540/512 =
    // 1.05. Any value above 2048, such as 3000, falls out of the loop and gets 2048.
    int MAX_POWER = 12; //4096 is never returned, results are capped at 2048
    for(int i = 0; i < MAX_POWER; i++)
    {
      int p = 1 << i;
      if(value == p)
        return value;
      if(p > value)
      {
        float c = (float)(value) / (1 << (i-1)); //power of two (closest)
        if(c < 1.10f) //less than 10%
          return 1 << (i-1);
        if(p < (1 << MAX_POWER))
          return p;
        else return 1 << (i-1);
      }
    }
    return 1 << (MAX_POWER - 1);
  }

//----------------------------------------------------------------------------

  private void loadImagePixels() throws InterruptedException
  {
    //grab pixels
    ImageWaiter.waitForPixels(image, 5 * 60 * 1000); //5 minutes

    // Works on the this.image field and overwrites width, height and rgbPixels, so it must run
    // after this.image has been replaced.
    width = image.getWidth(null);
    height = image.getHeight(null);
    rgbPixels = new int[width * height];
    PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, rgbPixels, 0, width);
    pg.grabPixels();
  }


    /**
     * Copies the pixels row by row into a new ARGB image with every alpha byte set to 255, e.g.
     * 0x80123456 becomes 0xFF123456. The source array is left unchanged.
     */
    public static BufferedImage eraseAlpha(int width, int height, int[] originalImagePixels)
    {
BufferedImage erasedAlpha = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

    int[] pix = new int[width];

    for(int h = 0; h < height; h++)
    {
            System.arraycopy(originalImagePixels, h * width, pix, 0, width);

      for(int r = 0; r < width; r++)
        pix[r] = pix[r] | 0xFF000000; //255

            erasedAlpha.setRGB(0, h, width, 1, pix, 0, width);
      }


            return erasedAlpha;
    }

  /**
   * Matches names ignoring case and recurses into alternate materials, so every material that used
   * oldName points to newName afterwards.
   */
  private void renameMaterialImage(Vector mats, String oldName, String newName)
  {
    if(mats == null)
      return;

    for(int i = 0; i < mats.size(); i++)
    {
      MaterialModel material = (MaterialModel)mats.elementAt(i);
      if(material.getImage() != null)
        if(material.getImage().equalsIgnoreCase(oldName))
          material.setImage(newName);
      renameMaterialImage(material.getAlternateMaterials(), oldName, newName);
    }
  }
}
