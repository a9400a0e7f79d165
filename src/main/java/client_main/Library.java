/*
 * Loads game classes from the jars by game type and keeps one class loader per type in loaders. A
 * class name is looked up in the package named by the lower-cased game type and instantiated
 * through commons-lang reflection, using a constructor matched to the arguments. Methods are
 * called on a fresh instance. closeAll closes and forgets every loader.
 */
package client_main;

import client.ProgramPath;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * The game libraries: the jars in Library/ beside the launcher, one class loader a jar.
 * A jar's name without ".jar" is its game type.
 */
class Library {
    static final File DIR = new File(ProgramPath.getProgramPath(), "Library");
    private Map<String, URLClassLoader> loaders = new HashMap<>();

    ArrayList<String> loadLibrary(ClassLoader parent) throws Exception {
        File[] jars = DIR.listFiles((dir, name) -> name.endsWith(".jar"));
        // Sorting by file keeps the order stable, and with it the default first game.
        Arrays.sort(jars);
        ArrayList<String> games = new ArrayList<>();
        for (File jar : jars) {
            // Nim.jar gives game type Nim.
            String gameType = jar.getName().substring(0, jar.getName().length() - ".jar".length());
            loader(parent, gameType);
            games.add(gameType);
        }
        return games;
    }

    /**
     * Creates the class with the constructor that takes these arguments (null: no argument).
     */
    Object loadClass(ClassLoader loader, String gameType, String className, Object[] args) throws Exception {
        return ConstructorUtils.invokeConstructor(gameClass(loader, gameType, className), args);
    }

    Object loadClass(ClassLoader loader, String gameType, String className, Object[] args, Class<?>[] argTypes) throws Exception {
        // With null argTypes, the parameter types come from the arguments.
        return ConstructorUtils.invokeConstructor(gameClass(loader, gameType, className), args, argTypes);
    }

    Object invokeClassMethod(ClassLoader loader, String gameType, String className, Object[] classArgs, String methodName, Class<?>[] argTypes, Object[] args) throws Exception {
        // A new instance is built on every call, and then the named method is invoked on it.
        return MethodUtils.invokeMethod(loadClass(loader, gameType, className, classArgs), methodName, args, argTypes);
    }

    String changeGTtoPN(String gameType) {
        return gameType.toLowerCase();
    }

    void closeAll() throws IOException {
        for (URLClassLoader loader : loaders.values()) {
            loader.close();
        }
        loaders.clear();
    }

    private Class<?> gameClass(ClassLoader loader, String gameType, String className) throws ClassNotFoundException {
        // Example: Nim and GameInfo give nim.GameInfo; the class is initialized when it is loaded.
        return Class.forName(String.format("%s.%s", changeGTtoPN(gameType), className), true, loader(loader, gameType));
    }

    private URLClassLoader loader(ClassLoader parent, String gameType) {
        // computeIfAbsent creates the loader once per game type, so later lookups share its
        // classes; the loader asks its parent first.
        return loaders.computeIfAbsent(gameType, g -> {
            try {
                return new URLClassLoader(new URL[]{ new File(DIR, g + ".jar").toURI().toURL() }, parent);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
