/*
 * Root of a scene document. It holds the metadata, images, materials, objects, sequences, views,
 * scripts, triggers, bookmarks and files sections, and each getter creates its section empty on
 * first use. Reading goes through the XML factory callbacks: the model is registered for the root
 * element, newInstance registers a factory for each section, and newChild stores each parsed
 * section. serialize writes the sections back in one fixed order. A single SceneRuntime is rebuilt
 * on demand from objects and scripts, and state-change listeners are forwarded to it. Editing
 * operations cover merging, copy and paste of parts, scaling, deletion and VRML export.
 */
package com.brivorio.master.model;

import com.brivorio.diag.Log;
import com.brivorio.i18n.Translator;
import com.brivorio.master.runtime.CurrentStateChangeListener;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.serialize.RDFElement;
import com.brivorio.serialize.SXMLReader;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;
import com.brivorio.ui.progress.ProgressListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Acts both as the factory for the root "master" element and as the parent that receives its
 * section elements, so reading a stream fills this same instance.
 */
public class MasterModel implements
    XMLFactory,
    XMLParent,
    XMLSerializable,
    Scaleable {

    /**
     * Written as the xmlns attribute of the root element by serialize(XMLOutputStream).
     */
    public static final String MASTER_MODEL_NAMESPACE =
        "http://brivorio.com/master/1.0/";
    public static final String RDF_NAMESPACE =
        "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    /**
     * Namespace given to every title, identifier, date and type element that this class creates in
     * the metadata.
     */
    public static final String DUBLIN_CORE_NAMESPACE =
        "http://purl.org/dc/elements/1.1/";

    /**
     * Computed once when the class loads: the current time in whole seconds, minus a fixed offset,
     * written in hex. getID writes this same value into any model whose metadata lacks an
     * identifier, so all such models in one run share it.
     */
    public static String uniqueName =
        Long.toHexString((System.currentTimeMillis() / 1000) - 1009152000);

    /**
     * Multiplying degrees by this gives radians; for example 90 * DEG_TO_RAD is about 1.5708.
     */
    public static final float DEG_TO_RAD =
        (float) (Math.PI / 180.0);
    
    /**
     * Holds the message of the exception that made the latest openFromStream call return null. It
     * is static, so every instance shares it, and a successful open never clears it.
     */
    private static String lastError = "";

    /**
     * Set from the parent argument in newInstance.
     */
    XMLSerializable parent;
    /**
     * getDirectory, getFileBaseName and getName split this string on File.separatorChar, so it
     * must use the platform separator.
     */
    String pathname = "";
    /**
     * Changed only through setDirty and clearDirty; no other method in this class touches it.
     */
    boolean dirty;
    /**
     * Each section field stays null until it is parsed, merged in or first requested through its
     * getter; serialize passes the fields as they are, including null ones.
     */
    MetadataModel metadata;
    ImagesModel images;
    MaterialsModel materials;
    ObjectsModel objects;
    SequencesModel sequences;
    ViewsModel views;
    ScriptsModel scripts;
    TriggersModel triggers;
    BookmarksModel bookmarks;
    FilesModel files;
    /**
     * Needed by setPathname, writeVRML, createMasterCopy and insertMaster; setPathname tolerates a
     * null value, but the others call it directly.
     */
    MasterDataSource dataSource;
    /**
     * Created once and never replaced, which is why it can also serve as the lock in
     * getSceneRuntime(ProgressListener).
     */
    private SceneRuntime sceneRuntime = new SceneRuntime();
    // Progress tracking state used while getSceneRuntime(ProgressListener) runs
    private ProgressListener progressMonitor = null;
    /**
     * Denominator for progress fractions; zero means that no progressed rebuild is running.
     */
    private int objectCount = 0;
    /**
     * Keyed by object ID, so a runtime reported twice under the same ID does not move progress
     * forward.
     */
    private Hashtable runtimesById = null;

    // Returns the scene runtime without updating it from the model
    public SceneRuntime getSceneRuntimeUnupdated(){
        return sceneRuntime;
    }

    /**
     * Refreshes the runtime from objects and scripts without reporting progress.
     */
    public SceneRuntime getSceneRuntime(){
        return getSceneRuntime(null);
    }

    // Reports progress as object runtimes are created
    void recordObjectRuntime(String ID, ObjectRuntime rt) {
      // Acts only while getSceneRuntime(ProgressListener) has set all three fields. Example: with
      // objectCount 4, the third distinct ID reports 3/4 = 0.75.
      if (progressMonitor != null && runtimesById != null && objectCount > 0) {
        runtimesById.put(ID, rt);
        progressMonitor.progress((double)runtimesById.size() / (double) objectCount);
      }
    }

    /**
     * Applies the current objects and then the scripts onto the one shared runtime, and returns
     * that runtime.
     */
    public SceneRuntime getSceneRuntime(ProgressListener progressMonitor) {
      // Serializes rebuilds so that the progress fields below are not overwritten by a concurrent
      // call.
      synchronized (sceneRuntime) {
        try {
          // Objects are counted before the rebuild so the fraction has a denominator; the table
          // capacity grows with the count, for example 10 objects give 131.
          if (progressMonitor != null && objects != null) {
            objectCount = objects.collectObjects(null, true).size();
            this.progressMonitor = progressMonitor;
            runtimesById = new Hashtable(objectCount * 13 + 1);
          }
          // Objects are applied before scripts, so script updates run against the refreshed object
          // state.
          if (objects != null){
            objects.applyToRuntime(sceneRuntime);
          }
          if (scripts != null){
            scripts.updateSceneRuntime(sceneRuntime);
          }
        }finally {
          // Cleared in finally so that later calls to recordObjectRuntime do nothing, even when a
          // rebuild throws.
          objectCount = 0;
          this.progressMonitor = null;
          runtimesById = null;
        }
      }
      // Returns the runtime even when both objects and scripts are null, in which case it is
      // unchanged.
      return sceneRuntime;
    }


    public static MasterModel openFromStream(MasterDataSource dataSource,
                                             InputStream stream,
                                             String filename) {
        // Uses no progress listener and level-of-detail strategy 0.
        return openFromStream(dataSource, stream, filename, null, 0);
    }

    public static MasterModel openFromStream(MasterDataSource dataSource,
                                             InputStream stream,
                                             String filename,
                                             ProgressListener progressMonitor,
                                             int LODStrategy) {
        try {
            // A null stream means the file named by filename is opened; if filename is also null,
            // the FileInputStream constructor throws and the method returns null.
            if(stream == null) {
                stream = new FileInputStream(filename);
            }
            XMLInputStream xstream;
            // The suffix check ignores case, so "scene.sxml" and "SCENE.SXML" both use the SXML
            // reader, and every other name uses the default reader.
            if(filename != null && filename.toUpperCase().endsWith(".SXML")) {
                xstream = new XMLInputStream(stream, new SXMLReader(), null);
            } else {
                xstream = new XMLInputStream(stream);
            }
            return openFromStream(dataSource, xstream, filename, progressMonitor, LODStrategy);
        } catch(Exception e ) {
            // Every failure, including a bad file or a parse error, ends up here; callers must
            // check for null and then read getLastError.
            lastError = e.getMessage();
            Log.whisper(e);
            return null;
        }
    }

    public static MasterModel openFromStream(MasterDataSource dataSource,
                                             XMLInputStream xstream,
                                             String filename) {
        // Uses no progress listener and level-of-detail strategy 0.
        return openFromStream(dataSource, xstream, filename, null, 0);
    }

    public static MasterModel openFromStream(MasterDataSource dataSource,
                                             XMLInputStream xstream,
                                             String filename,
                                             ProgressListener progressMonitor,
                                             int LODStrategy) {
        try {
            // The data source is set as the stream context before the read, so it is available to
            // elements while they are being read.
            xstream.setContext(dataSource);
            MasterModel master = new MasterModel();
            master.dataSource = dataSource;
            // Registering the new model as the factory for the root element makes xstream.read
            // fill this instance, rather than create another.
            xstream.register(master, master);
            if(filename == null) {
                // With no filename, the path is built from the base URL's file part plus
                // "MASTER.XML" when the source is a base file, and is otherwise the bare
                // "MASTER.XML". Passing false keeps this built path from resetting the base
                // directory.
                filename = dataSource.isBaseFile() && dataSource.getBaseURL() != null ? (dataSource.getBaseURL().getFile() +  File.separator + "MASTER.XML") : "MASTER.XML";
                master.setPathname(filename, false);
            } else {
                master.setPathname(filename, true);
            }
            // Must come after registration and setPathname, because parsing relies on both the
            // factory and the context.
            xstream.read();
            // Applied after the read, because the objects exist only then; getObjects creates an
            // empty section if the file had none.
            master.getObjects().setCurrentLODStrategy(LODStrategy, false);
            // The runtime and the default view are prepared only when the source says to load data
            // or is still open. Without a listener, findDefaultViewParams builds the runtime
            // itself, and only when the default view is not yet initialized.
            if (dataSource.isLoadData() || !dataSource.isClosed()) {
                if(progressMonitor != null)
                  master.getSceneRuntime(progressMonitor);
                master.findDefaultViewParams();
            }
            return master;
        } catch(Exception e ) {
            lastError = e.getMessage();
            Log.whisper(e);
            return null;
        }
    }

    public static String getLastError() {
        return lastError;
    }

    public MasterDataSource getDataSource() {
        return this.dataSource;
    }

    public void setPathname(String pathname) {
        // Always tries to update the data source's base directory.
        setPathname(pathname, true);
    }

    public void setDataSource(MasterDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setPathname(String pathname, boolean updateDataSourceBase) {
        // The path is stored before the directory lookup, because getDirectory reads the field.
        this.pathname = pathname;
        // Set the data source base dir.
        if(updateDataSourceBase) {
            try {
                // For a bare name such as "scene.xml" the directory string is empty. The base
                // directory changes only when the directory exists, and any failure, including a
                // null data source, is ignored.
                File dir = new File(this.getDirectory());
                if(dir.exists() && dir.isDirectory()) {
                    this.dataSource.setBaseDir(dir);
                }
            } catch(Throwable t) {
                // Consume this quietly
            }
        }
    }

    public String getPathname() {
        return pathname;
    }

    public boolean getDirty() {
        return this.dirty;
    }

    public void setDirty() {
        this.dirty =  true;
    }

    public void clearDirty() {
        this.dirty =  false;
    }

    public void setTitle(String title) {
        // getMetadata creates the metadata section if needed. An existing title is located by the
        // path Description/title; a missing one is added as a new Dublin Core title child.
        RDFElement title_el =  getMetadata().find("Description/title");
        if(title_el == null) {
            getMetadata().addChild(title_el = new RDFElement("title", MasterModel.DUBLIN_CORE_NAMESPACE));
        }
        title_el.setCData(title);
    }

    public String getName() {
        // The title from the metadata wins; without metadata or a title, the file base name is
        // used.
        if(metadata != null) {
            RDFElement title_el =  metadata.find("Description/title");
            if(title_el != null) {
                return title_el.getCData();
            }
        }
        return getFileBaseName();
    }

    public String getFileBaseName() {
        // Example: "/data/Car-MASTER.xml" becomes "Car-MASTER.xml", then "Car-MASTER" by cutting
        // at the first dot, then "Car". A name with no dot is returned whole, without the
        // "-MASTER" stripping.
        String baseName = pathname;
        // Strip off path information
        int pos = baseName.lastIndexOf(File.separatorChar);
        baseName = baseName.substring(pos + 1);
        // The first dot is used, not the last, so "a.b.xml" yields "a".
        pos = baseName.indexOf('.');
        if(pos == -1) return baseName;
        baseName = baseName.substring(0, pos);
        if(baseName.endsWith("-MASTER")) {
            baseName = baseName.substring(0, baseName.length() - 7);
        }
        return baseName;
    }

    public String getAltName() {
        // Falls back from the alternative title to the title, and from there to the file base
        // name.
        if(metadata != null) {
            RDFElement title_el =  metadata.find("Description/alternative");
            if(title_el != null) {
                return title_el.getCData();
            }
        }
        return getName();
    }

    public String getDesc() {
        // The date is appended directly in parentheses, with no space, giving something like
        // "Car(" + date text + ")".
        String title = getName();
        if(metadata != null) {
            RDFElement title_el =  metadata.find("Description/date");
            if(title_el != null) {
                title += "(" + title_el.getCData() + ")";
            }
        }
        return title;
    }

    public String getLanguage() {
        if(metadata != null) {
            RDFElement language_el =  metadata.find("Description/language");
            if(language_el != null) {
                return language_el.getCData();
            }
        }
        // Used when there is no metadata or no language element.
        return "en";
    }

    public String getID() {
        // When metadata is missing, returns null and does not create it; when only the identifier
        // is missing, adds one holding uniqueName, so later calls return the same value.
        if(metadata != null) {
            RDFElement identifier_el =  metadata.find("Description/identifier");
            if(identifier_el != null) {
                return identifier_el.getCData();
            } else {
                identifier_el = new RDFElement("identifier", MasterModel.DUBLIN_CORE_NAMESPACE);
                identifier_el.setCData(uniqueName);
                metadata.addChild(identifier_el);
                return identifier_el.getCData();
            }
        }
        return null;
    }

    private String formatTimezoneOffset(int minutes) {
        // Formats minutes as a signed hours:minutes string. Examples: 330 gives "+05:30", -90
        // gives "-01:30" and 0 gives "+00:00".
        StringBuffer sb = new StringBuffer(6);
        if(minutes < 0) {
            sb.append('-');
            minutes = -minutes;
        } else {
            sb.append('+');
        }
        int hours = minutes / 60;
        if(hours < 10) {
            sb.append('0');
        }
        sb.append(hours);
        sb.append(':');
        // Keeps only the minutes left over after whole hours, so 330 minutes leaves 30.
        minutes -= hours * 60;
        if (minutes < 10) {
            sb.append('0');
        }
        sb.append(minutes);
        return sb.toString();
    }

    public void setDate() {
        // Creates the Dublin Core date element if it is absent, then overwrites its text with the
        // current local time.
        RDFElement date_el =  getMetadata().find("Description/date");
        if(date_el == null) {
             date_el = new RDFElement("date", MasterModel.DUBLIN_CORE_NAMESPACE);
             getMetadata().addChild(date_el);
        }
        Date now = new Date();
        // Date.getTimezoneOffset counts minutes from local time to UTC, so it is negated. A zone
        // two hours ahead of UTC reports -120, which becomes "+02:00".
        date_el.setCData(
            new StringBuffer()
                .append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").format(now))
                .append(formatTimezoneOffset(-now.getTimezoneOffset()))
                .toString());
    }

    public String getDirectory() {
        // The result keeps the trailing separator. With no separator, lastIndexOf returns -1 and
        // the substring is empty.
        return pathname.substring(0, 1 + pathname.lastIndexOf(File.separatorChar));
    }
    public String getDirectoryURL() {
       // Returns the empty string when any exception occurs.
       try{
         return MasterModel.toURL(new File(getDirectory())).toString(); 
       }catch(Exception e){
       }
       return "";
    }

    public static URL toURL(File f) throws MalformedURLException {
        // Builds a file URL by hand. On Windows, C:\m\a, when it is a directory, becomes the path
        // "/C:/m/a/".
        String path = f.getAbsolutePath();

        if(File.separatorChar != '/') {
            path = path.replace(File.separatorChar, '/');
        }
        if(!path.startsWith("/")) {
            path = "/" + path;
        }
        // The trailing slash is added only when the directory exists, because isDirectory is false
        // for a missing path.
        if(!path.endsWith("/") && f.isDirectory()) {
            path = path + "/";
        }
        return new URL("file", "", path);
    }


    public void clearMetadata() {
        // The next getMetadata call creates a fresh, empty section.
        this.metadata = null;
    }
    /**
     * Every section getter below follows the same lazy pattern: it creates an empty section with
     * this model as its owner on first use and returns the same instance after that.
     */
    public MetadataModel getMetadata() {
        if(metadata == null) {
            metadata = new MetadataModel(this);
        }
        return metadata;
    }

    public SequencesModel getSequences() {
        if(sequences == null) {
            sequences = new SequencesModel(this);
        }
        return sequences;
    }

    public void setSequences(SequencesModel sequences) {
        // Sets the back-reference before storing; a null argument throws here.
        sequences.parent = this;
        this.sequences = sequences;
    }

    public ImagesModel getImages() {
        if(images == null) {
            images = new ImagesModel(this);
        }
        return images;
    }

    public MaterialsModel getMaterials() {
        if(this.materials == null) {
            this.materials = new MaterialsModel(this);
        }
        return this.materials;
    }

    public ObjectsModel getObjects() {
        if(this.objects == null) {
            this.objects = new ObjectsModel(this);
        }
        return this.objects;
    }

    public ViewsModel getViews() {
        if(views == null) {
            views = new ViewsModel(this);
        }
        return views;
    }

    public void setViews(ViewsModel views) {
        // Sets the back-reference before storing; a null argument throws here.
        views.master = this;
        this.views = views;
    }


    public ScriptsModel getScripts() {
        if(scripts == null) {
            scripts = new ScriptsModel(this);
        }
        return scripts;
    }

    public void setScripts(ScriptsModel scripts) {
        scripts.master = this;
        this.scripts = scripts;
    }

    public ScriptsModel reloadScripts(InputStream stream, boolean sXML) throws IOException,SAXException,ParserConfigurationException{
        // Cleared first so that the parsed scripts element is stored into an empty slot by
        // newChild.
        scripts = null;
        XMLInputStream xis = new XMLInputStream( stream,  
                                                 sXML ? new SXMLReader() : XMLInputStream.createDefaultReader(), this);
        // Only the scripts factory is registered, with this model as parent, so the stream must
        // hold a scripts element.
        xis.register(this, ScriptsModel.getFactory());
        xis.read();
        // Listeners are told after the read, with the model itself as the mutator; the return is
        // null if the stream contained no scripts.
        fireCurrentStateChanged(this);
        return scripts;
    }

    public TriggersModel getTriggers() {
        if(triggers == null) {
            triggers = new TriggersModel(this);
        }
        return triggers;
    }

    public BookmarksModel getBookmarks() {
        if(bookmarks == null){
            bookmarks = new BookmarksModel(this);
        }
        return bookmarks;
    }

    public FilesModel getFiles() {
        if(files == null) {
            files = new FilesModel(this);
        }
        return files;
    }

    public void merge(MasterModel toMerge) {
        // For each section, a missing section on this side is taken over from toMerge by
        // reference, so both models then share it. Otherwise toMerge's section, possibly null, is
        // passed to this section's merge. The files section is not merged.
        if(this.metadata == null) {
            this.metadata = toMerge.metadata;
        } else {
            this.metadata.merge(toMerge.metadata);
        }
        if(this.images == null) {
            this.images = toMerge.images;
        } else {
            this.images.merge(toMerge.images);
        }
        if(this.materials == null) {
            this.materials = toMerge.materials;
        } else {
            this.materials.merge(toMerge.materials);
        }
        if(this.objects == null) {
            this.objects = toMerge.objects;
        } else {
            this.objects.merge(toMerge.objects);
        }
        if(this.sequences == null) {
            this.sequences = toMerge.sequences;
        } else {
            this.sequences.merge(toMerge.sequences);
        }
        if(this.views == null) {
            this.views = toMerge.views;
        } else {
            this.views.merge(toMerge.views);
        }
        if(this.scripts == null) {
            this.scripts = toMerge.scripts;
        } else {
            this.scripts.merge(toMerge.scripts);
        }
        if(this.triggers == null) {
            this.triggers = toMerge.triggers;
        } else {
            this.triggers.merge(toMerge.triggers);
        }
        if(this.bookmarks == null) {
            this.bookmarks = toMerge.bookmarks;
        } else {
            this.bookmarks.merge(toMerge.bookmarks);
        }
    }

    public void deleteUnusedMaterials() {
        // Material IDs referenced by objects are collected, and only those that resolve to a
        // material are kept as the new material list.
        final Vector ids = new Vector();
        getObjects().collectUsedMaterials(ids);
        final MaterialsModel materials = getMaterials();
        Vector models = new Vector();
        for(Enumeration e = ids.elements(); e.hasMoreElements();) {
            MaterialModel material = materials.getMaterial((String) e.nextElement());
            if(material != null) {
                models.addElement(material);
            }
        }
        // Must run before image removal, because the image pass keeps only images listed by the
        // surviving materials.
        getMaterials().setMaterial(models);
        // Now delete unused images
        getImages().removeUnlistedMaterials(models);
    }

    public void autoScale() {
        // Rescales by a power of ten only when the default camera distance lies outside 2 to 1000.
        // Example: 0.05 gives 2/0.05 = 40, log10 is about 1.6, rounding up gives 2, so the scale
        // is 100 and the distance becomes 5.
        float camera_distance = getViews().getDist();
        if(camera_distance < 2.0f) {
            // Scale up to something reasonable
            double scale = Math.pow(10.0, Math.ceil(Math.log(2.0 / camera_distance) / Math.log(10)));
            Log.whisper("Object units are too small to render (camera distance is " + camera_distance + ") scaling by a factor of " + scale);
            scale((float) scale);
        } else   if(camera_distance > 1000.0f) {
            // Scale down to something reasonable
            double scale = Math.pow(10.0, Math.ceil(Math.log(camera_distance / 1000.0) / Math.log(10)));
            Log.whisper("Object units are too big to render (camera distance is " + camera_distance + ") scaling by a factor of " + (1 / scale));
            scale(1.0f / (float) scale);
        }
    }

    public void autoScaleForU3D() {
        // Only shrinks, and only above 5000. Example: 12000 gives 2.4, log10 is about 0.38,
        // rounding up gives 1, so the factor is 0.1 and the distance becomes 1200.
        float camera_distance = getViews().getDist();
        // Scale down to something reasonable
        if(camera_distance > 5000.0f) {
            double scale = Math.pow(10.0, Math.ceil(Math.log(camera_distance / 5000.0) / Math.log(10)));
            Log.whisper("Object units are too big to render (camera distance is " + camera_distance + ") scaling by a factor of " + (1 / scale));
            scale(1.0f / (float) scale);
        }
    }

    public void scale(float scale) {
        // Null sections are skipped; images, materials, metadata, bookmarks and files are not
        // scaled.
        scale(objects, scale);
        scale(sequences, scale);
        scale(views, scale);
        scale(scripts, scale);
        scale(triggers, scale);
    }

    public boolean validatePublicFades(boolean fixFades) {
        return getSequences().validatePublicFades(fixFades);
    }

    public String validateCompressionSettings() {
        // Returns null when there are no images or nothing is flagged. Otherwise it returns the
        // flagged image names, each followed by a space.
        String result = "";
        Vector images = getImages().getImages();
        if (images.size() == 0) {
            return null;  // no images, nothing to validate
        }
        for (Enumeration i = images.elements(); i.hasMoreElements(); ) {
            ImageModel image =  (ImageModel) i.nextElement();
            //are subimages being used
            if (image.isComposite()){
                // For composite images, each subimage that no material refers to is flagged.
                Vector sub = image.getSubimages();
                for (Enumeration s = sub.elements(); s.hasMoreElements(); ){
                    SubImageModel subImage = (SubImageModel) s.nextElement();
                    if (!imageIsUsed(subImage.getImage()))
                        result += ((String)subImage.getImage() + " ");
                }
            }
            // Any image without settings is flagged, whether or not it is composite.
            if (!image.hasSettings()) {
                result += ((String)image.getImage() + " ");
            }
        }
        return "".equals(result) ? null : result;
    }

    public boolean imageIsUsed(String image) {
        // An image counts as used only if some material refers to it by image name.
        return getMaterials().getMaterialByImage(image) != null;
    }


    public float getInitialCameraDistance() {
        // Prefers the last view of the init script; with no init script or no last view, the
        // default view distance is used.
        ScriptModel init = getScripts().getInitScript();
        ViewModel last = init == null ? null : init.getLastView();
        return last == null ? getViews().getDist() : last.getDist();
    }

    public float getInitialCameraFOV() {
        // Same lookup as the distance, but the fallback is the views' maximum field of view.
        ScriptModel init = getScripts().getInitScript();
        ViewModel last = init == null ? null : init.getLastView();
        return last == null ? getViews().getMaxFOV() : last.getFOV();
    }

    public void setVariable(String name, String value) {
        // Variables live on the shared runtime, not in the model, so they are not written by
        // serialize.
        this.sceneRuntime.setVariable(name, value);
    }

    public String getVariable(String name) {
        return this.sceneRuntime.getVariable(name);
    }

    /**
     * Filled lazily by the two label methods below and then reused.
     */
    static Class masterModelClass;

    public String getVariableTrackLabel(String name) {
        // The translation key is the prefix "VTRK" followed by the variable name, for example
        // "VTRKspeed".
        return
            Translator.getInstance().translate(masterModelClass == null ? (masterModelClass = classForName("com.brivorio.master.model.MasterModel")) : masterModelClass,
                                           "VTRK" + name, null, true);
    }
    
    public String getVariableValueLabel(String name) {
        return
            Translator.getInstance().translate(masterModelClass == null ? (masterModelClass = classForName("com.brivorio.master.model.MasterModel")) : masterModelClass,
                                           "VVAL" + name, null, true);
    }

    public void findDefaultViewParams() {
        // Set the default and fit if they haven't been explicitly set
        if (!getViews().isDefViewInitialized()) {
            getSceneRuntime().setCurrentToInit();
            float[] minMax = getSceneRuntime().getCurrentMinMax();
            // Array indices 0 to 2 are paired with 3 to 5 per axis; the center is the midpoint of
            // each pair, and the size comes from boundingDiagonal.
            getViews().initDefView(
                    boundingDiagonal(minMax),
                    .5f * (minMax[0] + minMax[3]),
                    .5f * (minMax[1] + minMax[4]),
                    .5f * (minMax[2] + minMax[5]));
        }
    }

    private static float boundingDiagonal(float[] minMax) {
        // Returns twice the largest of the three face diagonals of the box. Example: extents 3, 4,
        // 12 give 12.37 (XZ), 5 (XY) and 12.65 (ZY), so the result is about 25.3.
        float diffX = minMax[3] - minMax[0];
        float diffY = minMax[4] - minMax[1];
        float diffZ = minMax[5] - minMax[2];
        return (float) (2 *
                Math.max(
                        Math.sqrt(diffX * diffX + diffZ * diffZ),
                        Math.max(Math.sqrt(diffX * diffX + diffY * diffY),
                                Math.sqrt(diffZ * diffZ + diffY * diffY))));
    }

    public void normalizeIDs() {
        // The scripts are passed along so that references to sequences can follow any renumbered
        // IDs.
        getSequences().normalizeIDs(getScripts());
    }

    public void removeSequenceFromScripts(String sequence) {
        getScripts().removeSequence(sequence);
    }


    public void delete(Object delete) {
        // Views and sequences are first removed from the scripts, so that no script keeps pointing
        // at a deleted ID. Objects of any other type are ignored.
        if(delete instanceof ViewModel) {
            ViewModel view = (ViewModel) delete;
            getScripts().removeView(view.getID());
            getViews().delete(view);
        } else if(delete instanceof SequenceModel) {
            SequenceModel sequence = (SequenceModel) delete;
            getScripts().removeSequence(sequence.getID());
            getSequences().deleteSequence(sequence);
        } else if(delete instanceof ScriptModel) {
            ScriptModel script = (ScriptModel) delete;
            getScripts().delete(script);
        } else if(delete instanceof BookmarkModel) {
            BookmarkModel bookmark = (BookmarkModel) delete;
            getBookmarks().delete(bookmark);
        } else if(delete instanceof DirectionalLightModel) {
            DirectionalLightModel light = (DirectionalLightModel) delete;
            getObjects().delete(light);
        }
    }

    public void insertLight() {
        // An ambient light named "AmbLt0" with value 0.1 is added only when none exists.
        final ObjectsModel objects = getObjects();
        if(objects.getAmbientLight().size() == 0) {
            objects.newChild(new AmbientLightModel(objects, "AmbLt0", 0.1f));
        }
        // The name uses the current directional count, so with two existing lights the new one is
        // "DirLt2"; it is built with 0, -1, 0 and 0.5.
        objects.newChild(new DirectionalLightModel(objects, "DirLt" + objects.getDirectionalLight().size(), 0.0f, -1.0f, 0.0f, 0.5f));
        // The lights are marked dirty before the runtime rebuild, so the rebuild picks them up. An
        // empty runtime array is the mutator passed to the listeners.
        objects.markLightsDirty();
        getSceneRuntime();
        fireCurrentStateChanged(new ObjectRuntime[0]);
    }

    public MaterialModel generateAlternate(MaterialModel mat) {
        // If this produced the material's first alternate, its color is set to "000000" and a
        // second alternate is generated. Only the returned alternate gets a swap in the sequences.
        MaterialModel alt = mat.generateAlternate();
        if(mat.getAlternateMaterials().size() == 1) {
            mat.setColor("000000");
            alt = mat.generateAlternate();
        }
        getSequences().addMaterialSwap(mat, alt);
        return alt;
    }

    public void generateSwaps(MaterialModel mat) {
        // Adds a swap in the sequences for each existing alternate of the material.
        Vector alts = mat.getAlternateMaterials();
        for(Enumeration e = alts.elements(); e.hasMoreElements();) {
            getSequences().addMaterialSwap(mat, (MaterialModel) e.nextElement());
        }
    }

    public String duplicateMaterial(String sourceID) {
        // An unknown source ID gives a new material named "Dup" with color "000000"; otherwise the
        // source is copied under a new unique ID. Either way the new ID is returned.
        MaterialsModel materials = getMaterials();
        MaterialModel source = materials.getMaterial(sourceID);
        if(source == null) {
            MaterialModel newMat = materials.addMaterial(Validation.generateUniqueID(), "Dup", "000000");
            return newMat.getID();
        } else {
            MaterialModel newMat = new MaterialModel(materials, Validation.generateUniqueID(), source);
            return materials.addMaterial(newMat).getID();
        }
    }

    public void addCurrentStateChangeListener(CurrentStateChangeListener listener) {
        // Listeners are held by the shared runtime, so they survive rebuilds from getSceneRuntime.
        sceneRuntime.addCurrentStateChangeListener(listener);
    }

    public void removeCurrentStateChangeListener(CurrentStateChangeListener listener) {
        sceneRuntime.removeCurrentStateChangeListener(listener);
    }

    public void fireCurrentStateChanged(Object mutator) {
        // Notifies the runtime's listeners, passing along the object that caused the change.
        sceneRuntime.currentStateChanged(mutator);
    }

    public void writeVRML(PrintWriter out, ObjectModel exportRoot, String textureDirectory) throws IOException {
        // The relative name is the last segment after File.separator, so "/out/tex" gives "tex"; a
        // string with no separator is used whole.
        String textureDirectoryRelativePath = textureDirectory;

        int index = textureDirectory.lastIndexOf(File.separator);
        if(index != -1) {
            textureDirectoryRelativePath = textureDirectory.substring(index + 1);
        }
        writeVRML(
            out,
            exportRoot,
            textureDirectoryRelativePath,
            textureDirectory);
    }

    public void writeVRML(PrintWriter out, ObjectModel exportRoot, String vrmlImageDir, String fileImageDir) throws IOException {
        // The image directory is created if it is missing, but only one level deep.
        final File idir = new File(fileImageDir);
        if (!idir.isDirectory()){
          idir.mkdir();
        }

        // synch up
        getSceneRuntime();

        Vector m= new Vector();
        if ( exportRoot == null){
         getObjects().collectUsedMaterials(m);
        }else{
         exportRoot.collectUsedMaterials(m);
        }
        // Material IDs are replaced in place by their models; unknown IDs are removed, and i--
        // keeps the next entry from being skipped.
        for (int i = 0; i < m.size(); i++){
          MaterialModel mm= getMaterials().getMaterial((String)m.elementAt(i));
          if (mm == null) {
            m.removeElementAt(i--);
            continue;
          }
          m.setElementAt(mm, i);
          // move the run-time textures out of the archive
          dataSource.copyFile(mm.getCurrentMaterial().getImage(), idir);
        }
        // The header comes first, then all materials, then the geometry, either the whole objects
        // section or exportRoot alone.
        out.println("#VRML V2.0 utf8");
        MaterialModel.writeVRML(out, m, vrmlImageDir);
        if ( exportRoot == null){
          getObjects().writeVRML(out);
        }else{
          exportRoot.writeVRML(out);
        }
    }      

    public String createMasterCopy(XMLSerializable ofPart) throws IOException, SAXException, ParserConfigurationException {
        // A new model sharing this data source gets a Dublin Core type element. Its text is "mesh"
        // or "object", and for any other part type it stays empty.
        MasterModel master = new MasterModel();
        master.dataSource = dataSource;
        RDFElement typeEl = new RDFElement("type", DUBLIN_CORE_NAMESPACE);
        master.getMetadata().addChild(typeEl);
        if(ofPart instanceof MeshModel) {
            typeEl.setCData("mesh");
            // A mesh is placed under a new, empty object, because meshes are read into an object
            // parent.
            ObjectModel obj = new ObjectModel(master.getObjects());
            master.getObjects().setObject(obj);
            // The part is serialized to UTF-8 XML and parsed back, so the copy is separate from
            // this model.
            XMLInputStream xis = new XMLInputStream(new ByteArrayInputStream(XMLOutputStream.toXMLString(ofPart, dataSource).getBytes("UTF-8")), XMLInputStream.createDefaultReader(), obj);
            xis.setContext(dataSource);
            xis.register(master, MeshModel.getFactory());
            xis.read();
        } else if(ofPart instanceof ObjectModel) {
            typeEl.setCData("object");
            XMLInputStream xis = new XMLInputStream(new ByteArrayInputStream(XMLOutputStream.toXMLString(ofPart, dataSource).getBytes("UTF-8")), XMLInputStream.createDefaultReader(), master.getObjects());
            xis.setContext(dataSource);
            xis.register(master, ObjectModel.getFactory());
            xis.read();
        }

        // All images and materials are copied the same way; deleteUnusedMaterials then keeps only
        // the ones that the copied part uses.
        XMLInputStream xis = new XMLInputStream(new ByteArrayInputStream(XMLOutputStream.toXMLString(getImages(), dataSource).getBytes("UTF-8")), XMLInputStream.createDefaultReader(), master);
        xis.setContext(dataSource);
        xis.register(master, ImagesModel.getFactory());
        xis.read();
        xis = new XMLInputStream(new ByteArrayInputStream(XMLOutputStream.toXMLString(getMaterials(), dataSource).getBytes("UTF-8")), XMLInputStream.createDefaultReader(), master);
        xis.setContext(dataSource);
        xis.register(master, MaterialsModel.getFactory());
        xis.read();
        // The unit size is carried over so that insertMaster can rescale when it is pasted
        // elsewhere.
        master.getObjects().setMillimeter(getObjects().getMillimeter());
        master.deleteUnusedMaterials();
        for (Enumeration e = master.getMaterials().getMaterial().elements(); e.hasMoreElements();) {
            MaterialModel material = (MaterialModel) e.nextElement();
            // Every image of every kept material, including its alternates, is listed in the
            // copy's files section.
            master.getFiles().addFile(material.getImage());
            for (Enumeration e2 = material.getAlternateMaterials().elements(); e2.hasMoreElements();) {
                master.getFiles().addFile(((MaterialModel) e2.nextElement()).getImage());
            }
        }
        boolean oldSaveBin = dataSource.isSaveBin();
        try {
            // Binary saving is switched off while the text is produced and restored in finally,
            // even if serialization throws.
            dataSource.setSaveBin(false);
            String data = XMLOutputStream.toXMLString(master, dataSource);
            return data;
        } finally {
            dataSource.setSaveBin(oldSaveBin);
        }
    }

    public void insertMaster(ObjectModel insertInto, MasterModel newParts) {
        RDFElement type = newParts.getMetadata().find("Description/type");
        // The type element written by createMasterCopy picks the mode; a missing type or anything
        // other than "mesh" pastes objects.
        boolean mesh = type != null && "mesh".equals(type.getCData());
        Log.whisper("Pasting as " + (mesh ? "Mesh" : "Object"));

        // IDs are made unique before merging, so that pasted materials and objects do not collide
        // with existing ones.
        newParts.uniqifyIDs();
        float newMM = newParts.getObjects().getMillimeter();
        float thisMM = getObjects().getMillimeter();
        if(newMM != thisMM) {
            // Example: a pasted millimeter of 1 against this model's 10 scales the pasted parts by
            // 0.1.
            newParts.scale(newMM / thisMM);
        }

        // Add the data
        dataSource.merge(newParts.dataSource);
        // Add the materials & images
        getMaterials().merge(newParts.getMaterials());
        getImages().merge(newParts.getImages());
        // And now copy in the objects.

        for (Enumeration e = newParts.getObjects().getObject().elements(); e.hasMoreElements();) {
            ObjectModel obj = (ObjectModel) e.nextElement();
            // With no target, every pasted object goes to the top level.
            if(insertInto == null) {
                // Insert all objects at the top level of this model
                getObjects().addObject(obj);
                obj.setParent(getObjects());
            } else if(mesh) {
                // Use the first pasted object that has a mesh
                if(obj.getMesh() == null) continue;
                // If there is a mesh, replace this Object's mesh with this new one
                insertInto.setLOD(null);
                insertInto.setMesh(obj.getMesh());
                insertInto.getMesh().setParent(insertInto);
                insertInto.getMesh().setDirty();
                break;
            } else {
                // Insert all objects into the supplied object
                insertInto.addObject(obj);
                obj.setParent(insertInto);
            }
        }

        // Merge all materials of the same type.
        for (Enumeration e = newParts.getMaterials().getMaterial().elements(); e.hasMoreElements();) {
            MaterialModel mat = (MaterialModel) e.nextElement();
            // A pasted material that duplicates an existing one has its references redirected to
            // the existing ID and is then removed.
            MaterialModel oldMat = getMaterials().findDuplicate(mat);
            if(oldMat != null) {
                getObjects().replaceMaterial(mat.getID(), oldMat.getID());
                getMaterials().removeMaterial(mat.getID());
            }
        }
        // Both dirty marks force the new materials and children to be rebuilt by later runtime
        // updates.
        getObjects().setMaterialsDirty();
        getObjects().setChildrenDirty();
    }

    public void uniqifyIDs() {
        // One suffix is shared by materials and objects, so that object references to materials
        // stay consistent.
        String suffix = Validation.generateUniqueID();
        getMaterials().uniqifyIDs(suffix);
        getObjects().uniqifyIDs(suffix);
    }


    public void serialize(MasterDataSource dataSource) throws IOException {
        // Stored under the entry name "master.xml".
        serialize(dataSource, "master.xml");
    }

    public void serialize(MasterDataSource dataSource, String name) throws IOException {
        // In-use marks are cleared before writing; the XML is built in memory and stored with
        // putBytes only after it completes.
        dataSource.clearInUse();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        XMLOutputStream xstream = new XMLOutputStream(bout);
        xstream.setContext(dataSource);
        serialize(xstream);
        dataSource.putBytes(name, bout.toByteArray());
    }

    public void serialize(XMLOutputStream xstream) throws IOException {
        // Sections are written in this fixed order, and each one is passed even when it is null.
        xstream.openElement("master", new Object[] {"xmlns", MASTER_MODEL_NAMESPACE});
        xstream.serialize(metadata);
        xstream.serialize(images);
        xstream.serialize(materials);
        xstream.serialize(objects);
        xstream.serialize(sequences);
        xstream.serialize(views);
        xstream.serialize(scripts);
        xstream.serialize(triggers);
        xstream.serialize(bookmarks);
        xstream.serialize(files);
        xstream.closeElement();
        xstream.flush();
    }

    public String getElementName() {
        return "master";
    }

    public Object newInstance(XMLInputStream xstream,
                              XMLAttributes attrs,
                              Object parent) {
        // Records the parent and registers factories for all ten sections, so that elements nested
        // under master become children of this instance.
        this.parent = (XMLSerializable) parent;
        xstream.register(this, MetadataModel.getFactory());
        xstream.register(this, ImagesModel.getFactory());
        xstream.register(this, MaterialsModel.getFactory());
        xstream.register(this, ObjectsModel.getFactory());
        xstream.register(this, SequencesModel.getFactory());
        xstream.register(this, ViewsModel.getFactory());
        xstream.register(this, ScriptsModel.getFactory());
        xstream.register(this, TriggersModel.getFactory());
        xstream.register(this, BookmarksModel.getFactory());
        xstream.register(this, FilesModel.getFactory());
        return this;
    }



    public void newChild(Object child) {
        // Each section type is accepted through Validation.assignOnce with a label; children of
        // any other type go to Validation.unexpectedChild.
        if(child instanceof MetadataModel) {
            metadata = (MetadataModel) Validation.assignOnce("master RDF",
                                                 metadata,
                                                 child);
        } else if(child instanceof ObjectsModel) {
            objects = (ObjectsModel) Validation.assignOnce("master objects",
                                               objects,
                                               child);
        } else if(child instanceof ImagesModel) {
            images = (ImagesModel) Validation.assignOnce("master images",
                                               images,
                                               child);
        } else if(child instanceof MaterialsModel) {
            materials = (MaterialsModel) Validation.assignOnce("master materials",
                                                 materials,
                                                 child);
        } else if(child instanceof SequencesModel) {
            sequences = (SequencesModel) Validation.assignOnce("master sequences",
                                                 sequences,
                                                 child);
        } else if(child instanceof ViewsModel) {
            views = (ViewsModel) Validation.assignOnce("master views",
                                                 views,
                                                 child);
        } else if(child instanceof ScriptsModel) {
            scripts = (ScriptsModel) Validation.assignOnce("master scripts",
                                                 scripts,
                                                 child);
        } else if(child instanceof TriggersModel) {
            triggers = (TriggersModel) Validation.assignOnce("master triggers",
                                                 triggers,
                                                 child);
        } else if(child instanceof BookmarksModel) {
            bookmarks = (BookmarksModel) Validation.assignOnce("master bookmarks",
                                                 bookmarks,
                                                 child);
        } else if(child instanceof FilesModel) {
          // ignore, only for DS
        } else {
            Validation.unexpectedChild("master", child);
        }
    }

    public static void scale(Scaleable model, float scale) {
        // Null sections are skipped, so scale(float) works on partly loaded models.
        if(model != null) {
          model.scale(scale);
        }
    }

    public static void scale(Vector models, float scale) {
        // Every element must be Scaleable; the Vector itself must not be null.
        for(Enumeration e = models.elements(); e.hasMoreElements();) {
            ((Scaleable) e.nextElement()).scale(scale);
        }
    }

    public String toString() {
      // Same text as getDesc: the name, plus the date in parentheses when one exists.
      return getDesc();
    }

    static Class classForName(String className) {
      // A missing class is rethrown as an error, with the original exception kept as its cause.
      try {
        return Class.forName(className);
      }catch(ClassNotFoundException cnfe){
        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
      }
    }

}
