/*
 * Loads classes and resources from a given dex path ahead of its parent, while java. and android.
 * classes still use normal parent-first delegation. IsolatedContentProvider uses it to load code
 * from one split so that same-named classes in the app's own loader do not take precedence.
 */
package com.google.android.play.deku.isolated;

import dalvik.system.PathClassLoader;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/* Child-first class loader: own classes and resources are looked up before the parent's. */
public final class IsolatedClassLoader extends PathClassLoader {
    public IsolatedClassLoader(String dexPath, String librarySearchPath, ClassLoader classLoader) {
        super(dexPath, librarySearchPath, classLoader);
    }

    @Override
    public final URL getResource(String name) {
        URL ownResource = findResource(name);
        ClassLoader parent = getParent();
        // Falls back to the parent only when this loader finds nothing; with no parent, a miss
        // returns null.
        return (ownResource != null || parent == null) ? ownResource : parent.getResource(name);
    }

    @Override
    public final Enumeration<URL> getResources(String name) throws IOException {
        Enumeration<URL> ownResources = findResources(name);
        ClassLoader parent = getParent();
        // This loader's matches are listed before the parent's, so a caller that takes the first
        // URL gets this loader's resource.
        Enumeration<URL> resources = parent != null ? parent.getResources(name) : Collections.emptyEnumeration();
        List<URL> arrayList = new ArrayList<>();
        while (ownResources.hasMoreElements()) {
            arrayList.add(ownResources.nextElement());
        }
        while (resources.hasMoreElements()) {
            arrayList.add(resources.nextElement());
        }
        return Collections.enumeration(arrayList);
    }

    @Override
    protected final Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Platform classes always come from the parent.
        if (name.startsWith("java.") || name.startsWith("android.")) {
            return super.loadClass(name, resolve);
        }
        // Returns a class this loader has already defined before searching the dex path again.
        Class<?> loadedClass = findLoadedClass(name);
        if (loadedClass != null) {
            return loadedClass;
        }
        try {
            Class<?> foundClass = findClass(name);
            if (resolve) {
                resolveClass(foundClass);
            }
            return foundClass;
        } catch (ClassNotFoundException e) {
            // Names missing from this loader's dex path go through the normal parent-first lookup.
            return super.loadClass(name, resolve);
        }
    }
}
