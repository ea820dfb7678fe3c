/*
 * Maps a function name from page script to a command class in this package, builds it through its
 * (Context, callback) constructor by reflection, then parses the parameters, which also schedules
 * execution. A name that does not resolve or cannot be built falls back to NotCompatiblityCommond,
 * and parse errors go to the callback's catchErrorByLocal instead of reaching the caller.
 */
package com.vivo.analytics.web;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vivo.analytics.util.LogUtil;

import java.lang.reflect.Constructor;

public final class CommandFactory {
    private static final String COMMAND_SUFFIX = "Command";
    private static final String TAG = "CommandFactory";

    private static CommandFactory sInstance;
    private static final Object LOCK = new Object();

    private static CommandFactory getInstance() {
        synchronized (LOCK) {
            if (sInstance == null) {
                sInstance = new CommandFactory();
            }
            return sInstance;
        }
    }

    public final BaseReportCommand createCommand(Context context, String funName, String parameters,
                                                 BaseReportCommand.OnCommandExcuteCallback onCommandExcuteCallback) {
        BaseReportCommand command = null;
        // Null or empty names build nothing, so null is returned and no callback fires.
        if (TextUtils.isEmpty(funName)) {
            return null;
        }
        // Command class name: package + capitalized function name + "Command"
        String capitalizedName = funName.replaceFirst(funName.substring(0, 1),
                funName.substring(0, 1).toUpperCase());
        // For example "reportTrace" becomes "ReportTrace" and resolves to
        // com.vivo.analytics.web.ReportTraceCommand; the first occurrence of the first character
        // is replaced by its upper-case form, then surrounding spaces are trimmed.
        String className = getClass().getPackage().getName() + "." + capitalizedName.trim() + COMMAND_SUFFIX;
        Class clazz;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "createCommandAndExcute--ClassNotFoundException, CommandClassName = " + className);
            // The fallback is parsed with the same parameters, so localErrorCatch or webErrorCatch
            // keys in them decide how the failure is reported.
            command = new NotCompatiblityCommond(context, onCommandExcuteCallback);
            parseCommand(command, parameters);
            return command;
        }

        try {
            if (clazz == null) {
                LogUtil.e(TAG, "clazz is null....");
                Log.d(TAG, "createCommandAndExcute--ClassNotFoundException, CommandClassName = " + className);
                command = new NotCompatiblityCommond(context, onCommandExcuteCallback);
                parseCommand(command, parameters);
                return command;
            } else {
                LogUtil.i(TAG, "current clazz is " + clazz.getSimpleName());
            }

            Class[] classes = {Context.class, BaseReportCommand.OnCommandExcuteCallback.class};
            // Subclass constructors may be private, so the declared constructor is opened before
            // use and its previous accessibility restored afterwards.
            Constructor constructor = clazz.getDeclaredConstructor(classes);
            boolean isCanAccessible = constructor.isAccessible();
            constructor.setAccessible(true);
            Object[] params = {context, onCommandExcuteCallback};
            command = (BaseReportCommand) constructor.newInstance(params);
            constructor.setAccessible(isCanAccessible);
        } catch (Exception e) {
            Log.d(TAG, "createCommandAndExcute reflection exception :", e);
            command = new NotCompatiblityCommond(context, onCommandExcuteCallback);
        }
        parseCommand(command, parameters);
        return command;
    }

    /**
     * Swallows parse failures such as malformed JSON and reports them through catchErrorByLocal,
     * in which case doExcute is never posted.
     */
    private static void parseCommand(BaseReportCommand command, String parameters) {
        try {
            if (command == null) {
                LogUtil.e(TAG, "command is null......");
                return;
            } else {
                command.parse(parameters);
            }
        } catch (Exception e) {
            Log.d(TAG, "createCommandAndExcute parse exception :", e);
            if (command.mOnCommandExcuteCallback != null) {
                command.mOnCommandExcuteCallback.catchErrorByLocal();
            }
        }
    }
}
