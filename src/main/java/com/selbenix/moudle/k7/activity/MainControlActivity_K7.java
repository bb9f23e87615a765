package com.selbenix.moudle.k7.activity;

import com.selbenix.activity.BaseActivity;

/** A screen the app opens; it has no content of its own yet. */
public class MainControlActivity_K7 extends BaseActivity {
}
