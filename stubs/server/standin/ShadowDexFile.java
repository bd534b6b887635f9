/*
 * Stand-in for Android's dex loading (dalvik.system.DexFile), which the JVM under Robolectric
 * lacks: a Robolectric shadow, registered for every run in src/test/resources/robolectric.properties.
 * The archive the card service serves is a jar of JVM classes: loadDex "optimises" it by copying it
 * to the output path (what ART leaves there is what runs), and entries() lists its classes.
 */
package standin;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(DexFile.class)
public class ShadowDexFile {
    private final List<String> classes = new ArrayList<>();

    @Implementation
    protected static DexFile loadDex(String sourcePathName, String outputPathName, int flags) throws IOException {
        if (outputPathName != null && !new File(outputPathName).getCanonicalPath().equals(new File(sourcePathName).getCanonicalPath()))
            Files.copy(Paths.get(sourcePathName), Paths.get(outputPathName), StandardCopyOption.REPLACE_EXISTING);
        DexFile dexFile = new DexFile(sourcePathName);
        ShadowDexFile shadow = Shadow.extract(dexFile);
        try (JarFile jar = new JarFile(sourcePathName)) {
            jar.stream().map(entry -> entry.getName()).filter(name -> name.endsWith(".class"))
                    .forEach(name -> shadow.classes.add(name.substring(0, name.length() - 6).replace('/', '.')));
        }
        return dexFile;
    }

    @Implementation
    protected Enumeration<String> entries() {
        return Collections.enumeration(classes);
    }
}
