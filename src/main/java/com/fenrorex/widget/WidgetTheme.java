/*
 * Maps stored theme preset ids to gradient background drawables and lists the available ids.
 */
package com.fenrorex.widget;

import com.fenrorex.R;

/** Built-in gradient themes for the moment widget. */
public final class WidgetTheme {

    private WidgetTheme() {
    }

    public static final String PRESET_DEFAULT = "default";
    public static final String PRESET_SUNSET = "sunset";
    public static final String PRESET_OCEAN = "ocean";
    public static final String PRESET_MIDNIGHT = "midnight";
    public static final String PRESET_ROSE = "rose";
    public static final String PRESET_TEAL = "teal";

    /**
     * A null, unknown or "default" preset all fall back to the glass gradient drawable.
     */
    public static int drawableForPreset(String preset) {
        if (preset == null) {
            return R.drawable.widget_bg_glass_gradient;
        }
        switch (preset) {
            case PRESET_SUNSET: return R.drawable.widget_preset_sunset;
            case PRESET_OCEAN: return R.drawable.widget_preset_ocean;
            case PRESET_MIDNIGHT: return R.drawable.widget_preset_midnight;
            case PRESET_ROSE: return R.drawable.widget_preset_rose;
            case PRESET_TEAL: return R.drawable.widget_preset_teal;
            default: return R.drawable.widget_bg_glass_gradient;
        }
    }

    /**
     * Returns a new array on every call, so a caller can change it without affecting others; the
     * default preset comes first.
     */
    public static String[] allPresetIds() {
        return new String[]{
                PRESET_DEFAULT, PRESET_SUNSET, PRESET_OCEAN, PRESET_MIDNIGHT, PRESET_ROSE, PRESET_TEAL
        };
    }
}
