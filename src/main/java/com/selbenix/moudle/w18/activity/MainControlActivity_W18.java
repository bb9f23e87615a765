package com.selbenix.moudle.w18.activity;

import com.selbenix.activity.BaseActivity;

/** A screen the app opens; it has no content of its own yet. */
public class MainControlActivity_W18 extends BaseActivity {
}
