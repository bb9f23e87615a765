package com.selbenix.moudle.k5.device;

import com.selbenix.activity.BaseActivity;

/** A screen the app opens; it has no content of its own yet. */
public class RelayActivity extends BaseActivity {
}
