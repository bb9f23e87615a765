package com.selbenix.account;

import com.selbenix.activity.BaseActivity;

/** A screen the app opens; it has no content of its own yet. */
public class RegisterActivity extends BaseActivity {
}
