package com.selbenix.moudle.w2.activity;

import com.selbenix.activity.BaseActivity;

/** A screen the app opens; it has no content of its own yet. */
public class W2ControlActivity extends BaseActivity {
}
