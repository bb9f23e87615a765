package com.jwkj;

import android.app.Activity;

/** A screen the app opens; it has no content of its own yet. */
public class CallActivity extends Activity {
}
