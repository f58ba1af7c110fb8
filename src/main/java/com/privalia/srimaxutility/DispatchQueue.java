package com.privalia.srimaxutility;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs queued tasks one after another on a worker thread of its own, in the order they were
 * added. Tasks added while the queue is stopped wait for the next start; stop lets the running
 * task finish (it is interrupted) and keeps the rest. globalQueue is a shared queue that is
 * always running.
 */
public class DispatchQueue {

    private static final String TAG = "DispatchQueue";

    public static final DispatchQueue globalQueue = new DispatchQueue();

    static {
        globalQueue.start();
    }

    private final LinkedBlockingQueue<Runnable> queue;
    private volatile Thread worker = null;

    public DispatchQueue() {
        queue = new LinkedBlockingQueue<>();
    }

    /**
     * At most capacity tasks wait at a time; add refuses more until some have run.
     */
    public DispatchQueue(int capacity) {
        queue = new LinkedBlockingQueue<>(capacity);
    }

    public synchronized void start() {
        if (worker != null)
            return;
        final Thread thread = new Thread(this::runLoop, TAG);
        worker = thread;
        thread.start();
    }

    public synchronized void stop() {
        Thread thread = worker;
        worker = null;
        if (thread != null)
            thread.interrupt();
    }

    /**
     * Returns false when the queue is full and the task was not added.
     */
    public boolean add(Runnable runnable) {
        return queue.offer(runnable);
    }

    public void postRunnable(Runnable runnable) {
        add(runnable);
    }

    /**
     * Adds to the shared globalQueue.
     */
    public static void addToQueue(Runnable runnable) {
        globalQueue.add(runnable);
    }

    /**
     * Drops the tasks that have not started yet.
     */
    public void clear() {
        queue.clear();
    }

    private void runLoop() {
        final Thread self = Thread.currentThread();
        while (worker == self) {
            Runnable runnable;
            try {
                runnable = queue.take();
            } catch (InterruptedException e) {
                break;
            }
            try {
                runnable.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "task failed", e);
            }
        }
    }
}
