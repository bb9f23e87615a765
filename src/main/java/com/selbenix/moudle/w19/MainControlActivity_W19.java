package com.selbenix.moudle.w19;

import com.selbenix.activity.BaseActivity;

/** A screen the app opens; it has no content of its own yet. */
public class MainControlActivity_W19 extends BaseActivity {
}
