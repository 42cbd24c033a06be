/*
 * Loads and saves configuration items in a private SharedPreferences file named from config.b_4().
 * Method a reads each item from config.a_18() at once. Method b queues a SaveTask on config.c_2()
 * that writes all the items and commits, and saveQueued keeps at most one task pending.
 */
package com.alibaba.sdk.android.httpdns.c;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.sdk.android.httpdns.f.c;

import java.util.concurrent.atomic.AtomicBoolean;

public class a {
    private final AtomicBoolean saveQueued = new AtomicBoolean(false);

    /**
     * Uses the same preferences file name that SaveTask saves to.
     */
    public void a(Context context, c config) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "httpdns_config_" + config.b_4(), Context.MODE_PRIVATE);
        d[] items = config.a_18();
        for (d item : items) {
            item.a(sharedPreferences);
        }
    }

    public void b(Context context, c config) {
        if (this.saveQueued.compareAndSet(false, true)) {
            try {
                config.c_2().execute(new SaveTask(context, config, this));
            } catch (Exception e) {
                // Reset so that a rejected submit does not block later saves.
                this.saveQueued.set(false);
            }
        }
    }

    static class SaveTask implements Runnable {
        private final Context context;
        private final c config;
        private final a owner;

        public SaveTask(Context context, c config, a owner) {
            this.context = context;
            this.config = config;
            this.owner = owner;
        }

        @Override // java.lang.Runnable
        public void run() {
            // Cleared before the items are read, so a save requested during this write queues a
            // new task and is not lost.
            this.owner.saveQueued.set(false);
            SharedPreferences.Editor edit =
                    this.context.getSharedPreferences("httpdns_config_" + this.config.b_4(), Context.MODE_PRIVATE).edit();
            d[] items = this.config.a_18();
            for (d item : items) {
                item.a(edit);
            }
            edit.commit();
        }
    }
}
