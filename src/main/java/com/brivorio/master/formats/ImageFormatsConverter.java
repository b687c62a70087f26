/*
 * Re-encodes as PNG every material image whose extension is not png, jpg, jpeg or gif, and renames
 * it wherever it is referenced. convert first walks the material tree, alternates included, into
 * parallel lists of old names and planned new names. For each entry it then loads the bytes from
 * the MasterDataSource, decodes them through a temporary file and an ImageReader, and encodes them
 * with PngEncoder. On success the old bytes are dropped, the PNG is stored under a free name, and
 * both the materials and the image list are pointed at it. currentName is shared with encodeAsPng,
 * which takes its file suffix from it.
 */
package com.brivorio.master.formats;

import com.cytania.reader.ImageReader;
import com.cytania.reader.ReaderFactory;
import com.brivorio.i18n.Translator;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MaterialsModel;
import com.brivorio.ui.progress.IntervalProgressListener;
import com.keypoint.PngEncoder;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
* Converts images in all unsupported formats to PNG
*/

public class ImageFormatsConverter
{
    private MasterModel model;
    private MasterDataSource dataSource;

	private String[] imageExtensions = new String[] {
		"png", "jpg", "jpeg", "gif"
	};
	private Vector pendingNames = new Vector();
	private Vector newNames = new Vector();
	private IntervalProgressListener progressMonitor;
	private String currentName;

	public ImageFormatsConverter(MasterModel masterModel, MasterDataSource mds)
        {
		this(masterModel, mds, null);
	}

	public ImageFormatsConverter(MasterModel masterModel, MasterDataSource mds, IntervalProgressListener progressMonitor) {
		model = masterModel;
		dataSource = mds;
                this.progressMonitor = progressMonitor;
	}

	/**
	 * Returns true if at least one image was converted; entries with no bytes or with data that
	 * cannot be decoded are skipped but still advance the progress count.
	 */
	public boolean convert() throws IOException {
		boolean converted = false;
		MaterialsModel materialsModel = model.getMaterials();
		Vector materials = materialsModel.getMaterial();
		collectConvertibleImages(materials);
		if (progressMonitor != null && pendingNames.size() > 0) {
			progressMonitor.start(Translator.get(ImageFormatsConverter.class, "prgConvertingTextures"), 0.0d, pendingNames.size());
		}
		for (int j = 0; j < pendingNames.size(); j++) {
			currentName = (String) pendingNames.elementAt(j);
			byte[] bytes = dataSource.getBytes(currentName);
			byte[] encodedBytes = encodeAsPng(bytes);
			if (encodedBytes != null) {
				String newName = (String)  newNames.elementAt(j);
				String newBase = newName.substring(0, newName.length() - 4);
				// Appends a counter until the data source reports no clash, e.g. wood.png, then
				// wood_1.png, then wood_2.png; newBase strips the trailing .png, which every
				// planned name ends with.
				for (int n = 1; dataSource.checkCollision(newName); n++) {
					newName = newBase + "_" + n + ".png";
				}
				dataSource.dropBytes(currentName);
				dataSource.putBytes(newName, encodedBytes);
				replaceMaterialImage(materials, currentName, newName);
				replaceImageModelName(model.getImages().getImages(), currentName, newName);
				converted = true;
			}
			if (progressMonitor != null) {
				progressMonitor.completed(j + 1);
			}
			// Interruption is checked only after an image has been fully handled, so the loop
			// never stops partway through replacing one.
			if (progressMonitor != null && progressMonitor.isInterrupted()) {
				break;
			}
		}
		return converted;
	}

	//A not-so-nice solution was used to convert image into PNG:
	//first, image is written into temporary file and then read again using ImageReader and ImageProducer
	//finally, Image produced is compressed using PngEncoder
	private byte[] encodeAsPng(byte[] bytes) throws IOException {
		if (bytes == null) {
			return null;
		}
		Image decoded = null;
		// The temporary file keeps the original suffix, e.g. .bmp from textures/wood.bmp, so the
		// reader is created from a path with the same extension.
		String baseName = new File(currentName).getName();
		int dot = baseName.lastIndexOf(".");
		String suffix = dot == -1 ? "" : baseName.substring(dot);
		File temp = File.createTempFile("temp", suffix);
		String tempName = temp.getAbsolutePath();
		FileOutputStream out = new FileOutputStream(temp);
		out.write(bytes);
		out.close();
		try {
			ImageReader reader = ReaderFactory.createReader(tempName);
			if (reader == null) {
				return null;
			}
			decoded = Toolkit.getDefaultToolkit().createImage(reader.getProducer(0));
			//I wonder how 'accursed' is this way to convert ImageProducer into an Image in Java
			for (int wait = 0; decoded.getWidth(null) == -1; wait++) {
				if (wait == 30 || (Toolkit.getDefaultToolkit().checkImage(decoded, -1, -1, null) & ImageObserver.ERROR) != 0) {
					return null;
				}
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
			decoded = null;
		} finally {
			// Runs on every exit from the try, including the early null returns, so the temporary
			// file is removed in those cases too.
			new File(tempName).delete();
		}
		if (decoded == null) {
			return null;
		}
		// The true flags ask PngEncoder to keep the alpha channel, and level 9 is the strongest
		// deflate compression.
		PngEncoder encoder = new PngEncoder(decoded, true);
		encoder.setCompressionLevel(9);
		byte[] encodedBytes = encoder.pngEncode(true);
		return encodedBytes;
	}

	/**
	 * Recurses into alternate materials and skips names that are already queued. The planned name
	 * swaps the extension, e.g. wood.bmp gives wood.png, and a name without a dot gets .png
	 * appended.
	 */
	private void collectConvertibleImages(Vector materials) {
		if (materials == null) {
			return;
		}
		for (int j = 0; j < materials.size(); j++) {
			MaterialModel material = (MaterialModel) materials.elementAt(j);
			String imageName = material.getImage();

			if (imageName != null) {
				int ind = imageName.lastIndexOf(".");
				String extension;
				if (ind == -1) {
					extension = "unknown";
				} else {
					extension = imageName.substring(ind + 1);
				}
				boolean valid = false;
				for (int k = 0; k < imageExtensions.length; k++) {
					if (extension.equalsIgnoreCase(imageExtensions[k])) {
						valid = true;
					}
				}
				if (!valid && !pendingNames.contains(imageName)) {
					pendingNames.add(imageName);
					String newName = ind == -1 ? imageName + ".png" : imageName.substring(0, ind + 1) + "png";
					newNames.add(newName);
				}
			}
			Vector alt = material.getAlternateMaterials();
			collectConvertibleImages(alt);
		}
	}

	private void replaceMaterialImage(Vector materials, String oldName, String newName) {
		if (materials == null) {
			return;
		}
		for (int j = 0; j < materials.size(); j++) {
			MaterialModel material = (MaterialModel) materials.elementAt(j);
			String imageName = material.getImage();
			if (imageName != null) {
				if (imageName.equals(oldName)) {
					material.setImage(newName);
				}
			}
			Vector alt = material.getAlternateMaterials();
			replaceMaterialImage(alt, oldName, newName);
		}
	}
	
	private void replaceImageModelName(Vector images, String oldName, String newName) {
		for (int j = 0; j < images.size(); j++) {
			ImageModel imageModel = (ImageModel) images.elementAt(j);
			String imageName = imageModel.getImage();
			if (oldName.equals(imageName)) {
				imageModel.setImage(newName);
			}
		}
	}
}
