package com.vivo.analytics;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vivo.analytics.aop.TraceDelay;

/** A fragment page as an app writes it for the SDK's page tracing; the build weaves it with VivoDataTracker. */
@TraceDelay("002|002|02|078")
public class TracedFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bare View is enough, so the fragment needs no layout.
        return new View(inflater.getContext());
    }

    /**
     * This override only calls super; it is where the weaving marks the page's end.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
