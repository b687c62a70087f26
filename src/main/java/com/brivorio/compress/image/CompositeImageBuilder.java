package com.brivorio.compress.image;

import com.brivorio.formats.u3d.exporterlite.EhlLoftProcessor;
import com.brivorio.i18n.Translator;
import com.brivorio.image.JpegEncoder;
import com.brivorio.master.model.EllipticalHermiteLoftModel;
import com.brivorio.master.model.FacesModel;
import com.brivorio.master.model.FilterMaterialModel;
import com.brivorio.master.model.GroupModel;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.ImagesModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MaterialsModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.ObjectsModel;
import com.brivorio.master.model.SelectModel;
import com.brivorio.master.model.SequenceModel;
import com.brivorio.master.model.SequencesModel;
import com.brivorio.master.model.SubImageModel;
import com.brivorio.master.model.WaypointModel;
import com.brivorio.master.model.WebModel;
import com.brivorio.ui.progress.IntervalProgressListener;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Creates composite images from disparate maps.
 * The composite image contains the packed maps in a single file;
 * the UVs of the affected meshes are remapped into it.
 **/
public class CompositeImageBuilder
{
	public static String COMPOSITE_IMAGE_GENERIC_NAME = "COMPOSITE_TEXTURE";
	public static String COMPOSITE_IMAGE_NAME = COMPOSITE_IMAGE_GENERIC_NAME + ".JPG";
	/**
	 * This multiplies the stored scale for large format models; the result is capped at 1 so
	 * images are never enlarged.
	 */
	public static float SCALE_MULTIPLIER_FOR_LFM = 1.5f;

	protected MasterModel model;
	private boolean usePresetScale;
	private float textureSizeLimit;
	/** True for large format models (uses the large size table) */
	protected boolean largeFormat = false;
	private int pendingCount = 0;
	/** the Images model */
	protected ImagesModel images;
	protected MaterialsModel materials;
	private CompositeImage composite;
	/** composite images already present in the model */
	private Vector compositeImages;
	private int[] pixels;
	private Image image;
	private Vector processedImages = new Vector();

	/** Names of the images in the composite */
	protected Vector compositedNames = new Vector();
	protected Hashtable widths = new Hashtable();
	protected Hashtable heights = new Hashtable();
	/** Names of the images that must not be rescaled while existing in composite */
	protected HashSet preservedScaleNames = new HashSet();

	protected ImageCache imageRepository = null;
	protected MaskCache imageMaskRepository = null;

	protected int maxTileSize;
	protected int sizeIndexLimit;

	// format: {tile, width, height},
	private int smallSizeTable[][] = {
		{64, 512, 512}, {64, 1024, 512}, {64, 1024, 1024}, {64, 2048, 1024}, {64, 2048, 2048}, {64, 3072, 2048}, {64, 3072, 3072}, {64, 4096, 3072}, {64, 4096, 4096}, {64, 5120, 4096}, {64, 5120, 5120}, {64, 6144, 5120}, {64, 6144, 6144}
		};
	private int largeSizeTable[][] = {
		{64, 512, 512}, {64, 1024, 512}, {64, 512, 1024}, {64, 1024, 1024}, {64, 2048, 1024}, {64, 1024, 2048}, {64, 2048, 2048}, {64, 4096, 2048}, {64, 2048, 4096}, {64, 4096, 4096}, {64, 8192, 4096}, {64, 4096, 8192}, {64, 8192, 8192}
		};
	protected int sizeTable[][] = smallSizeTable;

	public CompositeImageBuilder(MasterModel masterModel, boolean usePresetScale, float textureSizeLimit, boolean LARGE_FORMAT_MODEL)
	{
		this.model = masterModel;
		this.usePresetScale = usePresetScale;
		this.textureSizeLimit = textureSizeLimit;
		this.largeFormat = LARGE_FORMAT_MODEL;
		if (LARGE_FORMAT_MODEL)
		{
			sizeTable = largeSizeTable;
		}
		imageRepository = new ImageCache(masterModel);
		imageMaskRepository = new MaskCache();
		computeSizeLimits(textureSizeLimit);
	} //end of CompositeImageBuilder

	/**
	 * Sets maxTileSize to the longer side of the largest table entry within the limit; every
	 * registered image is clamped to it.
	 */
	protected void computeSizeLimits(float textureSizeLimit)
	{
		int i;
		for (i = 0; i < sizeTable.length; i++)
		{
			int w = sizeTable[i][1];
			int h = sizeTable[i][2];
			// The limit is in megapixels. With textureSizeLimit 4 the bound is 4194304 pixels; in
			// the small table 2048x2048 passes and 3072x2048 breaks at i = 5, so sizeIndexLimit is
			// 4 and maxTileSize is 2048. The scan relies on the tables being ordered by
			// non-decreasing area.
			if (w * h > textureSizeLimit * 1024 * 1024)
			{
				break;
			}
		}
		int w = sizeTable[i - 1][1];
		int h = sizeTable[i - 1][2];
		maxTileSize = Math.max(w, h);
		sizeIndexLimit = i - 1;
	}

	public void init()
	{
		// Find the images that should be composited
		materials = model.getMaterials();
		images = model.getImages();
		compositeImages = images.getCompositeImages();
		if (compositeImages == null)
		{
			compositeImages = new Vector();
		}
		float rescaleQuality = images.getDefaultQualityAutoRescale();

		compositedNames = new Vector();
		Vector materialList = materials.getMaterial();
		MaterialModel material;
		for (int i = 0; i < materialList.size(); i++)
		{
			material = (MaterialModel) materialList.elementAt(i);
			String imageName = material.getImage();
			if (imageName == null || imageName.equals(EhlLoftProcessor.EHL_TEXTURE))
			{
				// don't composite unused elements
				continue;
			}

			// Cleared per material so TiledRescaler never receives pixels grabbed for a previous
			// material's image.
			this.pixels = null;

			registerMaterial(material, rescaleQuality);
		}
	}

	/**
	 * Creates composite images and
	 * writes to the model's data source.
	 * Uses <code>CompositeImage</code> to
	 * perform the actual composition.
	 * @return 1.
	 */
	public int perform()
	{
		return perform(null);
	}

	/**
	 * Creates composite images and
	 * writes to the model's data source.
	 * Uses <code>CompositeImage</code> to
	 * perform the actual composition.
	 * @param progressListener <code>IntervalProgressListener</code>.
	 * @return 1.
	 */
	public int perform(IntervalProgressListener progressListener)
	{
		if (progressListener != null)
		{
			// The converter class is loaded once and cached, then used as the key for the
			// translated progress text.
			progressListener.start(Translator.get(converterClass == null ? (converterClass = loadClass("com.brivorio.compress.image.CompositeImageModelConverter")) : converterClass, "prgCompositingTextures"), 0.0, 10.0);
		}
		int progressCount = 0;
		int previousSizeLimit = CodecConstants.MAXIMAL_SIZE_OF_THE_COMPOSITE_IMAGE;

		init();
		// With fewer than two images nothing is packed, but the size limit is still restored and
		// the cache flushed.
		if (compositedNames.size() > 1)
		{
			// composite must pack at least two images

 			// Depending on the amount of input imagery, it is possible that the total
 			// resolution of the source may exceed the composite image size.
 			// Retry the composite process with a larger size or a reduced scale
 			// if composite creation failed
			boolean increasing = true;
			float areaFactor = 1.0f;
			float scale = 1.0f;
			int sizeIndex = 0;
			int tileSize = sizeTable[sizeIndex][0];
			int w = sizeTable[sizeIndex][1];
			int h = sizeTable[sizeIndex][2];

			Hashtable listOfSolid = null;
			while (true)
			{
				// Earlier composites, including a failed previous attempt, are removed so each
				// retry starts from an empty set.
				images.removeCompositeImages(false);

				composite = new CompositeImage(COMPOSITE_IMAGE_NAME, 0, scale, tileSize, w, h, model, model.getDataSource(), largeFormat, false);
				composite.setImageRepository(imageRepository);
				composite.setImageMaskRepository(imageMaskRepository);

				boolean createSucceeded = true;
				for (int i = 0; i < compositedNames.size(); i++)
				{
					String imageName = (String) compositedNames.elementAt(i);
					int nominalWidth = ((Integer) widths.get(imageName)).intValue();
					int nominalHeight = ((Integer) heights.get(imageName)).intValue();
					boolean preserveActualScale = preservedScaleNames.contains(imageName);
					int maxSize = Math.max(w, h);
					// A sub-image whose scaled side exceeds the composite side can never fit, so
					// the attempt fails before packing and a larger size is tried.
					if (nominalWidth * scale > maxSize || nominalHeight * scale > maxSize)
					{
						// tile size is too big for this composite dimension --> need to increase composite size
						createSucceeded = false;
						break;
					}
					composite.addImage(imageName, nominalWidth, nominalHeight, preserveActualScale);
				}

				int needsTiles = 0;
				if (createSucceeded)
				{
					// disable unneeded size limit checks
					CodecConstants.MAXIMAL_SIZE_OF_THE_COMPOSITE_IMAGE = Integer.MAX_VALUE;
					composite.setAllowedInterruption(true);
					composite.setListOfSolid(listOfSolid);
					createSucceeded = composite.createComposite();
					needsTiles = composite.getActualTileCount();
					// The solid list is taken from the first attempt that reaches createComposite
					// and is handed to every later attempt.
					if (listOfSolid == null)
					{
						listOfSolid = composite.getCompositeMap().getListOfSolid();
					}

					if (progressListener != null)
					{
						progressListener.completed(++progressCount);
					}
				} //end of if

				if (!createSucceeded)
				{
					boolean sizeDeclared = false;
					// at first attempt to find greater composite size than the current one
					if (increasing && sizeIndex < sizeTable.length - 1 && w * h < textureSizeLimit * 1024 * 1024)
					{
						// looking for greater composite to use all texture tiles for each image
						int origSizeIndex = sizeIndex;
						boolean hasMore;
						boolean cantFitAllImages;
						boolean lessThanLimit;
						do
						{
							sizeIndex++;
							tileSize = sizeTable[sizeIndex][0];
							w = sizeTable[sizeIndex][1];
							h = sizeTable[sizeIndex][2];
							hasMore = sizeIndex < sizeTable.length - 1;
							// The loop stops at the first larger entry with more tiles than the
							// last attempt needed, at the table end, or past the limit.
							cantFitAllImages = needsTiles >= w / tileSize * h / tileSize;
							lessThanLimit = w * h <= textureSizeLimit * 1024 * 1024;
						} while (hasMore && cantFitAllImages && lessThanLimit);

						// The step went past the limit, so it falls back one entry and stops
						// growing for the rest of the loop.
						if (!lessThanLimit)
						{
							// the greater composite map cannot be used; the previous (less size) composite map
							//  will provide better packing
							sizeIndex--;
							tileSize = sizeTable[sizeIndex][0];
							w = sizeTable[sizeIndex][1];
							h = sizeTable[sizeIndex][2];
							increasing = false;
						}

						// the larger composite has enough tiles for all images
						if (!cantFitAllImages)
						{
							sizeDeclared = true;
						}
						if (!hasMore)
						{
							increasing = false;
						}
					}
					if (!sizeDeclared)
					{
						// the composite cannot grow any more, so the texture resolution is decreased instead;
						//  after the first estimate the covered area is reduced by 10% each time
						if (scale == 1.0f && needsTiles != 0)
						{
							w = sizeTable[sizeIndex][1];
							h = sizeTable[sizeIndex][2];
							int needsPixels = (w / tileSize) * (h / tileSize);
							areaFactor = (float) needsPixels / (float) needsTiles;
						}
						else
						{
							areaFactor *= 0.9f;
						}
						// scale both dimensions by the square root of the area factor
						scale = (float) Math.sqrt(areaFactor);
					}
				} //end of if (!createSucceeded)
				if (createSucceeded)
				{
					break;
				}
			} //end of While

			// Draw the composite
			int compositeWidth = composite.getCompositeMap().getWidth();
			int compositeHeight = composite.getCompositeMap().getHeight();

			BufferedImage compositeBitmap = composite.getCompositeImage();

			if (progressListener != null)
			{
				progressListener.completed(++progressCount);
			}
			encodeImage(composite.getID(), compositeBitmap);
			updateQuantization(Math.max(compositeWidth, compositeHeight));
			recalculateUVs(model.getObjects().getObject());
			// This must run after recalculateUVs, because that step still looks up each material's
			// original image name to find its sub-image; once replaced, every composited material
			// names the composite.
			replaceWithComposite(materials.getMaterial());
			composite = null;

			compositeBitmap.flush();
			compositeBitmap = null;
		} //end of if (compositedNames.size() > 1)
		CodecConstants.MAXIMAL_SIZE_OF_THE_COMPOSITE_IMAGE = previousSizeLimit;

		imageRepository.flush();
		// The cache is released here, so the builder holds no image cache after perform returns.
		imageRepository = null;

		if (progressListener != null)
		{
			progressListener.completed(10.0);
		}
		return 1;
	} //end of perform()

	protected byte[] encodeImage(String imageName, BufferedImage bitmap)
	{
		// Normal models always use quality 90 with 4:4:4; large format models take both settings
		// from the images model.
		float jpgQuality = (float) 90;
		String subsampling = "444";
		if (largeFormat)
		{
			jpgQuality = images.getDefaultJPEGQualityLFM();
			if (images.getDefaultJPEGSubsamplingLFM())
			{
				subsampling = "411";
			}
			else
			{
				subsampling = "444";
			}
		}
		// The chosen subsampling is handed to the encoder as a numeric code.
		int subsamplingFactor = subsampling.equals("411") ? 1041 : 1092;

		byte[] bytes = JpegEncoder.encode(bitmap, Math.round(jpgQuality), subsamplingFactor, 1.0f);	// encoded jpeg file

		model.getDataSource().putBytes(imageName, bytes);

		// The web model records the actual encoded bitmap size.
		images.getWebModel(imageName).setWidth(bitmap.getWidth());
		images.getWebModel(imageName).setHeight(bitmap.getHeight());
		return bytes;
	} //end of encodeImage()

	private void registerMaterial(MaterialModel material, float rescaleQuality)
	{
		String imageName = material.getImage();

		if (imageName == null)
		{
			return;
		}

		// An image shared by several materials, or by alternates, is registered only once.
		if (processedImages.contains(imageName))
		{
			return;
		}

		// decide if image is compositable
		ImageModel imageModel = images.getOrCreateImage(imageName);

		if ((imageModel != null) &&
			!isCompositable(imageModel, imageName))
		{
			return;
		}

		if (imageModel != null)
		{
			if (usePresetScale && imageModel.isInComposite())
			{
				if (compositedNames.contains(imageName))
				{
					return;
				}
				SubImageModel subImage = findSubImage(imageName);

				ImageModel compositeImageModel = findCompositeOwner(imageName);
				// This is 0 when no existing composite owns the sub-image.
				float compositeScale = compositeImageModel == null ? 0 : compositeImageModel.getScale();

				if (subImage != null)
				{
					float scale = 1.0f;
					float newScale = compositeScale;

					if (newScale == 0)
					{
						newScale = 1.0f;
					}

					// get sub-image dimensions in cells
					int wTiles = subImage.getWidth();
					int hTiles = subImage.getHeight();

					compositedNames.add(imageName);
					if (largeFormat)
					{
						scale = SCALE_MULTIPLIER_FOR_LFM;
						newScale *= scale;
						if (newScale > 1)
						{
							newScale = 1.0f;
						}
					}

					// The size comes from the sub-image's cell count at 32 pixels per cell, e.g.
					// 5x3 cells give 160x96, or 240x144 with the 1.5 large-format multiplier, then
					// clamped to maxTileSize.
					int w = (int) (wTiles * 32 * scale);
					int h = (int) (hTiles * 32 * scale);
					if (w > maxTileSize)
					{
						w = maxTileSize;
					}
					if (h > maxTileSize)
					{
						h = maxTileSize;
					}
					widths.put(imageName, new Integer(w));
					heights.put(imageName, new Integer(h));
					return;
				}
			}
		}
		else
		{
			imageModel = new ImageModel(images, imageName);
			images.addImage(imageModel);
		}
		// This drops the bitmap kept by hasAlphaChannel or hasInvalidUVs, so the size is always
		// read from the repository, which is the same source hasInvalidUVs reloads from after
		// padding.
		image = null;

		// track whether the image has been rescaled
		float scale = 1.0f;

		Image bitmap = image;
		if (bitmap == null)
		{
			bitmap = imageRepository.getImage(imageName);
		}
		int w = bitmap.getWidth(null);
		int h = bitmap.getHeight(null);

		// Auto-rescaling applies only when the default quality is below 100.
		boolean autoRescale = rescaleQuality < 100.0f;

		// check if we are already scaled to desired image size
		// or if quality settings indicates we should leave scale unscaled.
		// This is determined by checking the cached model for the image
		if ((!usePresetScale || !largeFormat || imageModel.getWebModel().getCompressionType().equals("undefined")) &&
			(largeFormat || !imageModel.getWebModel().getCompressionType().equals("jpeg")))
		{
			// do nothing
		}
		else
		{
			autoRescale = false;

			scale = imageModel.getWebModel().getScale();	// used to compress and save
			if (largeFormat)
			{
				scale *= SCALE_MULTIPLIER_FOR_LFM;
				// never enlarge LFM above native resolution
				if (scale > 1.0f)
				{
					scale = 1.0f;
				}
			}

			w *= scale;
			h *= scale;
		} //end of else

		if (autoRescale)
		{
			float scaleOpt = new TiledRescaler(bitmap, pixels).rescale(rescaleQuality) / 100.0f;	// this scale is determined by the auto-rescale process
			scale = scaleOpt;
			WebModel webModel = imageModel.getWebModel();
			// For normal models the auto scale never exceeds a stored web scale below 1.
			if (!largeFormat && webModel.getScale() < 1)
			{
				scale = Math.min(scale, webModel.getScale());
			}

			w *= scale;
			h *= scale;
		}

		compositedNames.add(imageName);
		boolean preserve = true;

		// if image is too big, scale it down
		if (w > maxTileSize)
		{
			w = maxTileSize;
			preserve = false;
		}
		if (h > maxTileSize)
		{
			h = maxTileSize;
			preserve = false;
		}

		widths.put(imageName, new Integer(w));
		heights.put(imageName, new Integer(h));

		// Only images that were neither rescaled nor clamped keep their actual scale inside the
		// composite.
		if (scale == 1.0f && preserve)
		{
			preservedScaleNames.add(imageName);
		}

		processedImages.add(imageName);

		// add alternate material images as well
		Vector altMats = material.getAlternateMaterials();
		if (altMats != null)
		{
			for (int i = 0; i < altMats.size(); i++)
			{
				MaterialModel altMaterial = (MaterialModel) altMats.elementAt(i);
				registerMaterial(altMaterial, rescaleQuality);
			}
		}
	} //end of registerMaterial()

	/**
	 * Determines whether an image can be used in a
	 * composite image.
	 * @param imageName image to check.
	 * @return <code>true</code>  if the image does not
	 * have issues preventing its use in a composite.
	 */
	private boolean isCompositable(ImageModel imageModel, String imageName)
	{
		if (isEHLTexture(model, imageName))
		{
			if (imageModel != null)
			{
				System.err.println("Image " + imageName + " marked incomposable due to EHL texture");
				imageModel.setType("incomposable");
			}
			return false;
		}

		if (isFilteredTexture(imageName))
		{
			if (imageModel != null)
			{
				System.err.println("Image " + imageName + " marked incomposable due to filtered texture");
				imageModel.setType("incomposable");
			}
			return false;
		}

		if (hasAlphaChannel(imageName))
		{
			if (imageModel != null)
			{
				System.err.println("Image " + imageName + " marked incomposable due to it has alpha channel");
				imageModel.setType("incomposable");
				imageModel.setHasAlpha(true);
			}
			return false;
		}

		if (hasAlternateImage(imageName))
		{
			if (imageModel != null)
			{
				System.err.println("Image " + imageName + " marked incomposable due it is (or has) alternate image");
				imageModel.setType("incomposable");
			}
			return false;
		}

		// Never move this code before the above ones
		// (as uvRangeChecker.padImage() may change the content of the image)
		if (!imageModel.isInComposite() && hasInvalidUVs(imageName))
		{
			if (imageModel != null)
			{
				System.err.println("Image " + imageName + " marked incomposable due it's a repeating texture");
				imageModel.setType("incomposable");
			}
			return false;
		}
		return true;
	} //end of isCompositable()

	private boolean hasAlphaChannel(String imageName)
	{
		image = imageRepository.getImage(imageName);
		if (hasTransparency(image))
		{
			image = null;
			return true;
		}
		return false;
	} //end of hasAlphaChannel()

	private boolean hasTransparency(Image bitmap)
	{
		// Check for alpha channel
		loadPixels(bitmap);
		for (int i = pixels.length - 1; i >= 0; i--)
		{
			// check that alpha channel less than opaque (per pixel)
			if (((pixels[i] >> 24) & 0xff) < 255)
			{
				return true;
			}
		}
		return false;
	} //end of hasTransparency()

	private void loadPixels(Image bitmap)
	{
		int w = bitmap.getWidth(null);
		int h = bitmap.getHeight(null);
		pixels = new int[w * h];
		PixelGrabber pg = new PixelGrabber(bitmap, 0, 0, w, h, pixels, 0, w);
		try
		{
			pg.grabPixels();
		}
		catch (InterruptedException e) // can't throw exceptions here...
		{

		}
	}

	private boolean hasInvalidUVs(String imageName)
	{
		UvRangeChecker uvChecker = new UvRangeChecker(model);
		boolean hasInvalidUV = uvChecker.checkUV(imageName, false);
		if (hasInvalidUV)
		{

			float maxInvalid = uvChecker.getMaxInvalidUV();
			// UVs only slightly outside the unit range are accepted after a second checkUV pass
			// with the flag set; up to [-1, 2] the image may instead be padded, after which its
			// pixels are reloaded because the image changed.
			if ((maxInvalid < (float) 1.05) && (maxInvalid > (float) -0.05))
			{
				uvChecker.checkUV(imageName, true);
				hasInvalidUV = false;
			}
			else
			{
				if ((maxInvalid <= 2) && (maxInvalid >= -1))
				{
					boolean enlarged = uvChecker.padImage(imageRepository, imageName, pixels);
					if (enlarged)
					{
						hasInvalidUV = false;	// image is no repeated anymore after padding
						image = imageRepository.getImage(imageName);
						loadPixels(image);
					}
				}
			}
		}
		return hasInvalidUV;
	} //end of hasInvalidUVs()

	// find subimage with the same name as specified by imageName in the
	//  composite images of the model
	private SubImageModel findSubImage(String name)
	{
		for (int i = 0; i < compositeImages.size(); i++)
		{
			ImageModel imageModel = (ImageModel) compositeImages.elementAt(i);
			SubImageModel found = imageModel.getSubImage(name);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	private ImageModel findCompositeOwner(String name)
	{
		for (int i = 0; i < compositeImages.size(); i++)
		{
			ImageModel imageModel = (ImageModel) compositeImages.elementAt(i);
			SubImageModel found = imageModel.getSubImage(name);
			if (found != null)
			{
				return imageModel;
			}
		}
		return null;
	}

	// Recalculate UVs specified by subcomposites in models that use them
	private void recalculateUVs(Vector objects)
	{
		for (int i = 0; i < objects.size(); i++)
		{
			ObjectModel objectModel = (ObjectModel) objects.elementAt(i);
			MeshModel mesh = objectModel.getCurrentMesh();

			if (mesh != null && !(mesh instanceof EllipticalHermiteLoftModel))
			{
				FacesModel facesModel = mesh.getFaces();
				if (facesModel == null)
				{
					continue;
				}

				int[] faces = facesModel.getFaceTable();
				float[] uv = mesh.getMaps().getMapTable();
				// This is one flag per UV pair, shared by all groups of the mesh, so a pair
				// referenced from several groups is remapped only once.
				boolean recalculated[] = new boolean[uv.length / 2];

				Vector group = facesModel.getGroup();
				int faceOffset = 0;
				for (int groupIndex = 0; groupIndex < group.size(); groupIndex++)
				{
					GroupModel grModel = (GroupModel) group.elementAt(groupIndex);
					int faceCount = grModel.getCount();
					String materialID = grModel.getMaterial();

					if (materialID != null)
					{
						MaterialModel material = materials.getMaterial(materialID);
						String imageID = material.getImage();
						if (imageID != null)
						// is this material affected by composite?
						{
							boolean found = composite.setSubImageForUV(imageID);
							if (found)
							{
								recalculateFaceUVs(composite, faces, facesModel.getFaceTableStride(), uv, faceOffset, faceCount, recalculated);
							}
						}
					}
					faceOffset += faceCount;
				}
				mesh.getMaps().setMapTable(uv);
			}

			model.getObjects().setMaterialsDirty();
			objectModel.setDirty();

			// perform recalculation for the object containing
			//  other object with related subcomposite
			recalculateUVs(objectModel.getObject());
		}
	}

/**
 * A single face includes several verticles and some of them
 * may have the same address (index) in the texture map table.
 * Since now the texture map will be updated, the repeatable
 * addresses must be recalculated only one time not to distroy
 * the map appearance.
 */
	protected void recalculateFaceUVs(CompositeImage compositeImage, int[] faces, int stride, float[] uv, int offset, int count, boolean[] recalculated)
	{
		for (int faceIndex = offset; faceIndex < offset + count; faceIndex++)
		{
			// goes on each face, 'count' sets of data where each set of
			//  data is a series of 'stride' integers
			for (int k = 3; k < stride - 1; k++)
			{
				int tv = faces[stride * faceIndex + k];

				// check that any index isn't used repeatedly (every index represents
				// a vertex tupple - mesh position, normal or uv map address)
				if (!recalculated[tv])
				{
					// U is held in a temporary because recalculateV must still see the original U.
					float u = compositeImage.recalculateU(uv[2 * tv], uv[2 * tv + 1]);
					uv[2 * tv + 1] = compositeImage.recalculateV(uv[2 * tv], uv[2 * tv + 1]);
					uv[2 * tv] = u;
					recalculated[tv] = true;
				}
			}
		}
	}

	// Replace any references to the composited images
	// with the name of the composite image
	private void replaceWithComposite(Vector mats)
	{
		if (mats == null)
		{
			return;
		}

		for (int i = 0; i < mats.size(); i++)
		{
			MaterialModel material = (MaterialModel) mats.elementAt(i);
			if (material.getImage() != null && compositedNames.contains(material.getImage()))
			{
				material.setImage(COMPOSITE_IMAGE_NAME);
			}
			replaceWithComposite(material.getAlternateMaterials());
		}
	}


	protected void updateQuantization(int size)
	{
		// Example: a 4096 composite adds 2 to UV quantization, 1500 adds 1, and 1024 or less adds
		// nothing.
		if (size > 2048)
		{
			model.getObjects().setUVQuant(model.getObjects().getUVQuant() + 2);
		}
		else
		{
			if (size > 1024)
			{
				model.getObjects().setUVQuant(model.getObjects().getUVQuant() + 1);
			}
		}
		if (largeFormat)
		{
			model.getObjects().setXYZQuant(model.getObjects().getXYZQuant() + 2);
		}
	} //end of updateQuantization();



	private boolean hasAlternateImage(String imageName)
	{
		return containsImageMaterial(model.getMaterials().getMaterial(), imageName, false);
	}

	private boolean containsImageMaterial(Vector materialList, String imageName, boolean alt)
	{
		if (materialList == null)
		{
			return false;
		}

		for (int i = 0; i < materialList.size(); i++)
		{
			MaterialModel materialModel = (MaterialModel) materialList.elementAt(i);
			String matImage = materialModel.getImage();
			// At top level an image counts only if a material using it has alternates; inside
			// alternate lists any material using it counts. So an image that owns alternates or is
			// itself an alternate is excluded.
			if (!alt && matImage != null && matImage.equals(imageName) &&
				materialModel.getAlternateMaterials() != null &&
				materialModel.getAlternateMaterials().size() > 0)
			{
				return true;
			}
			else if (alt && matImage != null && matImage.equals(imageName))
			{
				return true;
			}

			else if (materialModel.getAlternateMaterials() != null &&
				containsImageMaterial(materialModel.getAlternateMaterials(), imageName, true))
			{
				return true;
			}
		}
		return false;
	}



	/**
	 * Is this material an Elliptical Hermite Loft texture?
	 */
	public static boolean isEHLTexture(MasterModel masterModel, String imageName)
	{
		MaterialsModel materialsModel = masterModel.getMaterials();
		MaterialModel mat = materialsModel.getMaterialByImage(imageName);

		// The first material that uses this image decides the result.
		return isEHLMaterial(masterModel, mat.getID());
	}

	/**
	 * Is this material an Elliptical Hermite Loft material?
	 */
	public static boolean isEHLMaterial(MasterModel masterModel, String matID)
	{
		ObjectsModel objectsModel = masterModel.getObjects();
		return isEHLMaterial(objectsModel.getObject(), matID);
	}

	public static boolean isEHLMaterial(Vector objects, String matID)
	{
		for (int i = 0; i < objects.size(); i++)
		{
			ObjectModel object = (ObjectModel) objects.elementAt(i);
			if (isEHLMaterial(object, matID))
			{
				return true;
			}

			if (isEHLMaterial(object.getObject(), matID))
			{
				return true;
			}
		}
		return false;
	} //end of isEHLMaterial()

	public static boolean isEHLMaterial(ObjectModel object, String matID)
	{
		MeshModel mesh = object.getMesh();
		if (mesh instanceof EllipticalHermiteLoftModel)
		{
			EllipticalHermiteLoftModel ehl = (EllipticalHermiteLoftModel) mesh;
			if (ehl.getMaterial().equals(matID))
			{
				return true;
			}
		}
		return false;
	} //end of isEHLMaterial()

	public boolean isFilteredTexture(String imageName)
	{
		MaterialModel mat = materials.getMaterialByImage(imageName);
		return isFilteredMaterial(mat.getID());
	}

	public boolean isFilteredMaterial(String matID)
	{
		MaterialModel mat = materials.getMaterial(matID);
		if (mat.getCurve() != null)
		{
			return true;
		}

		SequencesModel sequencesModel = model.getSequences();
		Vector seqs = sequencesModel.getSequence();
		for (int i = 0; i < seqs.size(); i++)
		{
			SequenceModel seq = (SequenceModel) seqs.elementAt(i);
			if (isUsedInWaypoints(seq, matID))
			{
				return true;
			}
		}
		return false;
	} //end of isFilteredMaterial()

	public boolean isUsedInWaypoints(SequenceModel seq, String matID)
	{
		Vector waypoints = seq.getWaypoint();
		for (int i = 0; i < waypoints.size(); i++)
		{
			WaypointModel wp = (WaypointModel) waypoints.elementAt(i);
			FilterMaterialModel filter = wp.getFilterMaterial();
			if (filter != null)
			{
				if (filter.getCurve() != null)
				{
					Vector select = filter.getSelect();
					for (int k = 0; k < select.size(); k++)
					{
						SelectModel mat = (SelectModel) select.elementAt(k);
						if (mat.getID().equals(matID))
						{
							return true;
						}
					}
				}
			}
		}
		return false;
	} //end of isUsedInWaypoints()

	static Class converterClass;

	static Class loadClass(String className)
	{
		try
		{
			try
			{
				return Class.forName(className);
			}
			catch (ClassNotFoundException cnfe)
			{
				throw new NoClassDefFoundError().initCause(cnfe);
			}
		} catch (Throwable exc)
		{
			throw rethrow(exc);
		}
	}

	/**
	 * The unchecked cast to an erased type parameter rethrows the throwable unchanged, without
	 * wrapping; the return type only lets callers write "throw rethrow(...)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable exc) throws T
	{
		throw (T) exc;
	} //end of rethrow()

} //end of class CompositeImageBuilder
