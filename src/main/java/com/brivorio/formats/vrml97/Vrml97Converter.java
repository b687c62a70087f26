/*
 * Parses a VRML97 stream when the object is built, then writes it as a zip archive holding an XML
 * model ("master.xml") and a text log ("ImportLog.txt"). The constructor runs a pre-pass over the
 * parsed tree that counts groups and shapes, loads inline files into inlineCache and feeds shapes
 * and CAD nodes to the MaterialsCollector and VrmlAnimationExporter. convert() then builds the XML
 * in memory: metadata, materials, lights, a nested object tree from convertChildren and
 * convertGroupChildren, CAD data and views. These passes share the prototype table, the inline
 * cache and the name tables that keep object ids unique. Setters that affect output must be called
 * before convert(), and the pre-pass has already run by the time any setter can be called.
 */
package com.brivorio.formats.vrml97;

import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.ui.progress.IntervalProgressListener;

import iicm.vrml.pw.a0;
import iicm.vrml.pw.an;
import iicm.vrml.pw.ar;
import iicm.vrml.pw.as;
import iicm.vrml.pw.bc;
import iicm.vrml.pw.be;
import iicm.vrml.pw.bi;
import iicm.vrml.pw.bn;
import iicm.vrml.pw.br;
import iicm.vrml.pw.bt;
import iicm.vrml.pw.c4;
import iicm.vrml.pw.c5;
import iicm.vrml.pw.dd;
import iicm.vrml.pw.de;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Converts an VRML97 file  to an XMM master model.
 */
public class Vrml97Converter {
    public static boolean TRACE=false;

    private String rootName="ROOT";
    /**
     * Hex string of the current epoch seconds minus a fixed offset, for example "ff" when the
     * difference is 255. It prefixes names from getUniqueName and is written as the Dublin Core
     * identifier.
     */
    private String idPrefix=Long.toHexString((System.currentTimeMillis()/1000L)-1009152000L);

    /**
     * If TRUE, z coordinate will be negated when importing geometry.
     **/
    public static boolean NEGATE_Z = true;
    
    /**
     * Starts at 0 and is post-incremented by getUniqueName, so successive names end in -0, -1, -2
     * and so on.
     */
    private int uniqueCounter;
    public static String VERSION="VRML97-to-XMM Converter v.2.4 ";
    public static final String COPYRIGHT="©Copyright 2003,2005, Sample Graphics Ltd.  www.sample-graphics.example";

    private BufferedInputStream input;
    private OutputStream output;
    private XMLOutputStream xmlOut;
    private ZipOutputStream zipOut;
    /**
     * Zip entry names already written; writeEntry checks this set to skip a second entry with the
     * same name.
     */
    private HashSet writtenNames=new HashSet();
    private File imageDir=null;
    /**
     * The log is held in memory and becomes the ImportLog.txt entry only at the end of convert(),
     * after logWriter.close() flushes it into logBytes.
     */
    private ByteArrayOutputStream logBytes=new ByteArrayOutputStream();
    private PrintWriter logWriter=new PrintWriter(logBytes);
    private MaterialsCollector materials;
    private VrmlAnimationExporter cadCollector;
    private float ambient=0.1F;
    /**
     * DirectionalLight entries written by writeLights in insertion order; the constructor seeds
     * three defaults.
     */
    private Vector directionalLights=new Vector();
    private String title=null;
    private String copyright=null;
    private String aspect="Square";
    /**
     * Written as the "millimeter" attribute of the objects element.
     */
    private String unit="1000"; // millimeters
    private String source=null;
    private boolean cad=false;
    private boolean backfaces=false;
    boolean generateSmoothingGroups=false;
    private an parser;
    /**
     * Serializers for light nodes found while converting; they are written after the root object
     * is closed, because they are only known once conversion is done.
     */
    private Vector extraLights=new Vector();
    String sourceName=null;
    private IntervalProgressListener progress;
    /**
     * Running count of converted shapes passed to progress.completed; its expected total comes
     * from countShapes.
     */
    private int completedShapes=0;
    private boolean cancelled=false;
    /**
     * groupCount, specialNodeCount and shapesInGroup are filled only by the collectChildren
     * pre-pass and only feed the inlineShapes decision.
     */
    private int groupCount=0;
    private int specialNodeCount=0;
    private int shapesInGroup=0;
    private iicm.vrml.pw.bc privateGroup=null;
    /**
     * When true, convertGroupChildren emits each shape as its own private object instead of
     * merging it into the enclosing mesh.
     */
    private boolean inlineShapes=false;
    /**
     * Maps a proto name to its de node; a later child whose nodeName matches a key is instantiated
     * from the stored node instead of being converted by its type.
     */
    Hashtable protos=new Hashtable();
    /**
     * Maps an inline url to the tree parsed in the pre-pass; convertGroupChildren skips an inline
     * whose url has no entry here.
     */
    Hashtable inlineCache=new Hashtable();
    Hashtable objectCache=new Hashtable();

    /**
     * Delegates with smoothing-group generation and CAD mode both off.
     */
    public Vrml97Converter(InputStream input, OutputStream output,File imageDir) {
        this(input,output,imageDir,false,false);        
    }
    /**
     * All parsing and the pre-pass happen here, so a large file costs its full read time before
     * convert() is called.
     */
    public Vrml97Converter(InputStream input, OutputStream output,File imageDir,boolean generateSmoothingGroups,boolean cad) {
        this.input=new BufferedInputStream(input,100*1024);
        this.output=output;
        this.imageDir=imageDir;
        this.generateSmoothingGroups=generateSmoothingGroups;
        this.cad=cad;
        // Three default directional lights; removeDirectionalLights drops them if the caller wants
        // only its own.
        ambient=0.1F;
        addDirectional(0.7f,1f,-0.5f,1f);
        addDirectional(0.7f,-1f,-0.5f,-0.5f);
        addDirectional(0.4f,1f,0.5f,-0.5f);
        // Written first so the header heads ImportLog.txt.
        logHeader();
        parser=new an(input);
        // rootNode stays null when the parser returns nothing, and convert() then throws instead
        // of writing an archive.
        rootNode=parser.readStream();
        this.cadCollector=new VrmlAnimationExporter(this);
        // Both collectors must exist before collectChildren, because the pre-pass calls
        // materials.collect and cadCollector.collect.
        this.materials=new MaterialsCollector(this,imageDir);
        if (rootNode!=null) collectChildren(rootNode,false);
        // Example: 80 shapes under a0 nodes with 3 groups and 2 special nodes gives 80<=100 and
        // 5<10, so each shape is emitted separately; 101 shapes or 10 group-plus-special nodes
        // turns it off.
        inlineShapes=shapesInGroup<=100 && (groupCount+specialNodeCount)<10;
    }

    private as rootNode;

    /**
     * Reads only the first line, which must start with "#VRML V2.0 " including the trailing space.
     * The stream is closed, so the caller needs a fresh stream for the constructor.
     */
    public static boolean isValidVRML97(InputStream input) {
        try {
            DataInputStream dataIn=new DataInputStream(input);
            String hdr=dataIn.readLine();
            dataIn.close();
            return hdr!=null && hdr.startsWith("#VRML V2.0 ");
        } catch (IOException exc) {
            exc.printStackTrace(System.err);
            return false;
        }
    }
    
    /**
     * materials is created in the constructor, so this delegation never meets a null collector.
     */
    public Vector getMissingImagesList() {
        return materials.getMissingImagesList();
    }
    
    public Vector getExceptionList() {
        return materials.getExceptionList();
    }    

    /**
     * Set only inside convert() when the progress listener reports an interruption.
     */
    public boolean isCancelled() {
    	return cancelled;
    }
    
    /** Returns the image directory passed to the constructor */
    public File getDirectory() {
    	return this.imageDir;
    }
    
    /** Set the ambient light level */
    public void setAmbient(float ambient) {
    	this.ambient=ambient;
    } 
    /** Set a title for the model to be written as metadata*/
    public void setTitle(String title) {
        this.title=title;
    }
    /** Set a copyright statement to be written in metadata */
    public void setCopyright(String copyright) {
        this.copyright=copyright;
    }
    /** Set the aspect ratio of the camera. Valid values: "Square",
     * "Portrait" and "Landscape" */
    public void setAspect(String aspect) {
        this.aspect=aspect;
    }
    /**
     * The pre-pass CAD collection has already run in the constructor with the earlier value;
     * changing it here only affects the conversion pass.
     */
    public void setCAD(boolean cad) {
        this.cad=cad;
    }
    public boolean isCAD() {
        return cad;
    }    
    public void setBackfaces(boolean backfaces) {
        this.backfaces=backfaces;
    }    
    public boolean getBackfaces() {
        return backfaces;
    }        
    /** Set the unit in millimeters */
    public void setUnit(String unit) {
        this.unit=unit;
    }
    public void setGenerateSmoothingGroups(boolean b) {
        this.generateSmoothingGroups=b;
    }
    /**
     * Forwarded to the MaterialsCollector built in the constructor.
     */
    public void setSelfIlluminated(boolean b) {
        materials.setSelfIlluminated(b);
    }    
    public void setSource(String source) {
        this.source=source;
    }

    /**
     * Lights added before convert() are written after the defaults, in the order added.
     */
    public void addDirectional(float brightness,float dirX,float dirY,float dirZ) {
        directionalLights.add(new DirectionalLight(brightness,dirX,dirY,dirZ));
    }
    private static class DirectionalLight {
        float brightness;
        float dirX;
        float dirY;
        float dirZ;

        DirectionalLight(float brightness1,float dirX1,float dirY1,float dirZ1) {
            this.brightness=brightness1;
            this.dirX=dirX1;
            this.dirY=dirY1;
            this.dirZ=dirZ1;
        }
    }
    // Removes the additional directional lights, including the defaults
    // added by the constructor.
    public void removeDirectionalLights() {
        directionalLights.removeAllElements();
    }

    /**
     * Example: with idPrefix "ff" the first call returns "uff-0.bin" and the next "uff-1.bin".
     */
    public String getUniqueName() {
        return "u"+idPrefix+"-"+(uniqueCounter++)+".bin";
    }

    public Vector getMaterials() {
        return materials.getMaterials();
    }

    public MaterialsCollector getMaterialsCollector() {
        return materials;
    }
    /**
     * The listener is kept in a field because every conversion method checks it for interruption
     * and reports completed shapes through it.
     */
    public boolean convert(IntervalProgressListener progress) throws Exception {
        this.progress=progress;
        return convert();
    }    
    /**
     * Builds master.xml fully in memory before writing any zip entry, because backface materials
     * found during conversion may have to be spliced into the materials section afterwards.
     */
    public boolean convert() throws Exception {
        if (rootNode==null) {
            throw new Exception("Parsing error while reading VRML97 file");
        }
        zipOut=new ZipOutputStream(output);
        ByteArrayOutputStream xmlBytes=new ByteArrayOutputStream();
        xmlOut=new XMLOutputStream(xmlBytes);
        // Write metadata
        xmlOut.openElement("master", null);
        writeMetadata();
        // Materials are serialized before the objects so the XML lists them first; mergeMaterials
        // later replaces this section if backface materials were added.
        materials.serialize(xmlOut);
        // Interruption here returns false before any zip entry is written.
        if (progress!=null && progress.isInterrupted()) {
        	cancelled=true;
        	return false;
        }
        xmlOut.openElement("objects", new Object[]{"millimeter",unit});
        writeLights();
        // Every converted object is nested inside this non-private "ROOT" object, which is closed
        // at the first closeElement after conversion.
        openObject(rootName,false);
        // Write objects
        if (progress!=null) {
            // Only needed to size the progress range, so the tree walk is skipped without a
            // listener.
            int nShapes=countShapes(rootNode);
            progress.start("Converting objects...", 0.0, nShapes);
        }
        // Level 0 marks direct children of the root, whose shapes become separate private objects
        // in convertChildren.
        convertChildren(0,false,null,rootNode,xmlOut);
        if (progress!=null && progress.isInterrupted()) {
        	cancelled=true;
        	return true;
        }
        xmlOut.closeElement();
        ByteArrayOutputStream newMaterialsSection=null;
        // Conversion may have added backface materials, so the full materials list is serialized
        // again into a separate buffer.
        if (materials.hasBackfaceMaterials()) {
            // Serialize new additional materials
			newMaterialsSection=new ByteArrayOutputStream();
            XMLOutputStream xmlStream2=new XMLOutputStream(newMaterialsSection);
            materials.serialize(xmlStream2);
            xmlStream2.close();
        }
        // Lights collected during conversion go inside the objects element, after the root object.
        writeExtraLights();
        xmlOut.closeElement();

        // Write CAD data
        cadCollector.serialize(xmlOut);

        // Write views
        String aspectRatio="1.0";
        // Any aspect other than Portrait or Landscape, compared case-insensitively, keeps the
        // ratio "1.0".
        if (aspect.equalsIgnoreCase("Portrait")) {
            aspectRatio="0.75";
        }
        if (aspect.equalsIgnoreCase("Landscape")) {
            aspectRatio="1.33";
        }
        xmlOut.openElement("views", new Object[]{"aspect",aspectRatio});
        xmlOut.closeElement();

        // Finish it up!
        xmlOut.closeElement();
        xmlOut.close();
        byte[] xml=xmlBytes.toByteArray();
        if (materials.hasBackfaceMaterials() && newMaterialsSection!=null) {
            xml=mergeMaterials(xml,newMaterialsSection.toByteArray());
        }
        // master.xml is written before the log, and both entries use writeEntry's stored format.
        writeEntry("master.xml", xml);
        logWriter.close();
        writeEntry("ImportLog.txt",logBytes.toByteArray());
        // Closing the zip also closes the OutputStream passed to the constructor.
        zipOut.close();
        return true;
    }

    /**
     * An ambient intensity of exactly 0 writes no ambient element; every directional light is
     * written and logged.
     */
    private void writeLights() throws IOException {
        if (ambient!=0F) {
            xmlOut.writeElement("ambient-light", new Object[]{"intensity", new Float(ambient)});
            log("Additional ambient light has been added");
        }

        for (int idx=0;idx<directionalLights.size();idx++) {
            DirectionalLight light=(DirectionalLight)directionalLights.elementAt(idx);
            xmlOut.writeElement("directional-light", new Object[]{"intensity", new Float(light.brightness),
                    "x",new Float(light.dirX),
                    "y",new Float(light.dirY),
                    "z",new Float(light.dirZ)});
            log("Additional directional light has been added");
        }
    }

    /**
     * Only the two serializer types added by convertChildren are expected in extraLights.
     */
    private void writeExtraLights() throws IOException {
        for (int idx=0;idx<extraLights.size();idx++) {
            Object light=extraLights.elementAt(idx);
            if (light instanceof DirectionalLightSerializer) {
                ((DirectionalLightSerializer)light).serialize(xmlOut);
            }
            if (light instanceof SpotLightSerializer) {
                ((SpotLightSerializer)light).serialize(xmlOut);
            }
        }
    }

    private void writeMetadata() throws IOException {
        xmlOut.openElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#","RDF",null);
        xmlOut.openElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#","Description",null);
        if (title!=null) {
            xmlOut.openElement("http://purl.org/dc/elements/1.1/","title",null);
            xmlOut.writeCDATA(title);
            xmlOut.closeElement();
        }
        if (copyright!=null) {
            xmlOut.openElement("http://purl.org/dc/elements/1.1/","rights",null);
            int year=Calendar.getInstance().get(Calendar.YEAR);
            xmlOut.writeCDATA("Copyright "+year+", "+copyright);
            xmlOut.closeElement();
        }
        if (source!=null) {
            xmlOut.openElement("http://purl.org/dc/elements/1.1/","source",null);
            xmlOut.writeCDATA(source);
            xmlOut.closeElement();
        }
        // The identifier is written whatever setters were called, so every archive carries its
        // idPrefix.
        xmlOut.openElement("http://purl.org/dc/elements/1.1/","identifier",null);
        xmlOut.writeCDATA(idPrefix);
        xmlOut.closeElement();
        xmlOut.closeElement();
        xmlOut.closeElement();
    }

    // Pre-pass: counts groups and shapes, reads inline files and collects materials
    private void collectChildren(as group,boolean insideGroup) {
        // Recurses into every child that is an as instance; insideGroup is true only for children
        // of an a0 node, and only those shapes count toward shapesInGroup.
        Enumeration children=group.getChildrenEnumerator();
        while (children.hasMoreElements()) {
            Object obj=children.nextElement();
            if (obj instanceof as) {
                if (obj instanceof bc) {
                    groupCount++;
                }
                if (obj instanceof a0) {
                    specialNodeCount++;
                }
                if (obj instanceof be) {
                    specialNodeCount++;
                    // Only the first url of the inline is used.
                    String url=((be)obj).url.getValueCopy()[0];
                    // A url that resolves outside the base directory yields null and is handled
                    // like a missing file.
                    File inlineFile=resolveInlineFile(url);
                    try {
                        if (inlineFile==null) {
                            throw new FileNotFoundException(url);
                        }
                        InputStream inlineStream=new FileInputStream(inlineFile);
                        // obj is replaced by the parsed inline root, so the recursion below walks
                        // the inline's content, named by its url.
                        obj=new an(inlineStream).readStream();
                        ((as)obj).objname=url;
                        // Keyed by the url string, so a url seen twice is parsed twice and the
                        // later tree replaces the earlier.
                        inlineCache.put(url,obj);
                    } catch (FileNotFoundException exc) {
                        log("File "+url+" not found. Inline statement ignored");
                        // A missing inline is logged and its subtree is not visited.
                        continue;
                    }
                }
                collectChildren((as)obj,obj instanceof a0);
                continue;
            }
            if (obj instanceof br) {
                if (insideGroup) {
                    shapesInGroup++;
                }
                materials.collect((br)obj);
                continue;
            }
            // In CAD mode, CAD nodes found in the pre-pass are collected with a null parent
            // transform.
            if (cad && obj instanceof c5) {
                cadCollector.collect(null,(c5)obj);
                continue;
            }
            if (cad && obj instanceof c4) {
                cadCollector.collect(null,(c4)obj);
            }
        }
    }
    
    // Resolves an inline url inside the image directory (or the working directory if none is set)
    private File resolveInlineFile(String url) {
        try {
            // Canonical paths resolve ".." so the prefix test sees the real location; for a base
            // of /data/img, "../x.wrl" becomes /data/x.wrl, which lacks the prefix "/data/img/"
            // and gives null.
            File base=(imageDir!=null ? imageDir : new File("")).getCanonicalFile();
            File file=new File(base,url).getCanonicalFile();
            String basePath=base.getPath();
            // The trailing separator stops a sibling such as /data/img2 from matching the base
            // /data/img.
            String prefix=basePath.endsWith(File.separator) ? basePath : basePath+File.separator;
            if (!file.getPath().startsWith(prefix)) {
                return null;
            }
            return file;
        } catch (IOException exc) {
            return null;
        }
    }

    /**
     * Shapes accumulate in one MeshCollector until a boundary child; at each boundary the
     * collector is serialized and replaced, so shapes on either side become separate meshes.
     */
    private void convertChildren(int level,boolean instantiateProto, TransformNode parentNode,as group,XMLOutputStream xmlStream) throws IOException {
    		if (progress!=null && progress.isInterrupted()) {
        		return;
        	}
        Enumeration children=group.getChildrenEnumerator();
        MeshCollector collector=new MeshCollector(this,parentNode,materials);
        // A de group reached without instantiation is only stored under its proto name and
        // produces no output.
        if (group instanceof de && !instantiateProto) {
        	// Cache prototype
        	protos.put(((de)group).getProtoName(), group);
        	return;
        }		
        while (children.hasMoreElements()) {
            Object obj=children.nextElement();
            // Every child is cast to ar, so children are expected to be ar instances.
            String nodeName=((ar)obj).nodeName();
            // A matching proto name takes precedence over the child's own type.
            de proto=(de)protos.get(nodeName);
            if (proto!=null) {
                // The proto's content is merged into the current collector without flushing it.
                convertGroupChildren(level+1,true,parentNode,collector,proto,xmlStream);   // Instantiate the prototype as part of this object
            } else if (obj instanceof iicm.vrml.pw.bc) {
                convertTransformGroup(level+1,instantiateProto,obj,parentNode,collector,group,xmlStream);
            } else if (obj instanceof iicm.vrml.pw.be) {
            	convertGroupChildren(level+1,instantiateProto,parentNode,collector,(as)obj,xmlStream);   // Process inlined objects as part of this object
                // Inline and bi content is merged, then flushed, so following shapes start a new
                // mesh.
                collector.serialize(xmlStream);
                collector=new MeshCollector(this,parentNode,materials);
            } else if (obj instanceof iicm.vrml.pw.bi) {
                convertGroupChildren(level+1,instantiateProto,parentNode,collector,(as)obj,xmlStream);   // Process switches as part of this object
                collector.serialize(xmlStream);
                collector=new MeshCollector(this,parentNode,materials);
            } else if (obj instanceof as) {
                // Other as nodes get their own object element unless their nodeName is "PROTO", in
                // which case their shapes stay in the running collector.
                if (!((as)obj).nodeName().equals("PROTO")) {
                    openObject(uniqueObjectName(((as)obj).objname),isPrivateObject(level,((as)obj).objname));
                }
                convertGroupChildren(level+1,instantiateProto,parentNode,collector,(as)obj,xmlStream);
                if (!((as)obj).nodeName().equals("PROTO")) {
                    collector.serialize(xmlStream);
                    xmlStream.closeElement();
                    collector=new MeshCollector(this,parentNode,materials);
                }
            } else if (obj instanceof iicm.vrml.pw.br) {
                collector.collect((iicm.vrml.pw.br)obj);
                // Only the call from convert() passes level 0, so only top-level shapes become
                // their own private objects here.
                if (level==0) {
                    // Root objects are processed as a separate objects
                    openObject(uniqueObjectName(((iicm.vrml.pw.br)obj).objname),true);
                    collector.serialize(xmlStream);
                    xmlStream.closeElement();
                    collector=new MeshCollector(this,parentNode,materials);
                }
                if (progress!=null) {
                    progress.completed(++completedShapes);
                }
            } else if (obj instanceof bn) {
                extraLights.add(new DirectionalLightSerializer((bn)obj));
            } else if (obj instanceof bt) {
                extraLights.add(new SpotLightSerializer(this,(bt)obj));
            } else if (obj instanceof c5) {
                cadCollector.collect(parentNode, (c5)obj);
            } else if (obj instanceof c4) {
            	cadCollector.collect(parentNode, (c4)obj);
            } else {
            	// dd nodes are skipped without a warning; any other unhandled node gets an XML
            	// comment and a log line.
            	if (obj instanceof dd) {
                    continue;   // Skip proto definition
                }
                String className=obj.getClass().toString();
                // Keeps the simple class name, for example "class a.b.Cd" becomes "Cd".
                className=className.substring(className.lastIndexOf('.')+1);
                xmlStream.writeComment("Warning! VRML97 node "+className+" has been skipped");
                log("Warning! VRML97 node "+className+" has been skipped");
            }
        } // while
        // Flushes shapes gathered after the last boundary.
        collector.serialize(xmlStream);
    } // convertChildren
    
    /**
     * Converts a group into the caller's collector without opening an object element of its own,
     * except for bc children and, with inlineShapes, single shapes.
     */
    private void convertGroupChildren(int level,boolean instantiateProto, TransformNode parentNode,MeshCollector collector,as group,XMLOutputStream xmlStream) throws IOException {
    		if (progress!=null && progress.isInterrupted()) {
        		return;
        	}
        boolean thisIsASwitch=false;
        int choice=-1;
        if (group instanceof bi) {
            // A whichChoice of -1 converts nothing; otherwise only the child at that index is
            // converted. With choice 2, children 0 and 1 are skipped and so is every child after
            // index 2.
            choice=((bi)group).whichChoice.getValue();
            if (choice==-1) {
            	return;
            }
            thisIsASwitch=true;
        }
        if (group instanceof be) {
            String url=((be)group).url.getValueCopy()[0];
            // The inline node is swapped for its cached tree; no entry means the pre-pass could
            // not load it.
            group=(as)inlineCache.get(url);
            if (group==null) {
                return;   // Inline file was not found
            }
        }
        int index=0;
        if (group instanceof de && !instantiateProto) {
        	protos.put(((de)group).getProtoName(), group);
        	return;
        }
        Enumeration children=group.getChildrenEnumerator();
        while (children.hasMoreElements()) {
            Object obj=children.nextElement();
            // index advances on both the skip and the convert paths, so it always equals the
            // child's position.
            if (thisIsASwitch && index!=choice) {
                index++;
                continue;
            }
            String nodeName=((ar)obj).nodeName();
            de proto=(de)protos.get(nodeName);
            if (proto!=null) {
                convertGroupChildren(level+1,true,parentNode,collector,proto,xmlStream);   // Instantiate the prototype as part of this object
            } else if (obj instanceof iicm.vrml.pw.bc) {
                convertTransformGroup(level+1,instantiateProto,obj,parentNode,collector,group,xmlStream);
            } else if (obj instanceof as) {
                convertGroupChildren(level+1,instantiateProto,parentNode,collector,(as)obj,xmlStream);   // Process switches and groups as part of this object
            } else if (obj instanceof iicm.vrml.pw.br) {
                // With inlineShapes set, each shape becomes a separate private object
                if (inlineShapes) {
                    MeshCollector shapeCollector=new MeshCollector(this,parentNode,materials);
                    shapeCollector.collect((iicm.vrml.pw.br)obj);
                    openObject(uniqueObjectName(((iicm.vrml.pw.br)obj).objname),true);
                    shapeCollector.serialize(xmlStream);
                    xmlStream.closeElement();
                } else {
                    collector.collect((iicm.vrml.pw.br)obj);
                }
                // Shapes count toward progress in both modes.
                if (progress!=null) {
                    progress.completed(++completedShapes);
                }
            } else if (!cad && obj instanceof c5) {
                cadCollector.collect(parentNode, (c5)obj);
            } else if (!cad && obj instanceof c4) {
                cadCollector.collect(parentNode, (c4)obj);
            } else {
                String className=obj.getClass().toString();
                className=className.substring(className.lastIndexOf('.')+1);
                xmlStream.writeComment("Warning! VRML97 node "+className+" has been skipped");
                log("Warning! VRML97 node "+className+" has been skipped");
            }
            index++;
        }
    }

    /**
     * Counts br nodes by recursing into as children; the result only sizes the progress range.
     */
    private int countShapes(as group) {
        int nShapes=0;
        Enumeration children=group.getChildrenEnumerator();
        while (children.hasMoreElements()) {
            Object obj=children.nextElement();
            if (obj instanceof br) {
                nShapes++;
            } else if ((obj instanceof as) || (obj instanceof bi)) {
                nShapes+=countShapes((as)obj);
            }
        }
        return nShapes;
    }

    /**
     * The caller must close the element opened here; non-private ids are also passed to
     * cadCollector.fade.
     */
    private void openObject(String objName,boolean isPrivate) throws IOException {
        if (isPrivate) {
            xmlOut.openElement("object", new Object[]{"id", objName, "private", "true"});
        } else {
            xmlOut.openElement("object", new Object[]{"id", objName});
            cadCollector.fade(objName);
        }
    }

    private boolean isPrivateObject(int level, String name) {
        return true;
    }
    /**
     * Checks direct children only.
     */
    private boolean hasShapeChild(as group) {
        Enumeration children=group.getChildrenEnumerator();
        while (children.hasMoreElements()) {
            if (children.nextElement() instanceof br) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names containing "_KEYFRAMES_" go to the CAD collector and none of their children are
     * converted. Otherwise an object is opened, its transform is written only when hasTransform()
     * is true, and the children are converted with this transform as their parent, so nested
     * transforms chain.
     */
    private void convertTransformGroup(int level,boolean instantiateProto,Object obj,TransformNode parentNode,MeshCollector collector,as group,XMLOutputStream xmlStream) throws IOException {
        hasShapeChild((as)obj);
        TransformNode transform=new TransformNode(parentNode,(iicm.vrml.pw.bc)obj);
        String objName=((iicm.vrml.pw.bc)obj).objname;
        if (objName!=null && objName.indexOf("_KEYFRAMES_")!=-1) {
            cadCollector.collect(parentNode, objName);
        } else {
            boolean isPrivate=false;
            if (privateGroup!=null && ((iicm.vrml.pw.bc)obj)==privateGroup) {
                isPrivate=false;
            } else {
                isPrivate=isPrivateObject(level,objName);
            }
            objName=uniqueObjectName(objName);
            openObject(objName,isPrivate);
            if (transform.hasTransform()) {
                transform.serialize(xmlStream);
            }
            convertChildren(level+1,instantiateProto,transform,(as)obj,xmlStream);
            xmlStream.closeElement();
        }
    }

    private int unnamedCount=0;

    /**
     * Null names get "Object_0", "Object_1", and so on from unnamedCount.
     */
    private String uniqueObjectName(String name) {
        if (name!=null) {
            return makeUnique(name);
        }
        return "Object_"+(unnamedCount++);
    }

    /**
     * usedNames holds every id emitted through makeUnique; uniqueNames maps a source name to the
     * latest id emitted for it.
     */
    private HashSet usedNames=new HashSet();
    private Hashtable uniqueNames=new Hashtable();

    /**
     * Example: "Wheel" first gives "Wheel", the second time "Wheel.1", and the third, finding ".1"
     * taken, gives "Wheel.2", leaving uniqueNames mapping "Wheel" to "Wheel.2".
     */
    private String makeUnique(String name) {
        if (!usedNames.contains(name)) {
            usedNames.add(name);
            uniqueNames.put(name, name);
            return name;
        }
        int suffix=1;
        while (true) {
            String newName=name+"."+suffix;
            if (!usedNames.contains(newName)) {
                usedNames.add(newName);
                uniqueNames.put(name, newName);
                return newName;
            }
            suffix++;
        }
    }

    /**
     * The parser maps a route to its target node name, which is then translated to the latest
     * emitted id; the answer depends on how much of the tree has been converted when it is called.
     */
    public String getTranslationRouteNode(String name) {
        if (name==null) {
            return null;
        }
        name=parser.getTranslationRouteNode(name);
        if (name==null) {
            return null;
        }
        String lastUniqueName=(String)uniqueNames.get(name);
        if (lastUniqueName!=null) {
            return lastUniqueName;
        }
        return name;
    }

    /**
     * Same lookup as getTranslationRouteNode, using the parser's rotation route table.
     */
    public String getRotationRouteNode(String name) {
        if (name==null) {
            return null;
        }
        name=parser.getRotationRouteNode(name);
        if (name==null) {
            return null;
        }
        String lastUniqueName=(String)uniqueNames.get(name);
        if (lastUniqueName!=null) {
            return lastUniqueName;
        }
        return name;
    }

    /**
     * STORED entries need size, compressed size and CRC set before putNextEntry, or
     * ZipOutputStream throws; a repeated name is skipped instead of raising a duplicate-entry
     * error.
     */
    public void writeEntry(String name,byte[] bytes) throws IOException {
        if (!writtenNames.add(name)) {
            // Duplicate write!
            System.err.println("Skipping duplicate write of "+name);
            return;
        }
        ZipEntry entry=new ZipEntry(name);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(bytes.length);
        entry.setCompressedSize(bytes.length);
        CRC32 crc=new CRC32();
        crc.update(bytes);
        entry.setCrc(crc.getValue());
        zipOut.putNextEntry(entry);
        zipOut.write(bytes,0,bytes.length);
        zipOut.closeEntry();
    }

    void log(String msg) {
        logWriter.println(msg);
    }
    
    private void logHeader() {
        log("This XMM Master Model has been imported from VRML97. "+new java.util.Date());
        log(VERSION+" "+COPYRIGHT+"\n");
    }
    /**
     * Replaces the text from the first "<materials>" through the end of the first "</materials>"
     * (12 characters) with the new section, dropping anything before its "<materials>" tag.
     * Example: in "<a><materials>x</materials></a>", index0 is 3 and index1 is 27, giving "<a>" +
     * new section + "</a>".
     */
    private byte[] mergeMaterials(byte[] xml,byte[] newMaterials) {
        try {
        String xmlText=(new String(xml,"ASCII"));
        int index0=xmlText.indexOf("<materials>");
        int index1=xmlText.indexOf("</materials>");
        index1+=12;
        String newMat=(new String(newMaterials,"ASCII"));
        newMat=newMat.substring(newMat.indexOf("<materials>"));
        String newXML=xmlText.substring(0,index0)+newMat+xmlText.substring(index1);
        return newXML.getBytes();
        } catch (UnsupportedEncodingException exc) {
            return xml;
        }
    }

    /**
     * Takes an input path and an output path; with no image directory, inline urls are resolved
     * against the working directory, and errors are printed to standard output.
     */
    public static void main(String[] arg) {
        try {
            Vrml97Converter conv=new Vrml97Converter(new FileInputStream(arg[0]),new FileOutputStream(arg[1]),null);
            conv.convert();
        } catch (Exception exc) {
            exc.printStackTrace(System.out);
        }
    }
}
