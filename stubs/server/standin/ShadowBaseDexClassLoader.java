/*
 * Stand-in for Android's dex class loading (dalvik.system.BaseDexClassLoader, the base of
 * DexClassLoader), which the JVM under Robolectric lacks: a Robolectric shadow, registered for
 * every run in src/test/resources/robolectric.properties. It reads the classes of the archive
 * at the dex path (a jar of JVM classes) and defines them on request; the parent stays the one
 * the code names.
 */
package standin;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {
    private ArchiveLoader archive;

    @Implementation
    protected void __constructor__(String dexPath, String librarySearchPath, ClassLoader parent,
            ClassLoader[] sharedLibraryLoaders, ClassLoader[] sharedLibraryLoadersAfter, boolean isTrusted) {
        Map<String, byte[]> classes = new HashMap<>();
        for (String path : dexPath.split(File.pathSeparator)) {
            try (JarFile jar = new JarFile(path)) {
                for (JarEntry entry : Collections.list(jar.entries()))
                    if (entry.getName().endsWith(".class"))
                        classes.put(entry.getName().substring(0, entry.getName().length() - 6).replace('/', '.'), jar.getInputStream(entry).readAllBytes());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        archive = new ArchiveLoader(parent, classes);
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return archive.loadClass(name);
    }

    /** Defines the archive's classes, resolving the rest through the parent. */
    private static final class ArchiveLoader extends ClassLoader {
        private final Map<String, byte[]> classes;

        ArchiveLoader(ClassLoader parent, Map<String, byte[]> classes) {
            super(parent);
            this.classes = classes;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            byte[] code = classes.get(name);
            if (code == null)
                throw new ClassNotFoundException(name);
            return defineClass(name, code, 0, code.length);
        }
    }
}
