package com.alibaba.sdk.android.httpdns.c;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.sdk.android.httpdns.f.c;

import java.util.concurrent.atomic.AtomicBoolean;

public class a {
    private final AtomicBoolean a_3 = new AtomicBoolean(false);

    /**
     * Uses the same preferences file name that a_2 saves to.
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
        // Only one save is queued at a time. The flag is reset if execute throws, so later calls
        // can try again.
        if (this.a_3.compareAndSet(false, true)) {
            try {
                config.c_2().execute(new a_2(context, config, this));
            } catch (Exception e) {
                this.a_3.set(false);
            }
        }
    }

    static class a_2 implements Runnable {
        private final Context a_3;
        private final c a_4;
        private final a a_5;

        public a_2(Context context, c config, a owner) {
            this.a_3 = context;
            this.a_4 = config;
            this.a_5 = owner;
        }

        @Override // java.lang.Runnable
        public void run() {
            // This is cleared before the items are read, so a change made during the save queues
            // another save instead of being lost.
            this.a_5.a_3.set(false);
            SharedPreferences.Editor edit =
                    this.a_3.getSharedPreferences("httpdns_config_" + this.a_4.b_4(), Context.MODE_PRIVATE).edit();
            d[] items = this.a_4.a_18();
            for (d item : items) {
                item.a(edit);
            }
            // commit writes synchronously on the executor thread.
            edit.commit();
        }
    }
}
