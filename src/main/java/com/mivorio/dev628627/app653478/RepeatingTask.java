/*
 * Runs a task repeatedly on a Handler: each tick runs the task and then re-posts itself after
 * intervalMs, and the ticking stops once the task is null.
 */
package com.mivorio.dev628627.app653478;

import android.os.Handler;

public final class RepeatingTask {
  int intervalMs = 500;
  boolean running;
  Handler handler;
  Runnable tickRunnable;
  Runnable task;

  public RepeatingTask(Runnable task) {
    this.task = task;
    tickRunnable = new Runnable() {
      @Override
      public void run() {
        if (RepeatingTask.this.task != null) {
          RepeatingTask.this.task.run();
          handler.postDelayed(tickRunnable, intervalMs);
        }
      }
    };
    handler = new Handler();
  }
}
