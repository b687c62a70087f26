// Stand-in for QuickTime for Java (Apple, QTJava.zip; not on Maven Central): quicktime.io.QTFile,
// a java.io.File that QuickTime importers read.
package quicktime.io;

import java.io.File;

public class QTFile extends File {

    public QTFile(File file) {
        super(file.getPath());
    }

    public QTFile(String path) {
        super(path);
    }
}
