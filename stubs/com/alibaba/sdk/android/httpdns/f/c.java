// Stand-in for the HTTPDNS SDK's config (the rest of that SDK is not here): it hands back the
// account id, the cached items and the executor it was made with.
package com.alibaba.sdk.android.httpdns.f;

import com.alibaba.sdk.android.httpdns.c.d;

import java.util.concurrent.Executor;

public class c {
    private final String accountId;
    private final d[] items;
    private final Executor executor;

    public c(String accountId, d[] items, Executor executor) {
        this.accountId = accountId;
        this.items = items;
        this.executor = executor;
    }

    public String b_4() {
        return accountId;
    }

    public d[] a_18() {
        return items;
    }

    public Executor c_2() {
        return executor;
    }
}
