package com.selbenix.moudle.gd13.activity;

import com.selbenix.activity.BaseActivity;

/** A screen the app opens; it has no content of its own yet. */
public class DeviceControlActivity_GD13 extends BaseActivity {
}
