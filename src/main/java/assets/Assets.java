package assets;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorneto.assets.JSONLoader;

/**
 * The game's files: the game directory, the data loaders and one instance of each registry.
 */
public class Assets {
    private static final Assets instance = new Assets();

    private final Map<Class<?>, Object> registries = new HashMap<>();
    private final JSONLoader jsonLoader = new JSONLoader();

    public static Assets getInstance() {
        return instance;
    }

    /**
     * The folder named by the system property inceptus.dir, else ~/.inceptus; made when missing.
     */
    public File getGameDirectory() {
        String dir = System.getProperty("inceptus.dir");
        File file = dir != null ? new File(dir) : new File(System.getProperty("user.home"), ".inceptus");
        file.mkdirs();
        return file;
    }

    @SuppressWarnings("unchecked")
    public <T> T getLoader(Class<T> loaderClass) {
        if (loaderClass != JSONLoader.class)
            throw new IllegalArgumentException("No loader " + loaderClass.getName());
        return (T) jsonLoader;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getRegistry(Class<T> registryClass) {
        Object registry = registries.get(registryClass);
        if (registry == null) {
            try {
                registry = registryClass.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot make registry " + registryClass.getName(), e);
            }
            registries.put(registryClass, registry);
        }
        return (T) registry;
    }

    /**
     * The game's own data on the class path is the one official package.
     */
    public List<String> getLoadedPackageIds() {
        return Arrays.asList("base");
    }

    public List<String> getUnofficialModIds() {
        List<String> ids = new ArrayList<>();
        File[] mods = new File(getGameDirectory(), "mods").listFiles(File::isDirectory);
        if (mods != null) {
            Arrays.sort(mods);
            for (File mod : mods)
                ids.add(mod.getName());
        }
        return ids;
    }

    /**
     * Mods that bring their own data files and so change the game.
     */
    public List<String> getUnofficialGameplayModIds() {
        List<String> ids = new ArrayList<>();
        for (String id : getUnofficialModIds()) {
            if (new File(getGameDirectory(), "mods/" + id + "/data").isDirectory())
                ids.add(id);
        }
        return ids;
    }
}
