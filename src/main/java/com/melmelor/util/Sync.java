/*
 * Static helpers that dispatch Runnables: run and submit use one shared cached pool, delay and
 * schedule use a one-thread scheduler, so delayed and periodic tasks never overlap each other, and
 * ui and delayUI post to the main looper.
 */
package com.melmelor.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs work in the background, later, or on the main thread.
 */
public class Sync {
    private static final ExecutorService sPool = Executors.newCachedThreadPool();
    private static final ScheduledExecutorService sScheduler = Executors.newScheduledThreadPool(1);

    public static void run(Runnable r) {
        sPool.execute(r);
    }

    /**
     * Unlike run, an exception thrown by r is kept in the discarded Future and not reported.
     */
    public static void submit(Runnable r) {
        sPool.submit(r);
    }

    public static void delay(Runnable r, long ms) {
        sScheduler.schedule(r, ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Posting from the main thread still runs r later, not inline.
     */
    public static void ui(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void delayUI(Runnable r, long ms) {
        new Handler(Looper.getMainLooper()).postDelayed(r, ms);
    }

    /**
     * The returned future is the only way to cancel the task; an exception from r stops all later
     * runs.
     */
    public static ScheduledFuture<?> schedule(Runnable r, long initialDelay, long period, TimeUnit unit) {
        return sScheduler.scheduleAtFixedRate(r, initialDelay, period, unit);
    }
}
