/*
 * Runs a repeating callback on the Android main thread that counts elapsed periods and runs a
 * swappable task once per period. The runnable reposts itself every period milliseconds while
 * isRunning holds, and on each pass compares wall-clock time with lastUpdateTime to decide whether
 * a tick is due. The task reference is read and written under taskLock, but the task itself runs
 * outside the lock. start, stop, reset and restore drive the loop.
 */
package com.renvovik.plugin.ali.rtc.base;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class PeriodicTask {
    private Handler handler;
    private Runnable runnable;
    private int period;
    private volatile boolean isRunning;
    /**
     * Counts completed periods, so it equals elapsed seconds only when period is 1000.
     */
    private int seconds = 0;
    private volatile PeriodicTask.Task task;
    private boolean isSchedule = false;
    private long lastUpdateTime = 0; // 记录上次更新时间(毫秒)

    // 用于同步任务访问的锁
    private final Object taskLock = new Object();

    public PeriodicTask(Task task, int period) {
        this.task = task;
        this.period = period;
        this.handler = new Handler(Looper.getMainLooper());
        this.runnable = new Runnable() {
            @Override
            public void run() {
                // A pass still queued after stop returns here without reposting, which ends the
                // loop.
                if (!isRunning) {
                    return;
                }

                try {
                    long currentTime = System.currentTimeMillis();

                    if (lastUpdateTime > 0) {
                        // 达到间隔时间后更新一次
                        if (currentTime - lastUpdateTime >= PeriodicTask.this.period) {
                            seconds++;
                            lastUpdateTime = currentTime;
                            // 获取任务对象的安全副本并执行
                            Log.d("PeriodicTask", "计时器执行，当前秒数：" + seconds);
                            Task localTask;
                            // Only the reference is copied under the lock, so a long task never
                            // blocks setTask or execute.
                            synchronized (taskLock) {
                                localTask = PeriodicTask.this.task;
                            }

                            // 在锁外执行任务
                            if (localTask != null) {
                                try {
                                    localTask.execute();
                                } catch (Exception e) {
                                    Log.e("PeriodicTask", "执行任务失败: " + e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        lastUpdateTime = currentTime;
                    }

                    // 继续调度
                    if (isRunning) {
                        // The check is repeated because the task may have called stop during this
                        // pass.
                        handler.postDelayed(this, PeriodicTask.this.period);
                    }
                } catch (Exception e) {
                    Log.e("PeriodicTask", "执行任务失败: " + e.getMessage());
                    // Any failure outside the task's own catch ends the loop instead of reposting.
                    stop(); // 确保异常不会导致循环继续
                }
            }
        };
    }
    public void start() {
        if (!isRunning) {
            isRunning = true;
            lastUpdateTime = System.currentTimeMillis();
            // Clearing pending posts first keeps a single copy of the runnable queued.
            handler.removeCallbacks(runnable);
            handler.post(runnable);
        }
    }

    public void stop() {
        isRunning = false;
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    public void reset() {
        stop();
        seconds = 0;
        lastUpdateTime = 0;
    }

    /**
     * 停止当前计时器的运行，并从指定的秒数开始重新计时。
     * 该方法首先停止计时器，然后将计时器的秒数重置为指定值，并重新开始计时。
     *
     * @param seconds 指定的重启秒数，从该值开始重新计时
     */
    public void restore(int seconds) {
        stop(); // 停止计时器
        this.seconds = seconds; // 重置秒数
        lastUpdateTime = System.currentTimeMillis(); // 记录当前时间，以便后续比较
        // stop has just cleared isRunning, so start always reposts here.
        start(); // 重新开始计时器
    }
    public boolean isRunning() {
        return isRunning;
    }

    public int getSeconds() {
        return seconds;
    }
    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    /**
     * 设置要执行的任务及间隔时间
     *
     * @param task 要执行的任务
     * @param period 任务的间隔时间，以毫秒为单位
     */
    public void execute(Task task, int period) {
        // 使用同步锁来保护任务对象的写入操作
        synchronized (taskLock) {
            // The new period is used from the next tick check and repost, not for the delay
            // already queued.
            this.task = task;
        }
        // 设置间隔时间
        this.period = period;
    }

    public boolean isSchedule() {
        return isSchedule;
    }

    public interface Task {
        void execute();
    }

  
    /**
     * 更新当前任务
     * @param task 新的任务对象
     */
    public void setTask(Task task) {
        synchronized (taskLock) {
            this.task = task;
            Log.d("PeriodicTask", "任务已切换到新的执行对象");
        }
    }
}
