package com.selbenix.moudle.s72;

import com.selbenix.activity.BaseActivity;

/** A screen the app opens; it has no content of its own yet. */
public class MainControlActivity extends BaseActivity {
}
