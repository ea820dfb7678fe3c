package com.vivo.arruler;

import com.vivo.analytics.AnalyticsTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The add-point (A5) and save (A8) events, handed to the analytics SDK once the user has consented. */
@Config(qualifiers = MeasureHost.SCREEN)
public class MeasureAnalyticsTest extends AnalyticsTestBase {

    @Test
    public void addPointAndSaveAreReported() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("permission", 0).edit().putBoolean("permission", true).commit();
        initSdk();
        MeasureHost host = new MeasureHost();
        host.measureLine();
        host.press(R.id.homeSave);
        waitFor("the add-point event", () -> storedTrace("001|001|01|078") != null);
        waitFor("the save event", () -> storedTrace("001|002|01|078") != null);
    }
}
