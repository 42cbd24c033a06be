/*
 * Starts a low-priority thread that runs an Android Looper, so handlers can post work to that
 * thread. The constructor blocks until the thread has prepared its Looper, which means getLooper
 * returns a live Looper once construction finishes.
 */
package com.pelrotor.ctprinter.ctpl;

import android.os.Looper;

class LooperThread implements Runnable {
    private final Object lock;
    private Looper looper;

    LooperThread(String name) {
        this.lock = new Object();
        Thread workerThread = new Thread(null, this, name);
        workerThread.setPriority(Thread.MIN_PRIORITY);
        workerThread.start();
        synchronized (this.lock) {
            // Waits in a loop, so spurious wakeups and ignored interrupts cannot end the wait
            // before the looper is set.
            while (this.looper == null)
                try {
                    this.lock.wait();
                } catch (InterruptedException interruptedException) {
                }
        }
    }

    public void quitLooper() {
        // Stops the loop; messages still pending are dropped.
        this.looper.quit();
    }

    @Override
    public void run() {
        // The looper is set and the waiting constructor is notified while holding the same lock.
        synchronized (this.lock) {
            Looper.prepare();
            this.looper = Looper.myLooper();
            this.lock.notifyAll();
        }
        Looper.loop();
    }

    public Looper getLooper() {
        return this.looper;
    }
}
