// Stand-in for the gomobile runtime class go.Seq (not served by any Maven repository).
// It holds only what the Tsbridge binding calls: touch() to load the native library, the Proxy
// interface, and the reference tracking of Go-side objects (trackGoRef, incGoRef).
package go;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

public final class Seq {
    /** The native library (stubs/app/jni/tsbridge.c), as System.mapLibraryName names it: libtsbridge.so. */
    private static final String LIBRARY = "tsbridge";

    /** A Java handle for an object that lives on the Go side, known by its reference number. */
    public interface Proxy {
        int incRefnum();
    }

    /** Go references held per refnum: the proxy and how many references were taken. */
    private static final Map<Integer, Proxy> proxies = new HashMap<>();
    private static final Map<Integer, Integer> counts = new HashMap<>();

    static {
        load();
    }

    private Seq() {
    }

    /** Calling it runs the static block, which loads the native library once per class loader. */
    public static void touch() {
    }

    public static synchronized void trackGoRef(int refnum, Proxy proxy) {
        proxies.put(refnum, proxy);
        counts.put(refnum, counts.getOrDefault(refnum, 0) + 1);
    }

    public static synchronized void incGoRef(int refnum, Proxy proxy) {
        proxies.put(refnum, proxy);
        counts.put(refnum, counts.getOrDefault(refnum, 0) + 1);
    }

    /**
     * A native library can be loaded by one class loader only, and each Robolectric sandbox is a
     * class loader of its own: every loader gets its own temporary copy of the library file.
     */
    private static void load() {
        String name = System.mapLibraryName(LIBRARY);
        for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            File lib = new File(dir.isEmpty() ? "." : dir, name);
            if (!lib.isFile()) continue;
            try {
                File copy = File.createTempFile(LIBRARY, ".so");
                copy.deleteOnExit();
                Files.copy(lib.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.load(copy.getAbsolutePath());
                return;
            } catch (IOException e) {
                throw new UnsatisfiedLinkError("can't copy " + lib + ": " + e.getMessage());
            }
        }
        System.loadLibrary(LIBRARY);
    }
}
