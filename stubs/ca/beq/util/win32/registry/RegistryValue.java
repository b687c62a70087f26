// Stand-in for jRegistryKey (ca.beq.util.win32.registry, a JNI library for the Windows registry; not on Maven Central):
// one value of a registry key.
package ca.beq.util.win32.registry;

public class RegistryValue {

    private final String name;
    private final Object data;

    RegistryValue(String name, Object data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public Object getData() {
        return data;
    }
}
