/*
 * Static pass-throughs that forward execute, remove and shutdown to the single instance returned
 * by DefaultExecutor.getInstance().
 */
package com.vivo.arruler.core.executor;

public class ExecutorHelper{

    public static void execute(Runnable command){
        DefaultExecutor.getInstance().execute(command);
    }

    public static void remove(Runnable command) {
        DefaultExecutor.getInstance().remove(command);
    }

    public static void shutdown(){
        DefaultExecutor.getInstance().shutdown();
    }

}
