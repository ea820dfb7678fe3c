/*
 * Asks a separate toolbar service, addressed by explicit component, to move a task to another
 * display; the task id, package name, target display id and tip message travel as intent extras,
 * and startService only delivers the request without waiting for the move.
 */
package com.vivo.toolbar.multidisplay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class MultiDisplayHelper {

  private static final ComponentName TOOLBAR_COMPONENT =
      new ComponentName("com.vivo.backtoolbar",
          "com.vivo.backtoolbar.service.ToolbarService");

  public static void moveTaskToDisplay(Context context, int taskId, String pkgName,
      int toDisplayId, String msg) {
    Intent intent = new Intent("com.vivo.backtoolbar.multidisplay.MOVE_TASK_TO_DISPLAY");
    intent.setComponent(TOOLBAR_COMPONENT);
    intent.putExtra("extra_taskId", taskId);
    intent.putExtra("extra_pkgName", pkgName);
    intent.putExtra("extra_toDisplayId", toDisplayId);
    intent.putExtra("extra_tips", msg);
    context.startService(intent);
  }
}
