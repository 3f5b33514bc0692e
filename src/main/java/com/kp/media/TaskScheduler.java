/*
 * Delays a task onto the main thread, then passes it the scheduler that posted it.
 */
package com.kp.media;

import com.android.core.SdkCore;

public class TaskScheduler {
    private Runnable task;

    public void schedule(int delay, Task task){
        this.task = task;
        // Set before posting, because run reads owner when the task fires.
        task.owner = this;
        SdkCore.postDelayedOnMain(task, delay);
    }

    public static abstract class Task implements Runnable {
        TaskScheduler owner;

        @Override
        public void run() {
            execute(owner);
        }

        public abstract void execute(TaskScheduler scheduler);
    }
}
