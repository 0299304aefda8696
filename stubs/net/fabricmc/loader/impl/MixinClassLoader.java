// Stand-in for Fabric Loader's class loader (not served by any registry): made the JVM's system
// class loader (-Djava.system.class.loader), it defines the classes of the class path's folders
// (the game stand-in, the mod and its tests) itself, after the Mixin transformer has woven them.
// The JDK, the libraries' jars and this package come from the parent loader, so that there is one
// copy of each.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class MixinClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    public MixinClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        URL url = name.startsWith(MixinClassLoader.class.getPackageName() + ".") ? null
                : getParent().getResource(name.replace('.', '/') + ".class");
        if (url == null || !"file".equals(url.getProtocol())) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] bytes;
                try (InputStream in = url.openStream()) {
                    bytes = in.readAllBytes();
                } catch (IOException exception) {
                    throw new ClassNotFoundException(name, exception);
                }
                bytes = MixinService.weave(name, bytes);
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }
}
