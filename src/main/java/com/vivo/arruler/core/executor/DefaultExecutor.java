package com.vivo.arruler.core.executor;

/**
 * The app's shared task pool.
 */
public class DefaultExecutor {
    private static final TaskExecutor instance = new TaskExecutor(2, 4, 60);

    public static TaskExecutor getInstance() {
        return instance;
    }
}
