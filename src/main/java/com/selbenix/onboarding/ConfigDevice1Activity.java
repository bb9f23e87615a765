package com.selbenix.onboarding;

import com.selbenix.activity.BaseActivity;

/** A screen the app opens; it has no content of its own yet. */
public class ConfigDevice1Activity extends BaseActivity {
}
