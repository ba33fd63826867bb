package net.dorneto.assets;

import assets.Assets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.dorneto.json.JSON;

/**
 * Reads JSON data files by path, such as "/data/keynames.json". A mod's copy of the file, in
 * mods/&lt;id&gt;/ under the game directory, wins over the game's own on the class path.
 */
public class JSONLoader {
    private final Map<String, JSON> cache = new HashMap<>();

    public synchronized JSON get(String path) {
        JSON json = cache.get(path);
        if (json == null) {
            try {
                json = JSON.parse(read(path));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + path, e);
            }
            cache.put(path, json);
        }
        return json;
    }

    private static String read(String path) throws IOException {
        Assets assets = Assets.getInstance();
        for (String mod : assets.getUnofficialModIds()) {
            File file = new File(assets.getGameDirectory(), "mods/" + mod + path);
            if (file.isFile())
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        try (InputStream in = JSONLoader.class.getResourceAsStream(path)) {
            if (in == null)
                throw new IOException("No such file: " + path);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
