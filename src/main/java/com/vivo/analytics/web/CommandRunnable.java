/*
 * Runnable posted by BaseReportCommand that runs the command's doExcute on the handler's thread.
 */
package com.vivo.analytics.web;

final class CommandRunnable implements Runnable {
    final BaseReportCommand command;

    CommandRunnable(BaseReportCommand command) {
        this.command = command;
    }

    @Override
    public final void run() {
        this.command.doExcute();
    }
}
