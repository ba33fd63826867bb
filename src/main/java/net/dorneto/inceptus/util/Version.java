/*
 * Gives the version string as a constant fixed in the code.
 */
package net.dorneto.inceptus.util;

public class Version {
    public static String getVersionString() {
        return "1.0";
    }
}
