package com.j2.fax.util;

import android.util.SparseArray;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Lookup tables for screens: the title of each Keys.ScreenNames id (the X_STRING constant beside
 * the id X), used when a screen is reported.
 */
public class MenuUtils {

    private static SparseArray<String> screenNameLUT;

    /**
     * Builds the tables once.
     */
    public static void initializeLUTs() {
        if (screenNameLUT != null) {
            return;
        }
        SparseArray<String> lut = new SparseArray<>();
        for (Field field : Keys.ScreenNames.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) {
                continue;
            }
            try {
                Field title = Keys.ScreenNames.class.getDeclaredField(field.getName() + "_STRING");
                lut.put(field.getInt(null), (String) title.get(null));
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // an id without a title
            }
        }
        screenNameLUT = lut;
    }

    /**
     * The title of the screen id, or null when it has none.
     */
    public static String getScreenName(int screen) {
        initializeLUTs();
        return screenNameLUT.get(screen);
    }
}
