package com.selbenix.moudle.n62biz;

import android.content.Context;

/** Holds the camera list's context while the screen lives; release lets it go. */
public class ResourceHelper {

    private Context context;

    public ResourceHelper(Context context) {
        this.context = context;
    }

    public void release() {
        context = null;
    }
}
