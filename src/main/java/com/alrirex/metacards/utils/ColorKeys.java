/*
 * Holds one shared key string, "color", in a mutable static field.
 */
package com.alrirex.metacards.utils;

public final class ColorKeys {
    public static String colorKey = "color";
}
