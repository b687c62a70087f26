// Stand-in for QuickTime for Java (Apple, QTJava.zip; not on Maven Central): quicktime.QTException,
// the error the QuickTime calls throw.
package quicktime;

public class QTException extends Exception {

    public QTException(String message) {
        super(message);
    }

    public QTException(String message, Throwable cause) {
        super(message, cause);
    }
}
