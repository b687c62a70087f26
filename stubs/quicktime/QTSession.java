// Stand-in for QuickTime for Java (Apple, QTJava.zip; not on Maven Central): quicktime.QTSession,
// the QuickTime session a program opens before using QuickTime and closes at the end.
// Here the session is the pure-Java page rendering of the stand-in (pdfbox), which needs no start-up.
package quicktime;

public class QTSession {

    private static boolean initialized = false;

    public static synchronized void open() throws QTException {
        initialized = true;
    }

    public static synchronized void close() {
        initialized = false;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
