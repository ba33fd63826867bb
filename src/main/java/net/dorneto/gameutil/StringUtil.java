/*
 * Joins strings with a separator by handing them to String.join.
 */
package net.dorneto.gameutil;

import java.util.Collection;

public class StringUtil {
    public static String join(String separator, Collection<String> parts) {
        return String.join(separator, parts);
    }
}
