package com.brivorio.compress.image;

import com.brivorio.diag.Log;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.ui.ImageWaiter;
import com.keypoint.PngEncoder;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

/**
 * This class keeps track of images read from or written to the data source.
 * Class member cache holds weak references to all items read and written
 * from and to the data source. In addition, the latest item read is
 * kept by strong reference (solely by strongRef).
 */
public class ImageCache {
  /**
   * Images are looked up by id and stored by the same id on write.
   */
  private MasterDataSource dataSource;
  /**
   * Maps id to a WeakReference to an Entry, so cached images can still be collected.
   */
  private Hashtable cache = new Hashtable();
  // holder of the strong reference to the latest image read
  private Entry strongRef = null;

  /**
   * connects the image cache to the data source of the given model.
   */
  public ImageCache(MasterModel project) {
    dataSource = project.getDataSource();
  }

  /**
   * fetches the data for the given id from the
   * data source and decodes the data to Image object.
   * If the data is not available, null is returned.
   *
   * @param id the identifier of the image to be read
   */
  public Image getImage(String id) {
    Image image = null;
    // first check, if the image is found in cache
    WeakReference ref = (WeakReference) cache.get(id);
    if (ref != null) {
      Entry o = (Entry) ref.get();
      if (o != null) {
        // A cache hit becomes the strong reference, so the image stays reachable until the next
        // read or flush().
        strongRef = o;
        image = o.image;
      } else {
        cache.remove(ref);
      }
    }
    if (image != null) {
      return image;
    }
    byte[] bytes = dataSource.getBytes(id);
    if (bytes == null) {
      Log.whisper("Warning: image not found " + id);
      return null;
    }
    image = Toolkit.getDefaultToolkit().createImage(bytes);

    // wait until the pixels defining the image have been loaded.
    ImageWaiter.waitForPixels(image, 300000L);

    // A width of -1 means the size is still unknown after the wait; nothing is cached then.
    if (image.getWidth(null) == -1) {
      return null;
    }
    // keep the image under garbage collection control
    // by creating a reference holder object
    Entry o = new Entry(id, image);
    // The weak reference points at the Entry, not the Image, so the Entry's finalizer can flush
    // the pixels when it is collected.
    cache.put(id, new WeakReference(o));
    strongRef = o;

    return image;
  }

  /**
   * keeps the reference to the image allocated to the specific id
   * in the cache and writes the image as PNG data to the data source.
   */
  public void putImage(BufferedImage image, String id) {
    // Unlike getImage, writing does not set strongRef, so the written image is only weakly held
    // here.
    Entry o = new Entry(id, image);
    cache.put(id, new WeakReference(o));
    byte[] bytes = new PngEncoder(image).pngEncode();
    dataSource.putBytes(id, bytes);
  }

  public void flush() {
    // Cached entries stay only weakly reachable after this.
    strongRef = null;
  }

  private static class Entry {
    final String id;
    Image image;

    Entry(String id, Image image) {
      this.id = id;
      this.image = image;
    }

    // in case, this image is flushed from the cache by the garbage collector,
    // make sure the memory allocated to image pixels is returned
    protected void finalize() {
      image.flush();
      image = null;
    }
  }
}
