package net.dorneto.json;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

public class JSONUtil {
    /**
     * A weighted selection, written as an object of {value: weight}. Keys are read in sorted
     * order, so a seeded choice is the same on every run.
     */
    public static <T> JSON.Converter<Map<T, Double>> cSelection(final JSON.Converter<T> keyConverter) {
        return json -> {
            Map<T, Double> selection = new LinkedHashMap<>();
            for (String key : new TreeSet<>(json.keys()))
                selection.put(keyConverter.convert(new JSON(key)), json.getDouble(key));
            return selection;
        };
    }
}
