package com.brivorio.compress.image;

import com.brivorio.compress.ui.ProgressPanel;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.ImagesModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.SubImageModel;
import com.brivorio.master.model.WebModel;
import com.brivorio.ui.ImageWaiter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A composite image (texture atlas): the member images are laid out on a grid
 * of tiles by TilePacker, drawn into one image, and the UVs addressing a member
 * are recalculated to address its place in the composite.
 *
 * The settings of the composite (tile size, tpi or scale, the placements of the
 * members as subimages) are kept in a composite ImageModel of the master model.
 */
public class CompositeImage {

  /**
   * One image of the composite: its nominal size, its tile mask and its placement
   * (x, y, width, height in tiles; orientation 1 = rotated by 90 degrees clockwise).
   */
  static class Member {
    String name;
    float maskScale;
    float maskTpi;
    float imageTpi;
    byte[] mask;
    int width;
    int height;
    int tileX;
    int tileY;
    int orientation;
    boolean exactScale;
    SubImageModel placement;
    Image image;
    Object thumbnail;

    /** true when every tile under the image is covered */
    boolean isSolid() {
      if (mask == null) return false;
      for (int j = 0; j < mask.length; j++) {
        if (mask[j] == 0) return false;
      }
      return true;
    }
  }

  /** the member images (Member) */
  Vector members = new Vector();
  int tileSize;
  int maxWidth;
  int maxHeight;
  int compositeWidth;
  int compositeHeight;
  ImageModel settings;
  MaskCache maskCache;
  ImageCache imageCache;
  boolean stopOnTimeout;

  private String id;
  private MasterModel model;
  private MasterDataSource dataSource;
  private boolean largeFormat;
  private boolean preview;
  private boolean allowedInterruption;
  private Hashtable listOfSolid;
  private TilePacker packer;
  private Member uvMember;
  private String materialID;

  /**
   * Creates an empty composite and registers its settings as a composite image of the model.
   *
   * @param id         name of the composite image
   * @param tpi        texels per inch of the members (0 when scale based)
   * @param scale      scale of the members (0 when tpi based)
   * @param tileSize   tile size in pixels
   * @param maxW       maximal width of the composite in pixels
   * @param maxH       maximal height of the composite in pixels
   * @param largeFormat accept the first complete layout
   * @param stopOnTimeout give up the layout search after the time limit even without a layout
   */
  public CompositeImage(String id, float tpi, float scale, int tileSize, int maxW, int maxH,
                        MasterModel model, MasterDataSource dataSource, boolean largeFormat, boolean stopOnTimeout) {
    this.id = id;
    this.tileSize = tileSize;
    this.maxWidth = maxW;
    this.maxHeight = maxH;
    this.model = model;
    this.dataSource = dataSource;
    this.largeFormat = largeFormat;
    this.stopOnTimeout = stopOnTimeout;
    ImagesModel images = model.getImages();
    settings = new ImageModel(images, id, true, tileSize, (int) tpi, scale);
    images.addImage(settings);
  }

  /**
   * Rebuilds a composite from its composite image model: the members are placed as its subimages say.
   */
  public CompositeImage(ImageModel composite, int maxW, int maxH, MasterModel model,
                        MasterDataSource dataSource, Hashtable listOfSolid, boolean preview) {
    this.id = composite.getImage();
    this.settings = composite;
    this.tileSize = composite.getTileSize();
    this.maxWidth = maxW;
    this.maxHeight = maxH;
    this.model = model;
    this.dataSource = dataSource;
    this.listOfSolid = listOfSolid;
    this.preview = preview;
    Vector subimages = composite.getSubimages();
    if (subimages != null) {
      for (int j = 0; j < subimages.size(); j++) {
        SubImageModel sub = (SubImageModel) subimages.elementAt(j);
        Member m = newMember(sub.getImage());
        m.placement = sub;
        m.tileX = sub.getX();
        m.tileY = sub.getY();
        m.orientation = sub.getOrientation();
        m.maskScale = memberScale(m);
        m.maskTpi = settings.getTPI();
        members.addElement(m);
      }
    }
    compositeWidth = Math.min(getMaxX(), maxW);
    compositeHeight = Math.min(getMaxY(), maxH);
  }

  private Member newMember(String name) {
    Member m = new Member();
    m.name = name;
    WebModel web = model.getImages().getWebModel(name);
    if (web != null) {
      m.imageTpi = web.getTPI();
      m.width = web.getWidth();
      m.height = web.getHeight();
    }
    return m;
  }

  /** the scale a member is drawn at: the composite's scale, else its tpi over the member's tpi */
  private float memberScale(Member m) {
    float scale = settings.getScale();
    if (scale == 0 && m.imageTpi != 0) {
      scale = settings.getTPI() / m.imageTpi;
    }
    return scale == 0 ? 1f : scale;
  }

  public void setImageRepository(ImageCache cache) {
    imageCache = cache;
  }

  public void setImageMaskRepository(MaskCache cache) {
    maskCache = cache;
  }

  /**
   * Adds an image of the given nominal size.
   *
   * @param exactScale keep the image at its exact scale instead of stretching it over its tiles
   */
  public void addImage(String name, int width, int height, boolean exactScale) {
    Member m = newMember(name);
    m.width = width;
    m.height = height;
    m.exactScale = exactScale;
    m.placement = new SubImageModel(settings, name);
    members.addElement(m);
  }

  /**
   * Adds an image of the model with its thumbnail (a ThumbnailPanel); its size is read from
   * its web model, else from the image itself.
   *
   * @return false if the image is a member already or cannot be read
   */
  public boolean addImage(String name, javax.swing.JComponent thumbnail) {
    if (contains(name)) return false;
    Member m = newMember(name);
    if (m.width <= 0 || m.height <= 0) {
      Image image = loadImage(name);
      if (image == null) return false;
      m.width = image.getWidth(null);
      m.height = image.getHeight(null);
      if (imageCache == null) image.flush();
    }
    m.thumbnail = thumbnail;
    m.placement = new SubImageModel(settings, name);
    members.addElement(m);
    return true;
  }

  public void setAllowedInterruption(boolean allowed) {
    allowedInterruption = allowed;
  }

  /** Names (keys) of the images known to cover all their tiles; their masks need no rendering. */
  public void setListOfSolid(Hashtable solid) {
    listOfSolid = solid;
  }

  public boolean isSolid(String name) {
    return listOfSolid != null && listOfSolid.get(name) != null;
  }

  /**
   * Lays out the members. On success the size of the composite and the placements
   * (the subimages of the composite image model) are updated.
   */
  public boolean createComposite() {
    packer = new TilePacker(this, 3.0F, largeFormat);
    boolean ok = packer.map();
    if (ok) {
      compositeWidth = packer.getWidth();
      compositeHeight = packer.getHeight();
      Vector subimages = new Vector();
      for (int j = 0; j < members.size(); j++) {
        Member m = (Member) members.elementAt(j);
        m.tileX = m.placement.getX();
        m.tileY = m.placement.getY();
        m.orientation = m.placement.getOrientation();
        subimages.addElement(m.placement);
      }
      settings.setSubimages(subimages);
      settings.setWidth(compositeWidth);
      settings.setHeight(compositeHeight);
    }
    return ok;
  }

  /** Lays out the members again with another tpi or scale (the other one 0). */
  public boolean createComposite(float tpi, float scale) {
    settings.setScale(scale);
    settings.setTPI(tpi);
    return createComposite();
  }

  public int getActualTileCount() {
    return packer == null ? 0 : packer.getActualTileCount();
  }

  public TilePacker getCompositeMap() {
    return packer;
  }

  public BufferedImage getCompositeImage() {
    return getCompositeImage(null);
  }

  /**
   * Draws the members at their placements into a new image of the composite's size.
   *
   * @param progress shows the members drawn; a cancel stops the drawing
   */
  public BufferedImage getCompositeImage(ProgressPanel progress) {
    int w = Math.max(1, compositeWidth);
    int h = Math.max(1, compositeHeight);
    BufferedImage composite = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = composite.createGraphics();
    g.setColor(new Color(-8355712));
    g.fillRect(0, 0, w, h);
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, preview
        ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    if (progress != null) progress.setMinMax(null, 0, members.size());
    for (int j = 0; j < members.size(); j++) {
      if (progress != null) {
        if (allowedInterruption && progress.isCancelled()) break;
        progress.setValue(j);
      }
      Member m = (Member) members.elementAt(j);
      boolean loaded = false;
      Image image = m.image;
      if (image == null) {
        image = loadImage(m.name);
        loaded = true;
      }
      if (image == null) continue;
      int[] box = drawnSize(m);
      int x0 = m.placement.getX() * tileSize;
      int y0 = m.placement.getY() * tileSize;
      Graphics2D gm = (Graphics2D) g.create();
      gm.translate(x0, y0);
      if (m.placement.getOrientation() != 0) {
        // rotated by 90 degrees clockwise: the top row becomes the right column
        gm.translate(box[1], 0);
        gm.rotate(Math.PI / 2);
      }
      gm.drawImage(image, 0, 0, box[0], box[1], null);
      gm.dispose();
      if (loaded && imageCache == null) image.flush();
    }
    g.dispose();
    if (progress != null) progress.setValue(members.size());
    return composite;
  }

  /** Width and height (unrotated, in pixels) the member is drawn at. */
  private int[] drawnSize(Member m) {
    int boxW = m.placement.getWidth() * tileSize;
    int boxH = m.placement.getHeight() * tileSize;
    if (m.exactScale) {
      float scale = m.maskScale != 0 ? m.maskScale : memberScale(m);
      boxW = Math.min(boxW, Math.round(m.width * scale));
      boxH = Math.min(boxH, Math.round(m.height * scale));
    }
    return new int[] {Math.max(1, boxW), Math.max(1, boxH)};
  }

  public String getID() {
    return id;
  }

  /**
   * Selects the member whose UVs the following recalculateU/V calls map.
   *
   * @return false if the image is not a member
   */
  public boolean setSubImageForUV(String name) {
    uvMember = getMember(name);
    return uvMember != null;
  }

  /** The U of the member's (u, v) in the composite. */
  public float recalculateU(float u, float v) {
    return toComposite(u, v)[0];
  }

  /** The V of the member's (u, v) in the composite. */
  public float recalculateV(float u, float v) {
    return toComposite(u, v)[1];
  }

  private float[] toComposite(float u, float v) {
    Member m = uvMember;
    if (m == null || compositeWidth <= 0 || compositeHeight <= 0) return new float[] {u, v};
    int[] box = drawnSize(m);
    float s = u;
    float t = 1f - v; // from the top of the image
    float x = m.placement.getX() * tileSize;
    float y = m.placement.getY() * tileSize;
    if (m.placement.getOrientation() != 0) {
      x += (1f - t) * box[1];
      y += s * box[0];
    } else {
      x += s * box[0];
      y += t * box[1];
    }
    return new float[] {x / compositeWidth, 1f - y / compositeHeight};
  }

  public void setMaterialID(String id) {
    materialID = id;
  }

  public String getMaterialID() {
    return materialID;
  }

  public void removeImage(String name) {
    Member m = getMember(name);
    if (m == null) return;
    members.removeElement(m);
    if (uvMember == m) uvMember = null;
    if (settings.getSubimages() != null) settings.removeImage(name);
    if (m.image != null && imageCache == null) m.image.flush();
    m.image = null;
  }

  /** The share of the tiles of the maximal composite that is not covered by images. */
  public float getFreeSpace() {
    int total = (maxWidth / tileSize) * (maxHeight / tileSize);
    if (total == 0) return 0;
    return 1f - (float) getActualTileCount() / total;
  }

  /** Right edge (pixels) of the placed members. */
  public int getMaxX() {
    int max = 0;
    for (int j = 0; j < members.size(); j++) {
      SubImageModel p = ((Member) members.elementAt(j)).placement;
      int w = p.getOrientation() != 0 ? p.getHeight() : p.getWidth();
      max = Math.max(max, (p.getX() + w) * tileSize);
    }
    return max;
  }

  /** Bottom edge (pixels) of the placed members. */
  public int getMaxY() {
    int max = 0;
    for (int j = 0; j < members.size(); j++) {
      SubImageModel p = ((Member) members.elementAt(j)).placement;
      int h = p.getOrientation() != 0 ? p.getWidth() : p.getHeight();
      max = Math.max(max, (p.getY() + h) * tileSize);
    }
    return max;
  }

  /** Reads an image from the image repository, else from the data source. */
  public Image loadImage(String name) {
    if (imageCache != null) return imageCache.getImage(name);
    byte[] bytes = dataSource.getBytes(name);
    if (bytes == null) return null;
    Image image = Toolkit.getDefaultToolkit().createImage(bytes);
    ImageWaiter.waitForPixels(image, 300000L);
    if (image.getWidth(null) <= 0) return null;
    return image;
  }

  public boolean contains(String name) {
    return getMember(name) != null;
  }

  private Member getMember(String name) {
    if (name == null) return null;
    for (int j = 0; j < members.size(); j++) {
      Member m = (Member) members.elementAt(j);
      if (m.name.equalsIgnoreCase(name)) return m;
    }
    return null;
  }

  /**
   * Keeps the thumbnail of a member image.
   *
   * @return false if the image is not a member
   */
  public boolean setThumbnail(String name, Object thumbnail) {
    Member m = getMember(name);
    if (m == null) return false;
    m.thumbnail = thumbnail;
    return true;
  }

  public int getPrimaryImagesCount() {
    return members.size();
  }

  /** Name of the member placed at the pixel (x, y) of the composite, or null. */
  public String getPrimaryImageName(int x, int y) {
    for (int j = 0; j < members.size(); j++) {
      Member m = (Member) members.elementAt(j);
      SubImageModel p = m.placement;
      boolean rotated = p.getOrientation() != 0;
      int x0 = p.getX() * tileSize;
      int y0 = p.getY() * tileSize;
      int w = (rotated ? p.getHeight() : p.getWidth()) * tileSize;
      int h = (rotated ? p.getWidth() : p.getHeight()) * tileSize;
      if (x >= x0 && x < x0 + w && y >= y0 && y < y0 + h) return m.name;
    }
    return null;
  }

  public String getFirstSubImageName() {
    if (members.isEmpty()) return null;
    return ((Member) members.elementAt(0)).name;
  }

  public boolean isTPIbased() {
    return settings.isTPIbased();
  }

  public boolean isScaleBased() {
    return settings.isScaleBased();
  }

  /** Average tpi of the members that have one, 0 if none has. */
  public float getAverageTPI() {
    float sum = 0;
    int n = 0;
    for (int j = 0; j < members.size(); j++) {
      Member m = (Member) members.elementAt(j);
      if (m.imageTpi != 0) {
        sum += m.imageTpi;
        n++;
      }
    }
    return n == 0 ? 0 : sum / n;
  }

  public float getTPI() {
    return settings.getTPI();
  }

  public float getScale() {
    return settings.getScale();
  }

  /** Drops the members and the placements of this composite. */
  public void delete() {
    close();
    members.removeAllElements();
    if (settings.getSubimages() != null) settings.getSubimages().removeAllElements();
    packer = null;
    uvMember = null;
  }

  /** Releases the member images held in memory. */
  public void close() {
    for (int j = 0; j < members.size(); j++) {
      Member m = (Member) members.elementAt(j);
      if (m.image != null && imageCache == null) m.image.flush();
      m.image = null;
    }
    if (imageCache != null) imageCache.flush();
  }
}
