// Stand-in for jRegistryKey (ca.beq.util.win32.registry, a JNI library for the Windows registry; not on Maven Central):
// the registry's root keys.
package ca.beq.util.win32.registry;

public class RootKey {

    public static final RootKey HKEY_CLASSES_ROOT = new RootKey("HKEY_CLASSES_ROOT");

    private final String name;

    private RootKey(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
