/*
 * Starts the shared MobileAgentManager, either on the caller's thread or on a helper thread with a
 * one-second wait. The Context overloads route to initialize_main, which records the app's native
 * library directory in the static nativeLibraryDir, sets the shared log tag to include the package
 * name, builds a Configuration and calls init. The Configuration overloads call init directly, and
 * startIdentity and freeResource forward to the same singleton.
 */
package com.vivo.security;

import android.content.Context;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * 针对初始化相关业务的管理类。
 */

public class SecurityInit {
    /**
     * 动态加载so库所在的路径
     */
    public static String nativeLibraryDir = "";

    /**
     * 当前模块初始化，老接口，在调用线程中进行初始化
     * @param context
     * @return
     * @throws JVQException
     */
    public static boolean initialize(Context context) throws JVQException {
        // The old entry point always requests identity initialization as well.
        return initialize(context, true);
    }

    /**
     * 当前模块初始化，老接口
     * @param context
     * @param initIdentity
     * @return
     * @throws JVQException
     */
    public static boolean initialize(Context context, boolean initIdentity) throws JVQException {
        return initialize_main(context, initIdentity);
    }

    /**
     * 在子线程中进行初始化，最多等待1000毫秒，超时或出错时返回false
     * @param context
     * @param initActive
     * @return
     * @throws JVQException
     */
    public static boolean initializeByThread(final Context context, final boolean initActive) throws JVQException {
        // The wait ends after 1000 ms; a timeout, an interruption or an exception from init yields
        // false, but the worker thread is not cancelled and may still finish initializing
        // afterwards.
        if (context != null) {
            FutureTask<Boolean> futuretask = new FutureTask<Boolean>(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return initialize_main(context, initActive);
                }
            });

            Thread loadThread = new Thread(futuretask);
            loadThread.setName("SecurityInit");
            loadThread.start();
            try {
                return futuretask.get(1000, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * 真正进行组件初始化的主函数，记录so库路径、设置日志TAG并初始化MobileAgentManager
     * @param context
     * @param initIdentity
     * @return
     * @throws JVQException
     */
    public static boolean initialize_main(final Context context, boolean initIdentity) throws JVQException {
        if (context != null) {
            Context appcontext =  context.getApplicationContext();
            // The library path and the global log tag are set before init runs, so both stay
            // changed even if init fails.
            nativeLibraryDir = appcontext.getApplicationInfo().nativeLibraryDir;
            MobileAgentManager.TAG = "MobileAgentManager-"+appcontext.getPackageName();
            Configuration configuration = new Configuration.Builder(appcontext).build();
            return MobileAgentManager.getInstance().init(configuration, initIdentity);
        }
        return false;
    }

    /**
     * 开始进行identity初始化
     * @throws JVQException
     */
    public static void startIdentity() throws JVQException {
        MobileAgentManager.getInstance().initIdentity();
    }

    /**
     * 传入一个Configuration作为初始化输入进行初始化
     * @param config
     * @return
     * @throws JVQException
     */
    public static boolean initialize(Configuration config) throws JVQException {
        // Always requests identity initialization, like initialize(Context).
        return MobileAgentManager.getInstance().init(config, true);
    }

    /**
     * 传入一个Configuration作为初始化输入进行初始化
     * @param config
     * @param initIdentity
     * @return
     * @throws JVQException
     */
    public static boolean initialize(Configuration config, boolean initIdentity) throws JVQException {
        return MobileAgentManager.getInstance().init(config, initIdentity);
    }

    /**
     * 释放MobileAgentManager内部的资源
     */
    public static void freeResource() {
        MobileAgentManager.getInstance().freeResource();
    }
}
