/*
 * Keeps, per image key, a list of every byte block received and a list of decoders, and feeds each
 * block to those decoders. decode() derives the key from the block name, hands the block to each
 * registered decoder, then stores it, so a decoder added later through addConsumer() replays all
 * earlier blocks in order. When the static MULTI_CORE flag is set, each decoder gets a DecodeTask
 * thread that takes further blocks through addData(). Otherwise blocks are decoded inline.
 * Progress is summed in totalSize and loadedSize through increaseSize(), which also runs the
 * optional listener.
 */
package com.brivorio.compress.image;

import java.awt.image.ImageConsumer;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Progressive decoder for wavelet image data.
 * It keeps decoders in a hashtable for multiple image files.
 * It also implements multi-core usage using threads.
 * To remove dynamicly created threads use dispose() method.
 * <p><b>Example:</b>
 * <pre>
 *   StreamDecoder decoder = new StreamDecoder();
 *   decoder.addImage("test.jw2");
 *   decoder.addConsumer(imageConsumer, "test.jw2");
 *   decoder.decode("0.test.jw2", data);
 *   // add more data blocks as they arrive
 * </pre>
 */
public class StreamDecoder {

    // general fields
    public static boolean MULTI_CORE = true;
    /**
     * When true, trace lines are printed to System.out.
     */
    private static boolean debug = false;

    /**
     * Available memory in megabytes, as set by setAvailableMemory().
     */
    private float availableMemory = 0;

    /**
     * Maps image key to a Vector of every byte[] block received for it, in arrival order.
     */
    private Hashtable dataBlocks = new Hashtable();
    /**
     * Maps image key to a Vector of ImageDecoder; emptied once the last decoder in it reports
     * completion in decode().
     */
    private Hashtable decoders = new Hashtable();
    /**
     * Maps each ImageDecoder to its running DecodeTask; a task removes its own entry when it
     * stops.
     */
    private Hashtable threads = new Hashtable();
    /**
     * totalSize and loadedSize are the running sums passed to increaseSize(); their ratio drives
     * getPercent().
     */
    private int totalSize = 0;
    private int loadedSize = 0;

    /**
     * Passed to each decoder created by addConsumer().
     */
    private boolean streamWavelets = true;

    private Object lock;
    private boolean finished = false;

    private int blocksDecoded = 0;
    private double spare = 0;

    /**
     * Run after every progress update, outside this object's monitor.
     */
    private Runnable listener;

    /**
     * Once set by dispose(), addImage(), addConsumer() and decode() return at once.
     */
    private boolean disposed = false;

    private long startTime = System.currentTimeMillis();

    public StreamDecoder() {
        this( null, MULTI_CORE);
    }

    public StreamDecoder( Runnable listener ) {
        this( listener, true );
    }

    public StreamDecoder( boolean multiThreading ) {
        this( null, false );
    }

    public StreamDecoder( Runnable listener, boolean multiThreading ) {
        this.listener = listener;
        setEnableMultiCore( multiThreading );
    }

   /** Disposes this factory and cancels all internal threads.
     */
    public void dispose() {
        if (debug) System.out.println("ImageDecoderFactory.dispose() called");
        disposed = true;
        // Tasks are cancelled only while MULTI_CORE is set; cancel() also wakes a task waiting for
        // data.
        if (MULTI_CORE) {
            synchronized( threads ) {
                Enumeration enu = threads.keys();
                while (enu.hasMoreElements()) {
                    Object name = enu.nextElement();
                    StreamDecoder.DecodeTask rt = (StreamDecoder.DecodeTask) threads.get(name);
                    if (rt != null) rt.cancel();
                }
            }
        }
     }

    public void setAvailableMemory( float MB ) {
        this.availableMemory = MB;
    }

    public void setStreamWavelets( boolean streamWavelets ) {
        this.streamWavelets = streamWavelets;
    }

    public void setEnableMultiCore( boolean multicore ) {
        // The core count comes from Runtime.availableProcessors() through reflection, and any
        // exception leaves it at 1, which turns multi-threading off. MULTI_CORE is static, so the
        // result applies to every instance.
        if (multicore) {
            int availableCores = 1;
            try {
                Method m = Runtime.class.getMethod("availableProcessors");
                Object o = m.invoke(Runtime.getRuntime());
                // returns 1 or higher so no negative issues here:
                availableCores = ((Integer)o).intValue();
            } catch (Exception e) {}
            StreamDecoder.MULTI_CORE = availableCores > 1;
        } else {
            StreamDecoder.MULTI_CORE = false;
        }
    }

    /** Kept for API compatibility; does nothing.
     */
    public void setTextureProperties( byte[] extraInfo ) throws IOException {
    }

    public synchronized int getPercent() {
        if( finished ) {
            return 100;
        }
        if( totalSize == 0 ) {
            return 0;
        }
        // Example: 3000 bytes loaded of a 12000 byte total gives round(25.0) = 25.
        return Math.round( ( 100f * (float)loadedSize ) / totalSize );
    }

    public int getActualResolution() {
        return 100;
    }

    public float getTotalTextureSize() {
        return 0;
    }

    public float getActualTextureSize() {
        return 0;
    }

    /**
     * addImage() is an optional method of this class.
     */
    public synchronized void addImage( String imageName ) {
        if (disposed) return;
        // Repeated calls keep the existing lists, so blocks and decoders already stored are not
        // lost.
        if( dataBlocks.containsKey( imageName ) ) {
            return;
        }
        dataBlocks.put( imageName, new Vector() );
        decoders.put( imageName, new Vector() );
    }

    public synchronized void removeImage( String imageName ) {
        if( !dataBlocks.containsKey( imageName ) ) {
            return;
        }
        dataBlocks.remove( imageName );
        decoders.remove( imageName );
    }

    public synchronized ImageDecoder addConsumer( ImageConsumer ic, String filename ) throws IOException {
        if (disposed) return null;
        if (debug) System.out.println("ImageDecoderFactory.addConsumer "+filename);
        boolean jwl = false;
        addImage( filename );
        Vector v = (Vector)decoders.get( filename );
        // A consumer that already has a decoder for this image loses it first, so each consumer
        // holds at most one decoder per image.
        for( int i = 0; i < v.size(); i++ ) {
            ImageDecoder existing = (ImageDecoder)v.elementAt( i );
            if( existing.isConsumer( ic ) ) {
                removeConsumer( ic, filename );
                break;
            }
        }
        ImageDecoder decoder;
        // The decoder class is chosen by suffix: names ending in ".JW2", in any case, get
        // WaveletImageDecoder, and all others get WaveletImageDecoder2.
        if( isJw2Image( filename ) ) {
            decoder = new WaveletImageDecoder( ic, streamWavelets );
        } else {
            decoder = new WaveletImageDecoder2( ic, streamWavelets );
        }
        v.addElement( decoder );
        Vector blocks = (Vector)dataBlocks.get( filename );
        // Single-threaded, the stored blocks are replayed synchronously. A KIF block adds its own
        // length to the total, while other images add the decoder's getTotalSize() once, on the
        // first block.
        if (!MULTI_CORE) {
            for( int i = 0; i < blocks.size(); i++ ) {
                byte[] block = (byte[])blocks.elementAt( i );
                decoder.decode( block );
                if (debug) System.out.println("ImageDecoderFactory.addConsumer data block "+i+" decoded for "+filename);
                int increaseSize = 0;
                if (isKifImage(filename)) increaseSize = block.length;
                else if (i == 0) { increaseSize = decoder.getTotalSize(); }
                increaseSize(increaseSize, block.length);
                blocksDecoded++;
                if (jwl && decoder.isComplete()) {
                    return decoder;
                }
            }
            return decoder;
        }
        // now create separate thread:
        StreamDecoder.DecodeTask rt = new StreamDecoder.DecodeTask(this, filename, decoder, blocks);
        threads.put(decoder, rt);
        new Thread( rt, "ImageDecoder for "+filename ).start();
        if (debug) System.out.println("ImageDecoderFactory.addConsumer new Thread started for "+filename);
        return decoder;
    }

    public synchronized void removeConsumer( ImageConsumer ic, String imageName ) {
        // imageName must already be known, because an unknown name makes decoders.get() return
        // null.
        Vector v = (Vector)decoders.get( imageName );
        for( int i = 0; i < v.size(); i++ ) {
            ImageDecoder decoder = (ImageDecoder)v.elementAt( i );
            if( decoder.getConsumer() == ic ) {
                decoder.removeConsumer( ic );
                v.removeElement( decoder );
            }
        }
    }

    public synchronized void decode( String imageName, byte[] imageData ) throws IOException {
        if (disposed) return;
        if (debug) System.out.println("ImageDecoderFactory.decode "+imageName+" "+imageData.length+" bytes");
        boolean kif = false;
        boolean jwl = false;
        boolean gif = false;
        boolean isKWL = false;
        String fileName;
        // For ".KIF" names beginning with "0.", "1." or "2.", the two-character prefix is dropped,
        // so "1.map.kif" becomes "map.kif". Any other name keeps everything after its first dot,
        // so "0.test" becomes "test". With no dot, indexOf gives -1 and the whole name is kept.
        if( imageName.toUpperCase().endsWith( ".KIF" ) ) {
            kif = true;
            if( isNumberedKif( imageName ) ) {
                fileName = imageName.substring( 2 );
            } else {
                fileName = imageName;
            }
        } else {
            //it must be KWL
            int indx = imageName.indexOf('.');
            fileName = imageName.substring(indx+1);
            isKWL = true;
        }
        addImage( fileName );
        Vector blocks = (Vector)dataBlocks.get( fileName );
        Vector decoders = (Vector)this.decoders.get( fileName );
        // With no decoder and no earlier block, nothing is decoded and the block is only stored.
        if (decoders.size() != 0 || blocks.size() != 0) {
            ImageDecoder decoder = null;
            for( int i = 0; i < decoders.size(); i++ ) {
                decoder = (ImageDecoder)decoders.elementAt( i );
                // Each decoder has at most one task. A running task gets the block appended and is
                // notified; otherwise a new task starts with only this block, because earlier
                // blocks went to a previous task.
                if (MULTI_CORE) {
                    // now create separate thread
                    StreamDecoder.DecodeTask rt = (StreamDecoder.DecodeTask) threads.get(decoder);
                    if (rt == null) {
                        rt = new StreamDecoder.DecodeTask(this, fileName, decoder, imageData);
                        threads.put(decoder, rt);
                        new Thread( rt, "ImageDecoder for "+fileName ).start();
                        if (debug) System.out.println("ImageDecoderFactory.decode new thread started for "+fileName);
                    } else {
                        if (debug) System.out.println("ImageDecoderFactory.decode add data to thread "+fileName);
                        rt.addData(imageData);
                    }
                } else {
                    //usual thing (no multi thread)
                    decoder.decode( imageData );
                    if (debug) System.out.println("ImageDecoderFactory.decode data block "+imageName+" decoded for "+fileName+" "+getPercent()+"%");
                    blocksDecoded++;
                    if (!jwl) {
                        int increaseSize = 0;
                        if (kif) {
                            increaseSize = imageData.length;
                        } else if (i == 0 && blocks.size() == 0) {
                            increaseSize = decoder.getTotalSize();
                        }
                        increaseSize(increaseSize, imageData.length);
                    }
                }
            }
            // Only the last decoder in the list is checked. If it is complete, all decoders are
            // dropped and later blocks are only stored.
            if (decoder != null) {
                if( decoder.isComplete() ) {
                    decoders.removeAllElements();
                }
            }
        }
        // The block is stored after dispatch, so the "first block" test above sees an empty list
        // on the first call, and addConsumer() replays this block too.
        blocks.addElement( imageData );
    }

    public synchronized Vector getDecoder(String fileName) {
        return (Vector)decoders.get( fileName );
    }

    public synchronized Vector getDataBlocks(String fileName) {
        return (Vector)dataBlocks.get( fileName );
    }

    private boolean isJwlImage( String fileName ) {
        return ( fileName.toUpperCase().endsWith( ".JWL.JPG" ) ||
        fileName.toUpperCase().endsWith( ".JWL.JWL" ) ||
        fileName.toUpperCase().endsWith( ".JWL.GIF" ) );
    }

    private boolean isJw2Image( String fileName ) {
        return fileName.toUpperCase().endsWith( ".JW2" );
    }

    private boolean isKifImage( String fileName ) {
        return fileName.toUpperCase().endsWith( ".KIF" );
    }

    /**
     * True only for names ending in ".KIF", in any case, that begin with "0.", "1." or "2.".
     */
    private boolean isNumberedKif( String s ) {
        if( s.toUpperCase().endsWith( ".KIF" ) ) {
            if( s.startsWith( "0." ) || s.startsWith( "1." ) || s.startsWith( "2." ) ) {
                return true;
            }
        }
        return false;
    }

    private String normalizeFileName( String fileName ) {
        int i = fileName.indexOf( "@" );
        // drop anything from '@' on
        if ( i != -1 ) {
            fileName = fileName.substring( 0, i );
        }
        if( fileName.toUpperCase().endsWith( ".JWL.JWL" ) ||
        fileName.toUpperCase().endsWith( ".JWL.GIF" )
        ) {
            return fileName.substring( 0, fileName.length() - 3 ) + "JPG";
        }
        return fileName;
    }

    /**
     * The sums are updated under this object's lock and the listener runs after it is released;
     * DecodeTask threads call this as well.
     */
    public void increaseSize( int target, int current ) {
        synchronized( this ) {
            totalSize += target;
            loadedSize += current;
        }
        if( listener != null ) {
            listener.run();
        }
    }

    /**
     * Runs on its own thread for one decoder, decoding its block list in order and waiting for
     * more blocks until the list runs out or the task is cancelled.
     */
    class DecodeTask implements Runnable {
        /**
         * Copies the Vector so later additions to the owner's list do not change this task's list.
         */
        DecodeTask(StreamDecoder streamDecoder, String filename, ImageDecoder imageDecoder, Vector blocks) {
            owner = streamDecoder;
            cancelled = false;
            fileName = filename;
            decoder = imageDecoder;
            dataBlocks = new Vector();
            for (int i = 0; i < blocks.size(); i++) {
                dataBlocks.addElement(blocks.elementAt(i));
            }
            isKif = streamDecoder.isKifImage(filename);
        }

        DecodeTask(StreamDecoder streamDecoder, String filename, ImageDecoder imageDecoder, byte[] data) {
            owner = streamDecoder;
            cancelled = false;
            fileName = filename;
            decoder = imageDecoder;
            dataBlocks = new Vector();
            dataBlocks.addElement(data);
            isKif = streamDecoder.isKifImage(filename);
        }

        /**
         * notify() wakes a thread blocked in awaitData(), so it can see the flag and leave.
         */
        public synchronized void cancel() {
            if (debug) System.out.println("Thread "+fileName+" cancel command accepted");
            cancelled = true;
            notify();
        }

        private void clearState() {
            fileName = null;
            decoder = null;
            dataBlocks = null;
        }

        public synchronized void addData(byte[] data) {
            dataBlocks.addElement(data);
            if (debug) System.out.println("ImageDecoderFactory Thread.addData "+fileName+" "+dataBlocks.size()+" data blocks");
            notify();
        }

        /**
         * The check runs under the owner's monitor, which decode() also holds while it looks up
         * and feeds tasks. A task that finds no block at index i therefore deregisters before
         * decode() can add data to it, and the next block starts a new task.
         */
        private boolean hasBlock(int i) {
            synchronized (owner) {
                if (i < dataBlocks.size()) return true;
                removeSelf();
                return false;
            }
        }

        /**
         * The entry is removed only while it still maps to this task, so a newer task for the same
         * decoder stays registered.
         */
        private void removeSelf() {
            synchronized (owner) {
                if (threads.get(decoder) == this) threads.remove(decoder);
            }
        }

        /**
         * Returns at once if cancelled; otherwise blocks until addData() or cancel() notifies. An
         * interrupt also ends the wait.
         */
        private synchronized void awaitData() {
            if (cancelled) return;
            try {
                if (debug) System.out.println("ImageDecoderFactory Thread "+fileName+" goes to wait state");
                wait();
                if (debug) System.out.println("ImageDecoderFactory Thread "+fileName+" goes from wait state");
            } catch (InterruptedException e) {}
        }

        public void run() {
            boolean finished = false;
            synchronized (this) {
                // A task built from a stored list that is still empty waits here for its first
                // block.
                if (dataBlocks.size() == 0) awaitData();
            }
            try {
                for (int i = 0; hasBlock(i); i++) {
                    if (cancelled) {
                        if (debug) System.out.println("Thread cancelled "+fileName);
                        break;
                    }
                    byte[] data = (byte[])dataBlocks.elementAt(i);
                    decoder.decode( data );
                    if (debug) System.out.println("ImageDecoderFactory Thread data block "+i+" decoded for "+fileName+" isKIF="+isKif);
                    blocksDecoded++;
                    // Progress is counted only for the two wavelet decoder classes, with the same
                    // rules as the single-threaded path.
                    if (decoder instanceof WaveletImageDecoder2 || decoder instanceof WaveletImageDecoder) {
                        int increaseSize = 0;
                        if (isKif) {
                            increaseSize = data.length;
                        } else if (i == 0) {
                            increaseSize = decoder.getTotalSize();
                        }
                        owner.increaseSize(increaseSize, data.length);
                    }
                    // For a non-KIF decoder that is not complete, the task waits after block i
                    // until a later block exists, and the loop re-checks after every wake-up. KIF
                    // images and completed decoders go straight to hasBlock(), which ends the task
                    // when no further block exists.
                    if (!isKif && !decoder.isComplete()) {
                        // wait until a further block arrives or the task is cancelled
                        while (true) {
                            synchronized (this) {
                                if (i != dataBlocks.size()-1) {
                                    break;
                                }
                                awaitData();
                            }
                            if (cancelled) {
                                if (debug) System.out.println("Thread cancelled "+fileName);
                                finished = true;
                                break;
                            }
                        }
                        if (finished) break;
                    }
                }
            }catch( IOException ex ) {
                ex.printStackTrace( System.err );
            }
            // clearState() nulls the task's references after it deregisters, so a finished task
            // cannot be fed again.
            removeSelf();
            if (debug) System.out.println("ImageDecoderFactory Thread ended "+fileName+" "+
                           threads.size()+" threads remain "+getPercent()+"%");
            clearState();
        }

        private String fileName;
        private ImageDecoder decoder;
        private Vector dataBlocks;
        private boolean isKif;
        private boolean cancelled;
        private final StreamDecoder owner;
    }

};
