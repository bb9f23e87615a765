/*
 * Receives the trimmed text of a DialogUtil input dialog when OK is pressed, along with that
 * dialog.
 */
package com.util;

import android.content.DialogInterface;

public interface InputCallback {

    void onInput(String input, DialogInterface dialog);
}
