/*
 * In onCreate, stores the application context, a main-thread Handler, and a holder whose session
 * Handler runs on its own thread, then initializes DatabaseHolder. The static getters return null
 * before onCreate.
 */
package com.vivo.arruler.data.application;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.vivo.arruler.data.db.dbhelp.DatabaseHolder;

public class MyApplication extends Application {

    // debug and tuning switches of the camera and the frame dump
    public static boolean previewWithoutSurface = false;
    public static boolean arrulerModeEnabled = true;
    public static boolean oisEnabled = false;
    public static boolean autoFocusEnabled = false;
    public static boolean isSaveFileEnabled = false;

    private static Context context;
    private static Handler mainHandler;
    private static HandlerHolder handlerHolder;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before DatabaseHolder.initialize, so getContext is already non-null while that runs.
        context = getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());
        handlerHolder = new HandlerHolder();
        DatabaseHolder.initialize();
    }

    public static Context getContext() {
        return context;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static HandlerHolder getHandlerHolder() {
        return handlerHolder;
    }

    // the SLAM session runs on its own thread
    public static class HandlerHolder {
        private final Handler sessionHandler;

        HandlerHolder() {
            HandlerThread sessionThread = new HandlerThread("Session Thread");
            // Started before getLooper is read, since getLooper returns null for a thread that was
            // never started; nothing here quits the thread, so it lives as long as the process.
            sessionThread.start();
            sessionHandler = new Handler(sessionThread.getLooper());
        }

        public Handler getSessionHandler() {
            return sessionHandler;
        }
    }
}
