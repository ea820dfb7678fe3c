/*
 * Base for background workers: each instance owns a HandlerThread named after its runtime
 * subclass, and every Message passed to send or sendDelayed is queued on that thread's looper and
 * handed to the subclass's handleCommand. Because one looper drains the queue, commands run one at
 * a time in arrival order, so a subclass can keep state that is touched only inside handleCommand
 * without locks.
 */
package com.vivo.analytics.dispatch;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.vivo.analytics.util.LogUtil;

public abstract class HandlerWorker {
   protected Context context;
   private final Object lock = new Object();
   private Handler handler;

   /**
    * getClass() already returns the subclass here, so the thread gets the subclass's simple name,
    * for example TraceWorker.
    */
   protected HandlerWorker() {
      this.handler = this.createHandler();
   }

   protected void attachContext(Context context) {
      this.context = context;
   }

   private boolean hasNoHandler() {
      synchronized(this.lock) {
         return this.handler == null;
      }
   }

   public final void send(Message msg) {
      if (this.handler == null) {
         this.handler = this.createHandler();
      }

      this.handler.sendMessage(msg);
   }

   public final void sendDelayed(Message msg) {
      if (this.handler == null) {
         this.handler = this.createHandler();
      }

      // Every delayed send waits a fixed 2000 ms before the message reaches handleCommand.
      this.handler.sendMessageDelayed(msg, 2000L);
   }

   private Handler createHandler() {
      HandlerThread thread = new HandlerThread(this.getClass().getSimpleName(), 1);
      thread.start();
      return new HandlerWorker.WorkerHandler(thread.getLooper());
   }

   private void logVerbose(String msg) {
      LogUtil.v(this.getClass().getSimpleName(), msg + " (Thread " + Thread.currentThread().getId() + ")");
   }

   protected abstract void handleCommand(Message msg);

   // Runs every message on the worker's own handler thread.
   final class WorkerHandler extends Handler {
      public WorkerHandler(Looper loop) {
         super(loop);
      }

      @Override
      public final void handleMessage(Message msg) {
         HandlerWorker.this.handleCommand(msg);
      }
   }
}
