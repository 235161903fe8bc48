package com.miretro.cambridgeconnect.objects;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Hands out the app's typefaces by style number, built once from the system font families.
 * Style 0 (the default) is the regular face; numbers outside the table also get it.
 */
public class TypeFaceSingleton {

    /**
     * FAMILIES and STYLES are parallel arrays: index n pairs FAMILIES[n] with STYLES[n]. Both must
     * keep the same length and order.
     */
    private static final String[] FAMILIES = {"sans-serif", "sans-serif", "sans-serif", "sans-serif",
            "sans-serif-medium", "sans-serif-condensed", "sans-serif-light", "sans-serif-thin"};
    private static final int[] STYLES = {Typeface.NORMAL, Typeface.BOLD, Typeface.ITALIC, Typeface.BOLD_ITALIC,
            Typeface.NORMAL, Typeface.NORMAL, Typeface.NORMAL, Typeface.NORMAL};

    private static TypeFaceSingleton instance;

    private final Typeface[] typefaces = new Typeface[FAMILIES.length];

    private TypeFaceSingleton() {
    }

    public static synchronized TypeFaceSingleton getInstance() {
        if (instance == null) {
            instance = new TypeFaceSingleton();
        }
        return instance;
    }

    /**
     * Each face is created on its first request and then cached. Style 5 gives condensed
     * sans-serif; -1 or 9 fall back to index 0, the regular face.
     */
    public synchronized Typeface getTypeface(final Context context, final int style) {
        final int index = (style >= 0 && style < FAMILIES.length) ? style : 0;
        if (typefaces[index] == null) {
            typefaces[index] = Typeface.create(FAMILIES[index], STYLES[index]);
        }
        return typefaces[index];
    }
}
