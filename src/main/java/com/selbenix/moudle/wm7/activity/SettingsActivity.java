package com.selbenix.moudle.wm7.activity;

import com.selbenix.activity.BaseActivity;

/** A screen the app opens; it has no content of its own yet. */
public class SettingsActivity extends BaseActivity {
}
