// Stand-in for jRegistryKey (ca.beq.util.win32.registry, a JNI library for the Windows registry; not on Maven Central):
// a registry key, read with Windows' own "reg query" command instead of JNI. Where there is no registry
// (no "reg" command) a key does not exist and has no values.
package ca.beq.util.win32.registry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RegistryKey {

    private final String path;

    public RegistryKey(RootKey root, String path) {
        this.path = root + "\\" + path;
    }

    public boolean exists() {
        return query(new ArrayList<String>());
    }

    public Iterator values() {
        List<String> lines = new ArrayList<String>();
        List<RegistryValue> values = new ArrayList<RegistryValue>();
        if (query(lines)) {
            for (String line : lines) {
                // "    name    REG_TYPE    data"; the default value is named "(Default)"
                if (!line.startsWith("    "))
                    continue;
                String[] parts = line.trim().split(" {4}", 3);
                if (parts.length >= 2 && parts[1].startsWith("REG_"))
                    values.add(new RegistryValue(parts[0], parts.length == 3 ? parts[2] : ""));
            }
        }
        return values.iterator();
    }

    private boolean query(List<String> lines) {
        try {
            Process p = new ProcessBuilder("reg", "query", path).redirectErrorStream(true).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            for (String line; (line = in.readLine()) != null;)
                lines.add(line);
            return p.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }
}
