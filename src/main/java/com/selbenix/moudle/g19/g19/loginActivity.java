package com.selbenix.moudle.g19.g19;

import com.selbenix.activity.BaseActivity;

/** A screen the app opens; it has no content of its own yet. */
public class loginActivity extends BaseActivity {
}
