package com.brivorio.compress.image;

import com.brivorio.compress.MasterModelCompressor;
import com.brivorio.i18n.Translator;
import com.brivorio.master.model.EllipticalHermiteLoftModel;
import com.brivorio.master.model.FacesModel;
import com.brivorio.master.model.GroupModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.ui.progress.IntervalProgressListener;
import com.keypoint.PngEncoder;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This builder packs the model's images into a limited number of composite
 * images. Composites are filled one after another; when the images do not all
 * fit, a larger composite size is tried first and then the common scale
 * factor applied to the images is reduced and the whole procedure restarts.
 * When the last composite still has free space, the scale factor is increased
 * again. Finally the UVs and the material images are remapped to the
 * composites.
 */
public class CompositeTextureBuilder extends CompositeImageBuilder
{

  /**
   * Static and shared by every builder; the constructor switches it to the ".JWL.JPG" form when
   * the JWL codec is on.
   */
  public static String COMPOSITE_IMAGE_NAME =
    COMPOSITE_IMAGE_GENERIC_NAME + ".JPG";
  private float singleCompositeLimit;
  private int compositeCount;
  private int currentIndex; // index of current composite being built
  private int usedCompositeCount = 0; // index of composites used
  private CompositeImage[] composites;
  private HashSet [] imageSetsPerComposite;
  private HashSet placedImages;
  static Class compositeConverterClass;

  /**
   * instanciates the builder.
   *
   * @param model
   * @param usePresetScale  whether to use the scale preset in the model
   * @param textureSizeLimit overall texture size limit
   * @param singleCompositeLimit  size limit of each composite built
   *
   */
  public CompositeTextureBuilder(MasterModel model, boolean usePresetScale,
    float textureSizeLimit,
    float singleCompositeLimit,
    boolean LARGE_FORMAT_MODEL)
  {
    super(model, usePresetScale, textureSizeLimit, LARGE_FORMAT_MODEL);
    this.singleCompositeLimit = singleCompositeLimit;
    computeSizeLimits(singleCompositeLimit);
    // One composite per singleCompositeLimit, rounded to nearest, plus one when more than 10% of
    // the overall limit is left over; e.g. limits 9 and 4 give round(2.25) = 2, and 9 - 8 = 1 >
    // 0.9, so 3.
    compositeCount = Math.round(textureSizeLimit / singleCompositeLimit);
    if ((textureSizeLimit - (singleCompositeLimit * compositeCount)) >
      (textureSizeLimit * 0.1f))
    {
      compositeCount++;
    }
    composites = new CompositeImage[compositeCount];

    // This is a static setting, so it also applies to any other user of CodecConstants.
    CodecConstants.LAYOUT_OPTIMIZATION_TIME_LIMIT = 200;
    // the composite names use the ".JWL.JPG" extension
    // when the JWL codec is used.
    if (MasterModelCompressor.USE_JWL)
    {
      // buildCompositeName keeps the part of this name from its first dot, so the per-composite
      // names take this extension as well.
      COMPOSITE_IMAGE_NAME = COMPOSITE_IMAGE_GENERIC_NAME + ".JWL.JPG";
    }
    if (textureSizeLimit >= 20.0f)
    {
      SCALE_MULTIPLIER_FOR_LFM = 2.0f;
    }
  }

  /**
   * creates the composite images.
   */
  public int perform()
  {
    return perform(null);
  }

  /**
   * creates the composite images, calculating progress by named task intervals
   */
  public int perform(IntervalProgressListener progressListener)
  {
    // tProcess is assigned here and never read afterwards.
    long tProcess = System.currentTimeMillis();
    if (progressListener != null)
    {
      // The converter class is looked up once and cached in the static field; the task runs from 0
      // to 10 and is completed with 10 at the end.
      progressListener.start(Translator.get(
        (compositeConverterClass != null ? 
          compositeConverterClass : 
          (compositeConverterClass = loadClass("com.brivorio.compress.image.CompositeImageModelConverter"))), 
         "prgCompositingTextures"), 0, 10);
    }
    // The shared size limit is lifted to Integer.MAX_VALUE while composites are built; this saved
    // value is put back once all composites are encoded.
    int previousSizeLimit = CodecConstants.MAXIMAL_SIZE_OF_THE_COMPOSITE_IMAGE;
    super.init();

    // With one image or none nothing is composited: usedCompositeCount stays 0, so no composite is
    // written and UVs and materials keep their images.
    if (this.compositedNames.size() > 1)
    {
      boolean ok = false;
      // currentScale is always the square root of squareScale, so each 0.9 step cuts image area by
      // 10%; e.g. 0.9 gives about 0.949, and 0.81 gives 0.9.
      float squareScale = 1;
      float currentScale = 1;
      // Collected across all composites and all passes; the first composite's list object is
      // reused and extended with putAll.
      Hashtable solidList = null;
      int nextSizeIndex;
      boolean adjustingLast;
      boolean adjustLast;
      O:
      do // start whole procedure one again if scale factor changed
      {
        nextSizeIndex = -1; // first composite size to start with
        adjustingLast = false;
        adjustLast = true; // will become false when readjusting last composite
        int nFailedCompositions = 0; // consecutive images that did not fit the current composite
        super.images.removeCompositeImages(false);
        this.placedImages = new HashSet();
        this.imageSetsPerComposite = new HashSet[ this.compositeCount ];

        for (int j = 0; j < this.compositeCount; j++)
        {
          this.imageSetsPerComposite[ j ] = new HashSet();
        }
        this.currentIndex = 0;
        // A composite is retried by decrementing currentIndex before the increment at the loop
        // end.
        C:
        while (this.currentIndex < this.compositeCount)
        {
          // start the current composite from scratch
          this.placedImages.removeAll(this.imageSetsPerComposite[ this.currentIndex ]);
          this.imageSetsPerComposite[ this.currentIndex ].clear();
          nFailedCompositions = 0;
          // working copy of current size:
          int sizeIndex;
          if (nextSizeIndex == -1)
          {
            // Only an untouched scale of exactly 1 picks the smallest fitting size; any reduced or
            // raised scale starts at sizeIndexLimit.
            if (currentScale == 1)
            {
              sizeIndex = this.chooseSizeIndex(); // starting a new pass
            }
            else
            {
              sizeIndex = this.sizeIndexLimit; // starting a new pass
            }
          }
          else
          {
            sizeIndex = nextSizeIndex;
          }
          // working copy of the size arrays
          int tileSize = this.sizeTable[sizeIndex][0];
          int compositeW = this.sizeTable[sizeIndex][1];
          int compositeH = this.sizeTable[sizeIndex][2];

          // create a new composite, add as many compatible images as possible
          this.composites[this.currentIndex] = new CompositeImage(
            this.buildCompositeName(this.currentIndex), 0, currentScale, 
            tileSize, compositeW, compositeH, super.model, 
            super.model.getDataSource(), super.largeFormat, false);
          this.composites[this.currentIndex].setImageRepository(this.
            imageRepository);
          this.composites[this.currentIndex].setImageMaskRepository(
            this.imageMaskRepository);
          ok = true;
          boolean increaseSize = false;
          // leaving this block early retries the current composite
          I:
          {
            for (int j = 0; j < this.compositedNames.size(); j++)
            {
              String imageName = (String) this.compositedNames.elementAt(j);
              if (this.placedImages.contains(imageName))
              {
                continue;
              }
              int imageWidth = ((Integer) this.widths.get(imageName)).intValue();
              int imageHeight = ((Integer) this.heights.get(imageName)).
                intValue();
              boolean preserveActualScale = this.preservedScaleNames.contains(
                imageName);
              int maxSize = Math.max(compositeW, compositeH);
              // The image alone is larger than the composite at this scale; at the largest allowed
              // size this ends the pass so the scale is reduced.
              if (((imageWidth * currentScale) > maxSize) ||
                ((imageHeight * currentScale) > maxSize))
              {
                if (!adjustingLast)
                {
                  if (sizeIndex >= this.sizeIndexLimit)
                  {
                    break C; // no larger size left: the scale factor is reduced
                  }
                  ok = false;
                  nextSizeIndex = sizeIndex + 1;
                }
                else
                { // undo scale increase made to fill the last composite
                  squareScale *= 0.9f;
                  currentScale = (float) Math.sqrt(squareScale);
                  adjustLast = false;
                }
                this.currentIndex--;
                break I;
              }
              this.composites[this.currentIndex].addImage(imageName, imageWidth,
                imageHeight, preserveActualScale);

              // Applied before each createComposite call, since the limit is global.
              CodecConstants.MAXIMAL_SIZE_OF_THE_COMPOSITE_IMAGE =
                Integer.MAX_VALUE;

              this.composites[this.currentIndex].setAllowedInterruption(true);
              this.composites[this.currentIndex].setListOfSolid(solidList);

              // False means the image did not fit; the branches below decide between a smaller
              // scale, a larger size or skipping the image.
              ok = this.composites[this.currentIndex].createComposite();
              if (ok) // composite ok
              {
                this.placedImages.add(imageName);
                this.imageSetsPerComposite[ this.currentIndex ].add(imageName);
                nFailedCompositions = 0;
                if (solidList == null)
                {
                  solidList =
                    this.composites[this.currentIndex].getCompositeMap().
                    getListOfSolid();
                }
                else
                {
                  solidList.putAll(
                    this.composites[this.currentIndex].getCompositeMap().
                    getListOfSolid());
                }
                continue;
              } // composite build would exceed max size
              else if (adjustingLast)
              {
                adjustingLast = false;
                adjustLast = false;
                squareScale *= 0.9f;
                currentScale = (float) Math.sqrt(squareScale);
                ok = false;
                this.currentIndex--;
                break I;
              }
              else if (sizeIndex < this.sizeIndexLimit) // don't adjust scale yet, try a larger composite size before resorting to reducing scale factor
              {
                nextSizeIndex = sizeIndex + 1;
                this.currentIndex--;
                break I;
              }
              // At the largest size the image is dropped from this composite and left for the next
              // one; eight consecutive misses mark the composite as full.
              nFailedCompositions++;
              this.composites[this.currentIndex].removeImage(imageName);
              if (nFailedCompositions >= 8)
              {
                break;
              }
            }

            // Updated after every composite, so it always counts the composites filled in this
            // pass.
            this.usedCompositeCount = this.currentIndex + 1;
            if (placedImages.size() == this.compositedNames.size())
            {
              float freeSpace = this.composites[this.currentIndex].getFreeSpace();
              // space left on the last composite: rebuild it with a larger scale
              if (freeSpace > 0.05 && adjustLast)
              {
                adjustingLast = true;
                squareScale /= 0.9f;
                currentScale = (float) Math.sqrt(squareScale);
                ok = false;
                this.currentIndex--;
              }
              else
              {
                break C; // all images placed
              }
            }
            else
            {
              nextSizeIndex = -1; // next composite chooses its own size
            }
          }
          this.currentIndex++;
        } // end while (add one composite)

        // The loop also ends when all composites are used; if images remain, the whole procedure
        // restarts at a 10% smaller area.
        if (this.placedImages.size() == this.compositedNames.size())
        {
          ok = true;
        }
        else
        {
          squareScale *= 0.9f;
          currentScale = (float) Math.sqrt(squareScale);
          ok = false;
        }

        if (ok)
        {
          // shrink each composite while its content fits in half the size
          for (int j = 0; j < this.usedCompositeCount; j++)
          {
            int maxX = -1;
            maxX = this.composites[ j ].getMaxX();
            // Halves each side while the content still fits in half; e.g. width 1024 with maxX 300
            // becomes 512, since 300 is not within 256.
            while (maxX <= this.composites[ j ].compositeWidth / 2)
            {
              this.composites[ j ].compositeWidth /= 2;
            }
            int maxY = -1;
            maxY = this.composites[ j ].getMaxY();
            while (maxY <= this.composites[ j ].compositeHeight / 2)
            {
              this.composites[ j ].compositeHeight /= 2;
            }
          }
          break O; // build successful. now creating composite image data
        }
      }
      while (true);
    }
    // create composite images
    for (int j = 0; j < this.usedCompositeCount; j++)
    {
      int compositeWidth = this.composites[j].getCompositeMap().getWidth();
      int compositeHeight = this.composites[j].getCompositeMap().getHeight();
      BufferedImage image = this.composites[j].getCompositeImage();
      // if USE_JWL, store the composite as PNG
      if (MasterModelCompressor.USE_JWL)
      {
        this.storeCompositeImage(this.composites[j].getID(), image);
      }
      else
      {
        this.encodeImage(this.composites[j].getID(), image);
      }
      // Quantization follows only the first composite's larger side.
      if (j == 0)
      {
        this.updateQuantization(Math.max(compositeWidth, compositeHeight));
      }
      image.flush();
      image = null;
    }
    CodecConstants.MAXIMAL_SIZE_OF_THE_COMPOSITE_IMAGE = previousSizeLimit;
    // UVs must be remapped first: that step finds composites through the materials' original image
    // names, which replaceWithComposite overwrites.
    this.recalculateUVs(super.model.getObjects().getObject());
    this.replaceWithComposite(super.materials.getMaterial());
    // The repository is released here, so it is not available to a later call.
    this.imageRepository.flush();
    this.imageRepository = null;
    if (progressListener != null)
    {
      progressListener.completed(10);
    }
    return 1;
  }

  /**
   * Determines index of the smallest size in sizeTable that will accept the
   * largest dimension of the images not yet placed  */
  private int chooseSizeIndex()
  {
    int maxSize = 0;

    for (int j = 0; j < this.compositedNames.size(); j++)
    {
      String imageName = (String) this.compositedNames.elementAt(j);
      if (this.placedImages.contains(imageName))
      {
        continue;
      }

      int imageWidth = ((Integer) this.widths.get(imageName)).intValue();
      int imageHeight = ((Integer) this.heights.get(imageName)).intValue();
      if (imageWidth > maxSize)
      {
        maxSize = imageWidth;
      }
      if (imageHeight > maxSize)
      {
        maxSize = imageHeight;
      }
    }

    for (int j = 0; j < this.sizeTable.length; j++)
    {
      int width = this.sizeTable[j][1];
      int height = this.sizeTable[j][2];
      if ((width >= maxSize) || (height >= maxSize))
      {
        return j;
      }
    }
    return this.sizeTable.length - 1;
  } // end chooseSizeIndex()

  /**
   * Index 2 yields the generic name, "_2", then COMPOSITE_IMAGE_NAME from its first dot on.
   */
  private String buildCompositeName(int compositeIndex)
  {
    int index = COMPOSITE_IMAGE_NAME.indexOf(".");
    return CompositeImageBuilder.COMPOSITE_IMAGE_GENERIC_NAME + "_" +
      compositeIndex + COMPOSITE_IMAGE_NAME.substring(index);
  }

  /**
   * Walks objects and, through getObject, their children; every object is marked dirty even when
   * its UVs are not changed.
   */
  private void recalculateUVs(Vector objects)
  {
    ObjectModel objectModel;
    MeshModel mesh;
    boolean[] recalculated;

    for (int j = 0; j < objects.size(); j++)
    {
      objectModel = (ObjectModel) objects.elementAt(j);
      mesh = objectModel.getCurrentMesh();
      // objects without mesh and elliptical lofts keep their UVs
      if (mesh != null && !(mesh instanceof EllipticalHermiteLoftModel))
      {
        FacesModel facesModel = mesh.getFaces();
        if (facesModel == null)
        {
          continue;
        }
        int[] face = facesModel.getFaceTable();
        float[] uv = mesh.getMaps().getMapTable();

        // One flag per (u, v) pair, shared by all groups of this mesh.
        recalculated = new boolean[uv.length / 2];
        Vector group = facesModel.getGroup();
        int faceOffset = 0;
        GroupModel grModel;
        for (int k = 0; k < group.size(); k++)
        {
          grModel = (GroupModel) group.elementAt(k);
          int faceCount = grModel.getCount();
          String materialID = grModel.getMaterial();
          if (materialID != null)
          {
            MaterialModel material = super.materials.getMaterial(materialID);
            String imageID = material.getImage();

            if (imageID != null)
            {
              int compositeIndex = this.hasAlphaChannel(imageID);
              if (compositeIndex != -1)
              {
                boolean found =
                  this.composites[compositeIndex].setSubImageForUV(imageID);
                if (found)
                {
                  recalculateFaceUVs(this.composites[compositeIndex],
                    face, facesModel.getFaceTableStride(), uv, faceOffset,
                    faceCount, recalculated);
                }
              }
            }
          }
          // Advanced for every group, with or without material, so offsets stay aligned with the
          // face table.
          faceOffset += faceCount;
        }

        // Writes back the same array that was modified in place.
        mesh.getMaps().setMapTable(uv);
      }
      super.model.getObjects().setMaterialsDirty();
      objectModel.setDirty();
      this.recalculateUVs(objectModel.getObject());
    }
  }

  /**
   * Returns the index of the used composite holding the image, or -1.
   */
  private int hasAlphaChannel(String imageName)
  {
    for (int j = 0; j < this.usedCompositeCount; j++)
    {
      if (this.imageSetsPerComposite[ j ].contains(imageName))
      {
        return j;
      }
    }
    return -1;
  }

  /**
   * Recurses into alternate materials; a null list ends the branch.
   */
  private void replaceWithComposite(Vector mats)
  {
    if (mats == null)
    {
      return;
    }

    for (int j = 0; j < mats.size(); j++)
    {
      MaterialModel material = (MaterialModel) mats.elementAt(j);
      if (material.getImage() != null &&
        (this.compositedNames.contains(material.getImage())
          ))
      {
        // search for the composite
        int compositeIndex = this.hasAlphaChannel(material.getImage());
        if (compositeIndex != -1)
        {
          material.setImage(this.buildCompositeName(compositeIndex));
        }
      }
      replaceWithComposite(material.getAlternateMaterials());
    }
  }

  /**
   * The PNG bytes are stored under imageName and the web model takes the composite's pixel size.
   */
  protected byte[] storeCompositeImage(String imageName, BufferedImage image)
  {
    byte[] bytes = new PngEncoder(image).pngEncode();
    super.model.getDataSource().putBytes(imageName, bytes);
    super.images.getWebModel(imageName).setWidth(image.getWidth());
    super.images.getWebModel(imageName).setHeight(image.getHeight());
    return bytes;
  }

  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // The checked exception is rethrown as an error, keeping it as the cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
