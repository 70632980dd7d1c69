/*
 * Stand-in for the SuperToasts library's Style (the library is not served): only the background
 * color of a toast and the preset the app uses.
 */
package com.github.johnpersano.supertoasts.library;

public class Style {
    /**
     * Background color of the toast, ARGB.
     */
    public int color;

    public static Style darkBlue() {
        final Style style = new Style();
        style.color = 0xFF1565C0;
        return style;
    }
}
