/*
 * Robolectric tests that drive `a` with `c` objects built from an id string, an array of `d` items
 * and an executor, then check through the application's real SharedPreferences what the queued
 * task wrote and what a fresh `a` reads back. The lambdas `queued::add` stand in for an executor
 * that only collects tasks, so the test decides when, and whether, they run.
 */
package com.alibaba.sdk.android.httpdns.c;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.sdk.android.httpdns.f.c;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

@RunWith(RobolectricTestRunner.class)
public class ConfigCacheTest {
    /** An item kept under its own key. */
    static class Item implements d {
        /**
         * The preference key this item reads and writes; each Item owns exactly one key.
         */
        final String key;
        String value;

        Item(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public void a(SharedPreferences sharedPreferences) {
            // A key missing from the preferences sets value to null rather than keeping the old
            // value.
            value = sharedPreferences.getString(key, null);
        }

        @Override
        public void a(SharedPreferences.Editor editor) {
            editor.putString(key, value);
        }
    }

    @Test
    public void saveQueuesOnceOnTheExecutorAndLoadReadsBack() {
        Context context = RuntimeEnvironment.getApplication();
        List<Runnable> queued = new ArrayList<>();
        a cache = new a();
        cache.b(context, new c("139450", new d[]{new Item("region", "cn"), new Item("ttl", "60")}, queued::add));
        // The test expects this second call for the same id to queue nothing, so after the queued
        // task runs the file still holds the first call's "cn", not "sg".
        cache.b(context, new c("139450", new d[]{new Item("region", "sg")}, queued::add));
        assertEquals(1, queued.size());
        queued.get(0).run();
        // The expected file name is "httpdns_config_" followed by the id, here
        // "httpdns_config_139450".
        assertEquals("cn", context.getSharedPreferences("httpdns_config_139450", Context.MODE_PRIVATE).getString("region", null));

        // Fresh Items with null values and a new `a` instance make sure the values come back from
        // the preferences file, not from state kept by the first instance.
        Item region = new Item("region", null);
        Item ttl = new Item("ttl", null);
        new a().a(context, new c("139450", new d[]{region, ttl}, queued::add));
        assertEquals("cn", region.value);
        assertEquals("60", ttl.value);
    }

    @Test
    public void aRefusedSaveLetsALaterSaveQueue() {
        Context context = RuntimeEnvironment.getApplication();
        // This executor throws on every task, so nothing is queued; the test expects that refusal
        // not to block the next call for id "7", which queues exactly one task.
        Executor refusing = task -> {
            throw new RejectedExecutionException();
        };
        List<Runnable> queued = new ArrayList<>();
        a cache = new a();
        cache.b(context, new c("7", new d[0], refusing));
        cache.b(context, new c("7", new d[0], queued::add));
        assertEquals(1, queued.size());
    }
}
