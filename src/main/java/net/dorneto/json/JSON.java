/*
 * Wraps one org.json value (object, array, string, number or boolean) and reads it through typed
 * getters. JSON null and Java null both wrap to a Java null, so opt and get(int) return null for
 * them while get(String) throws. Getters cast the raw value and throw ClassCastException on the
 * wrong type, and writers unwrap JSON arguments before storing them.
 */
package net.dorneto.json;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A JSON value: an object, an array, a string, a number or a boolean. Wraps org.json.
 */
public class JSON {
    public interface Converter<T> {
        T convert(JSON json);
    }

    /**
     * Reads any value as text via asString, for get(Converter, int) or as the key converter of
     * JSONUtil.cSelection.
     */
    public static final Converter<String> cString = JSON::asString;

    private final Object value;

    public JSON(String value) {
        this.value = value;
    }

    /**
     * Takes any raw value; the flag is not read and only separates this signature from the String
     * constructor.
     */
    private JSON(Object value, boolean wrapped) {
        this.value = value;
    }

    /**
     * Both null and org.json's NULL marker become a Java null.
     */
    private static JSON wrap(Object value) {
        return value == null || value == JSONObject.NULL ? null : new JSON(value, true);
    }

    /**
     * nextValue reads only the first value in the text; a literal null yields a Java null.
     */
    public static JSON parse(String text) {
        return wrap(new JSONTokener(text).nextValue());
    }

    public static JSON object(Map<String, JSON> members) {
        JSONObject obj = new JSONObject();
        // Each member must be non-null, since its value field is read.
        for (Map.Entry<String, JSON> e : members.entrySet())
            obj.put(e.getKey(), e.getValue().value);
        return new JSON(obj, true);
    }

    private JSONObject obj() {
        return (JSONObject) value;
    }

    public boolean has(String key) {
        return value instanceof JSONObject && obj().has(key);
    }

    /**
     * Null for an absent key and for a member holding JSON null alike.
     */
    public JSON opt(String key) {
        return has(key) ? wrap(obj().get(key)) : null;
    }

    public JSON get(String key) {
        JSON r = opt(key);
        if (r == null)
            throw new IllegalArgumentException("JSON has no member " + key);
        return r;
    }

    public Set<String> keys() {
        return obj().keySet();
    }

    /**
     * Sets a member of this object; value is a JSON, a string, a number or a boolean.
     */
    public void put(String key, Object value) {
        obj().put(key, value instanceof JSON ? ((JSON) value).value : value);
    }

    public String getString(String key) {
        return get(key).asString();
    }

    public boolean getBoolean(String key) {
        return get(key).asBoolean();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // The default covers only an absent key; a member holding null still throws in get.
        return has(key) ? getBoolean(key) : defaultValue;
    }

    public double getDouble(String key) {
        return get(key).asDouble();
    }

    public int getInt(String key) {
        return get(key).asInt();
    }

    public int size() {
        if (value instanceof JSONArray)
            return ((JSONArray) value).length();
        // Anything that is not an array is cast as an object, so a scalar throws
        // ClassCastException.
        return obj().length();
    }

    public JSON get(int index) {
        return wrap(((JSONArray) value).get(index));
    }

    public <T> T get(Converter<T> converter, int index) {
        return converter.convert(get(index));
    }

    public String asString() {
        // Uses the raw value's toString, so 3 reads as "3" and true as "true".
        return value.toString();
    }

    public boolean asBoolean() {
        return (Boolean) value;
    }

    public double asDouble() {
        return ((Number) value).doubleValue();
    }

    public int asInt() {
        // Narrows via intValue, so 2.9 gives 2 instead of failing.
        return ((Number) value).intValue();
    }

    public void dump(File file, int indent) throws IOException {
        Files.write(file.toPath(), toString(indent).getBytes(StandardCharsets.UTF_8));
    }

    public String toString(int indent) {
        // Objects and arrays are indented; scalars go through valueToString, which quotes strings.
        if (value instanceof JSONObject)
            return obj().toString(indent);
        if (value instanceof JSONArray)
            return ((JSONArray) value).toString(indent);
        return JSONObject.valueToString(value);
    }
}
