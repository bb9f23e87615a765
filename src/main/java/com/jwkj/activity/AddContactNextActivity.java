package com.jwkj.activity;

import android.app.Activity;

/** A screen the app opens; it has no content of its own yet. */
public class AddContactNextActivity extends Activity {
}
