package com.selbenix.moudle.w1.activity.control;

import com.selbenix.activity.BaseActivity;

/** A screen the app opens; it has no content of its own yet. */
public class MainControlActivity_W1 extends BaseActivity {
}
