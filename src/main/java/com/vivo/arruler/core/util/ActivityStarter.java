/*
 * Launches an activity of the given class from the supplied Context through an explicit Intent.
 */
package com.vivo.arruler.core.util;

import android.content.Context;
import android.content.Intent;

public class ActivityStarter {
    public static void startActivity(Context context, Class<?> theClass) {
        Intent intent  = new Intent(context, theClass);
        context.startActivity(intent);
    }
}
