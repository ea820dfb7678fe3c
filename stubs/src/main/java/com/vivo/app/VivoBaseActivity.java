package com.vivo.app;

import android.app.Activity;

/**
 * Stand-in for vivo's framework class com.vivo.app.VivoBaseActivity (on vivo phones the base of the system's
 * activities, which can add vivo's standard title bar). Here a plain Activity; subclasses turn the title off.
 */
public class VivoBaseActivity extends Activity {

    public boolean useVivoCommonTitle() {
        return true;
    }
}
