/*
 * Each getConfig call reads frontend.json afresh into a JSON tree owned by that instance. Reads
 * fall back to option defaults or to null. setInputValue changes the tree and writes the whole
 * tree back to the file. An unreadable or missing file gives an empty tree, so the next write
 * replaces the file. A write from one instance overwrites changes held only by another.
 */
package net.dorneto.inceptus.frontend;

import assets.Assets;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.dorneto.inceptus.util.Key;
import net.dorneto.json.JSON;

/**
 * The player's settings, kept in frontend.json in the game directory: options such as
 * "fullscreen", and input bindings under "input", by device and then by Key name.
 */
public class FrontendConfig {
    /**
     * Boolean settings, each with its JSON key and the value used when that key is absent.
     */
    public enum BoolOption {
        FULLSCREEN("fullscreen", false);

        public final String key;
        public final boolean defaultValue;

        BoolOption(String key, boolean defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }
    }

    private final File file;
    private final JSON json;

    private FrontendConfig(File file) {
        this.file = file;
        JSON read = null;
        if (file.isFile()) {
            try {
                read = JSON.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                System.err.println("Cannot read " + file + ": " + e);
            }
        }
        // An empty object is used when the file is missing or could not be read, so later reads
        // fall back to defaults.
        this.json = read != null ? read : JSON.parse("{}");
    }

    /**
     * Reads the file as it is now.
     */
    public static FrontendConfig getConfig() {
        return new FrontendConfig(new File(Assets.getInstance().getGameDirectory(), "frontend.json"));
    }

    public boolean get(BoolOption option) {
        return json.getBoolean(option.key, option.defaultValue);
    }

    /**
     * Walks from input to the device to the Key's enum name; null at any missing level means no
     * binding is stored.
     */
    public Integer getInputValue(String device, Key key) {
        JSON input = json.opt("input");
        JSON bindings = input == null ? null : input.opt(device);
        JSON value = bindings == null ? null : bindings.opt(key.name());
        return value == null ? null : value.asInt();
    }

    /**
     * Sets one binding and writes the file.
     */
    public void setInputValue(String device, Key key, int value) {
        // Missing levels are created first, so the first binding for a device builds both the
        // input object and the device object.
        if (!json.has("input"))
            json.put("input", JSON.parse("{}"));
        JSON input = json.get("input");
        if (!input.has(device))
            input.put(device, JSON.parse("{}"));
        input.get(device).put(key.name(), value);
        try {
            // A failed write is only logged; the change stays in memory for this instance.
            json.dump(file, 2);
        } catch (IOException e) {
            System.err.println("Cannot write " + file + ": " + e);
        }
    }
}
