/*
 * Checked exception with an optional message; both constructors delegate to Exception.
 */
package com.cytania.reader.jpeg;

public class BadFormatException extends Exception {
    public BadFormatException() {
        super();
    }

    public BadFormatException(String msg) {
        super(msg);
    }
}
