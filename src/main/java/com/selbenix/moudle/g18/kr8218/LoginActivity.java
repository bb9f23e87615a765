package com.selbenix.moudle.g18.kr8218;

import com.selbenix.activity.BaseActivity;

/** A screen the app opens; it has no content of its own yet. */
public class LoginActivity extends BaseActivity {
}
