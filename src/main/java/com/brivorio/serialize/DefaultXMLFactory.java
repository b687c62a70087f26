package com.brivorio.serialize;

import com.brivorio.diag.Log;

import java.lang.reflect.Constructor;

/** A basic implementation of XMLFactory.  Will pass its
  * XMLInputStream, attributes and parent arguments to the target class's
  * constructor on newInstance().
  *
  * The target class MUST declare a constructor taking
  * (XMLInputStream, XMLAttributes, Object). */
public class DefaultXMLFactory implements XMLFactory {

    private String elementName;
    private Class targetClass;
    
    /** Creates a new (default) factory for the specified element */
    public DefaultXMLFactory(String elementName, Class theClass) {
        this.elementName = elementName;
        targetClass = theClass;
        try {
            // The constructor is looked up once, here, so a class without a (XMLInputStream,
            // XMLAttributes, Object) constructor fails when the factory is built, not on every
            // element.
            constructor = theClass.getDeclaredConstructor(new Class[] { 
                XMLInputStream.class, XMLAttributes.class, Object.class });
        } catch (Exception ex) { // NoSuchMethod, SecurityException
            Log.whisper(ex);
            throw new RuntimeException(ex.toString());
        }
    }

    public String toString() {  return "Factory for " + elementName + ": " + targetClass; }

    public String getElementName() { return elementName; }

    Constructor constructor;

    public Object newInstance(XMLInputStream input, XMLAttributes attributes, Object parent) {
        try {
            // Any failure, including an exception thrown by the target constructor, is logged and
            // turns into a null result.
            return constructor.newInstance(new Object[] { input, attributes, parent });
        } catch (Exception ex) {    // Instantiation, IllegalAccess, InvocationTarget, IllegalArgument
            Log.whisper(ex);
            return null;
        }
    }
}
