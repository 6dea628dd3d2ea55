/*
 * Builds this provider's component name, used to query all placed widget ids.
 */
package com.fenrorex.widget;

import android.content.ComponentName;
import android.content.Context;

public class WidgetIds {
    public static ComponentName componentName(Context context) {
        return new ComponentName(context, FenroRexWidgetProvider.class);
    }
}
