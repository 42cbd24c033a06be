// Stand-in for the HTTPDNS SDK's cached config item: it reads itself from the preferences and
// writes itself to an editor.
package com.alibaba.sdk.android.httpdns.c;

import android.content.SharedPreferences;

public interface d {
    void a(SharedPreferences sharedPreferences);

    void a(SharedPreferences.Editor editor);
}
