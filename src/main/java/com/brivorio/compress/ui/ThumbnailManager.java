package com.brivorio.compress.ui;

import com.brivorio.compress.image.TpiCalculator;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.ImagesModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.WebModel;
import com.brivorio.ui.ImageWaiter;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Lists the project's images, builds 100x100 JPEG thumbnails for them, stores the thumbnails in
 * the data source and fills in the size and TPI details of WebModels.
 */
public class ThumbnailManager {

	private final int thumbnailSize = 100;
	private final float jpegQuality = 0.5f;
	private vSpaceTexture owner;
	private MasterDataSource dataSource;
	private MasterModel masterModel;
	private ImagesModel imagesModel;
	private File xmlFile;
	private boolean memoryOnly;		// create thumbnails and store in memory; don't save to disk
	private Vector compressionTypes = new Vector();
	private Hashtable pendingIcons = new Hashtable();

	private String[] imageNames;

	public ThumbnailManager(vSpaceTexture parent, MasterDataSource mds, MasterModel model, File file, boolean xmm) {
		owner = parent;
		dataSource = mds;
		masterModel = model;
		xmlFile = file;
		memoryOnly = xmm;
		// make sure WebModels exist for all images
		ProjectManager.createImageModels(model, mds);
		// The save keeps any WebModels just created by createImageModels.
		if (parent.getProject() != null)
			parent.getProject().save(true);
	}

	public String[] getImageNames() {
		// The list is built once and cached. Later changes to the master model are not picked up,
		// and compressionTypes is filled only on this first pass.
		if (imageNames != null)
			return imageNames;

		Vector names = new Vector();
		compressionTypes.removeAllElements();
		imagesModel = masterModel.getImages();
		Vector images = imagesModel.getImages();
		ImageModel image = null;
		for (int j = 0; j < images.size(); j++) {
			image = (ImageModel) images.elementAt(j);
			// skip missing files and duplicate entries
			if (owner.getProject().fileExists(image.getImage())
					&& !names.contains(image.getImage())) {
				names.add(image.getImage());
				// Only images with a WebModel add a type, so this list can be shorter than the
				// name list.
				if (image.getWebModel() != null)
					compressionTypes.add(image.getWebModel()
							.getCompressionType());
			}
		}

		// Convert names to String array
		imageNames = new String[names.size()];
		names.toArray(imageNames);
		return imageNames;
	}

	public String[] getThumbnailNames() {
		boolean notFound = false;
		String[] name = getImageNames();
		String[] thname = new String[name.length];
		// With no images, create() is not started, so the File menu is enabled here instead.
		if (name.length == 0)
			owner.menus.file.setEnabled(true);
		for (int j = 0; j < name.length; j++) {
			thname[j] = thumbnailFileName(name[j]);
			if (!owner.getProject().fileExists(thname[j]))
				notFound = true;
		}
		// If any thumbnail is missing, create() is handed to ThreadRunner. The names are returned
		// whether or not the files exist yet.
		if (notFound)
			new ThreadRunner(this, "create", -1);

		return thname;
	}

	public String[] getCompressionTypes() {
		getImageNames();

		// Convert types to String array
		String[] types = new String[compressionTypes.size()];
		compressionTypes.toArray(types);

		return types;
	}

	public String getCompressionType(String name) {
		ImageModel imageModel = imagesModel.getImage(name);
		if (imageModel != null && imageModel.getWebModel() != null)
			return imageModel.getWebModel().getCompressionType();

		return null;
	}

	public boolean isAutoCompressed(String name){
		ImageModel imageModel = imagesModel.getImage(name);
		// The image must be known and must have a WebModel.
		return imageModel.getWebModel().isAutoCompressed();
	}

	public ImageIcon getThumbnailImage(String name) {
		byte[] bytes = dataSource.getBytes(name, false);
		return getThumbnailImage(bytes);
	}

	/*  If thumbnail exists, return it, otherwise register the thumbnail panel,
	 *  so it can be updated later. Called by ThumbnailPanel.
	 */
	public ImageIcon getThumbnailImage(String name, ThumbnailPanel panel) {
		byte[] bytes = dataSource.getBytes(name, false);
		if (bytes == null) {
			// create() looks waiting panels up by thumbnail name, so the name passed here must be
			// one.
			pendingIcons.put(name, panel);
			return null;
		}
		return getThumbnailImage(bytes);
	}

	/*  Returns an icon built from a byte buffer that contains an image.
	 */
	public ImageIcon getThumbnailImage(byte[] bytes) {
		if (bytes == null)
			return null;

		Image image = loadJPG_PNG(bytes);
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		int[] pix = new int[w * h];
		PixelGrabber pg = new PixelGrabber(image, 0, 0, w, h, pix, 0, w);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
		}

		BufferedImage bimage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		bimage.setRGB(0, 0, w, h, pix, 0, w);
		return new ImageIcon(bimage);
	}

	/*  Converts array of pixels to an icon.*/
	public static ImageIcon getThumbnailImage(int[] pix, int w, int h) {
		BufferedImage bimage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		bimage.setRGB(0, 0, w, h, pix, 0, w);
		return new ImageIcon(bimage);
	}

	/*  Creates the missing thumbnails, stores them in the data source and,
	 *  unless memoryOnly is set, writes them next to the XML file.
	 */
	public void create() {
		ProgressPanel progressBar = owner.statusBar.getProgressbar();
		progressBar.setText("Creating thumbnails...");
		// Lowers the running thread's priority by one step.
		Thread.currentThread().setPriority(Thread.currentThread().getPriority() - 1);
		String[] fileName = getImageNames();
		byte[] bytes = null;
		progressBar.setMinMax(null, 0, fileName.length);
		for (int j = 0; j < fileName.length; j++) {
			String thumbnailName = thumbnailFileName(fileName[j]);
			bytes = dataSource.getBytes(thumbnailName, false);

			// Get the compression info and image bytes
			WebModel webModel = imagesModel.getWebModel(fileName[j]);

			byte[] imageBytes = dataSource.getBytes(fileName[j], false);

			// This runs for every image, even when its thumbnail exists. The returned image is
			// reused by createThumbnail; it is null when BPP was already predicted, and then
			// createThumbnail decodes the bytes itself.
			Image image = estimateBPP(webModel, imageBytes, fileName[j]);

			// the thumbnail does not exist yet
			if (bytes == null) {

				// create the thumbnail. May be null
				bytes = createThumbnail(webModel, imageBytes, image, fileName[j]);

				if(bytes != null){
					dataSource.putBytes(thumbnailName, bytes);

					// if a thumbnail panel is waiting for this icon, notify panel that icon is ready
					ThumbnailPanel panel = (ThumbnailPanel)pendingIcons.get(thumbnailName);
					if (panel != null) {
						panel.imageReady();
						pendingIcons.remove(thumbnailName);
						owner.thumbnails.repaint();
					}

					if(!memoryOnly) {
						try {
							String xmlName = xmlFile.toString();
							// The base directory is everything before the XML path's last '/', or
							// before its last '\\' if the path has no '/'.
							int ind = xmlName.lastIndexOf('/');
							String baseDir;
							if (ind != -1)
								baseDir = xmlName.substring(0, ind);
							else {
								ind = xmlName.lastIndexOf('\\');
								baseDir = xmlName.substring(0, ind);
							}
							FileOutputStream out = new FileOutputStream(baseDir+System.getProperty("file.separator")+thumbnailName);

							out.write(bytes);
							out.close();

						} catch (FileNotFoundException e) {
						} catch (IOException e) {
							JOptionPane.showMessageDialog(owner,"Can not write file: "+thumbnailName,"IO Error",JOptionPane.ERROR_MESSAGE);
						}
					}

					// Return if cancelled
					if (progressBar.isCancelled()) {
						owner.menus.file.setEnabled(true);
						progressBar.reset();
						return;
					}

					progressBar.setValue(j+1);
					owner.statusBar.showStatus();
				}
			}
		}
		owner.updateTitle();
		// The save keeps the WebModel fields set by estimateBPP.
		owner.getProject().save(true);
		progressBar.reset();
		owner.menus.file.setEnabled(true);
	}

	public static String thumbnailFileName(String filename){
		// For example "img/a.png" becomes "img/a.thmb.jpg". A name without '.' makes substring
		// throw.
		int index=filename.lastIndexOf('.');
		return (filename.substring(0,index)+".thmb.jpg");
	}

	/*  Creates JPG thumbnail bytes from an image or an image byte buffer.
	 *  Images larger than thumbnailSize are scaled down; the result is centered
	 *  in a light gray thumbnailSize x thumbnailSize texture.
	 */
	public byte[] createThumbnail(WebModel webModel, byte[] bytes, Image image, String imageName) {
		if (bytes == null && image == null)
			return null;

		if (bytes != null && image == null) {
			image = loadJPG_PNG(bytes);
		}
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		Image thumbnail;
		if (w <= thumbnailSize && h <= thumbnailSize) {
			thumbnail = image;
		} else {
			// The longer side is scaled to 100. For example, 400x300 gives scale 4 and 100x75. A
			// 1000x10 image gives 100x1, which the minimum raises to 100x2.
			float scale = (float) Math.max(w, h) / (float) thumbnailSize;
			w = (int) (w / scale);
			if (w > thumbnailSize)
				w = thumbnailSize;
			h = (int) (h / scale);
			if (h > thumbnailSize)
				h = thumbnailSize;

			// keep each dimension at least 2 pixels
			h = Math.max(h, 2);
			w = Math.max(w, 2);

			thumbnail = image.getScaledInstance(w, h, Image.SCALE_FAST);
		}

		int[] thumbnailPix = new int[thumbnailSize * thumbnailSize];
		// Opaque light gray shows around images that do not fill the square.
		Arrays.fill(thumbnailPix, 0xFFC0C0C0);

		// offset that centers the image in the thumbnail
		int x0 = (thumbnailSize - w) / 2;
		int y0 = (thumbnailSize - h) / 2;

		// The grabber writes straight into the 100-wide buffer, starting at the centering offset,
		// with a scan size of 100.
		PixelGrabber pg = new PixelGrabber(thumbnail, 0, 0, w, h, thumbnailPix, y0 * thumbnailSize + x0, thumbnailSize);

		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
		}

		// Release the images
		image.flush();
		thumbnail.flush();

		BufferedImage bimage = new BufferedImage(thumbnailSize, thumbnailSize,
				BufferedImage.TYPE_INT_RGB);
		bimage.setRGB(0, 0, thumbnailSize, thumbnailSize, thumbnailPix, 0, thumbnailSize);

		return encodeJpeg(bimage);
	}

	/*  Estimates BPP if not done yet and stores info in WebModel */
	public Image estimateBPP(WebModel webModel, byte[] bytes, String imageName) {
		// Skip if BPP is already predicted
		if (webModel != null && webModel.hasPredictedBPP())
			return null;

		if (bytes == null)
			return null;
		Image image = loadJPG_PNG(bytes);
		int w = image.getWidth(null);
		int h = image.getHeight(null);

		// Size, TPI and file size are filled in only while the compression type is "undefined".
		// TPI is computed only if it is still 0.
		if (webModel != null
				&& webModel.getCompressionType().equals("undefined")) {
			webModel.setWidth(w);
			webModel.setHeight(h);
			if (webModel.getTPI() == 0) {
				float tpi = TpiCalculator.compute(masterModel, imageName);
				webModel.setTPI(tpi);
			}
			webModel.setFilesize(bytes.length);
		}

		return image;
	}

	/*  Returns an image from a JPG or PNG byte[] buffer */
	public static Image loadJPG_PNG(byte[] bytes) {
		Image image = Toolkit.getDefaultToolkit().createImage(bytes);
		// Waits up to 300000 ms for the pixels to decode.
		ImageWaiter.waitForPixels(image, 300000L);
		return image;
	}

	/*********************************
		JPEG Encoder
	**********************************/

	/*  Encodes buffer values into a byte stream using the JPG format. */
	byte[] encodeJpeg(BufferedImage image) {
		try {
			ByteArrayOutputStream byteArr = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteArr);
			JPEGImageEncoder enc = JPEGCodec.createJPEGEncoder(out);
			JPEGEncodeParam param = enc.getDefaultJPEGEncodeParam(image);
			// Quality 0.5, with baseline tables forced.
			param.setQuality(jpegQuality, true);
			enc.setJPEGEncodeParam(param);
			enc.encode(image);
			out.close();
			return byteArr.toByteArray();

		} catch (Exception e) {
			System.out.println("Can not encode JPG");
			return null;
		}
	}
}
