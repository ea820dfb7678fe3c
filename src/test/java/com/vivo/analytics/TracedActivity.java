package com.vivo.analytics;

import android.app.Activity;

import com.vivo.analytics.aop.TraceDelay;
import com.vivo.analytics.aop.TraceParams;

import java.util.Collections;
import java.util.Map;

/** A page as an app writes it for the SDK's page tracing; the build weaves it with VivoDataTracker. */
@TraceDelay("002|001|02|078")
public class TracedActivity extends Activity {
    /**
     * The map in this field is what the page's trace event carries as params.
     */
    @TraceParams
    private final Map<String, String> traceParams = Collections.singletonMap("page", "traced");

    /**
     * These overrides only call super; they are the page methods that the weaving hooks into.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
