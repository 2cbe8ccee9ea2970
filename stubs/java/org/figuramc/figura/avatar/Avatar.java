// Stand-in for an avatar loaded by the Figura mod (host stub, not Figura's code): its name and
// its files; only the local player's avatar can be written.
package org.figuramc.figura.avatar;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public final class Avatar {
    private final String name;
    private final Map<String, String> files;
    private final boolean writable;

    public Avatar(String name, Map<String, String> files, boolean writable) {
        this.name = name;
        this.files = new TreeMap<>(files);
        this.writable = writable;
    }

    public String name() {
        return name;
    }

    /** The avatar's files by path, in path order. */
    public Map<String, String> files() {
        return Collections.unmodifiableMap(files);
    }

    public void writeFile(String path, String content) {
        if (!writable) {
            throw new IllegalStateException("Avatar " + name + " is not writable");
        }
        files.put(path, content);
    }
}
