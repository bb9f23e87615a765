/*
 * Builds and shows AlertDialogs: confirm, message, single-choice list and text input. The create
 * methods only build a dialog; showDialog and dismiss show and hide it, with guards for null, for
 * a dialog already showing and for a closing activity. Each input variant prepares an EditText and
 * hands it to one private builder that returns the trimmed text on OK.
 */
package com.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import com.selbenix.smarthome.R;

public class DialogUtil {

    /**
     * Answers of a list dialog: a tap on an item calls onItemClicked, OK calls onItemSelected and
     * then onConfirm with the item chosen.
     */
    public interface ItemSelectListener {

        void onItemSelected(String item);

        default void onConfirm(String item) {
        }

        default void onItemClicked(String item) {
        }
    }

    public static void showDialog(Activity activity, Dialog dialog) {
        // Skipped for a finishing activity, whose window is going away.
        if (dialog != null && !dialog.isShowing() && !activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Takes any number of dialogs; null ones and ones already hidden are passed over.
     */
    public static void dismiss(Dialog... dialogs) {
        for (Dialog dialog : dialogs) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    public static Dialog createConfirmDialog(Context context, DialogInterface.OnClickListener okListener) {
        // Uses the tip title and the confirm_operation message from resources.
        return createConfirmDialog(context, context.getString(R.string.tip), context.getString(R.string.confirm_operation), okListener);
    }

    public static Dialog createConfirmDialog(Context context, String title, String message, DialogInterface.OnClickListener okListener) {
        // Cancel has no listener, so it only closes the dialog.
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, null).create();
    }

    public static Dialog createMessageDialog(Context context, String title, String message, DialogInterface.OnClickListener okListener) {
        // OK only: there is no cancel button, though back can still close it.
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener).create();
    }

    public static Dialog createListDialog(Context context, String title, final String[] items, int checked, final ItemSelectListener listener) {
        // A one-element array lets the anonymous listeners update the choice. It starts at
        // checked, which may be -1 for no preselected item.
        final int[] chosen = {checked};
        return new AlertDialog.Builder(context).setTitle(title)
                .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        chosen[0] = which;
                        // Remembers the tap and reports it at once; the dialog stays open.
                        listener.onItemClicked(items[which]);
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Guards against -1 or an out-of-range checked. With items A and B and
                        // checked -1, OK alone calls nothing, while tapping B then OK calls
                        // onItemSelected(B) and then onConfirm(B).
                        if (chosen[0] >= 0 && chosen[0] < items.length) {
                            listener.onItemSelected(items[chosen[0]]);
                            listener.onConfirm(items[chosen[0]]);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).create();
    }

    public static Dialog createInputDialog(Context context, String title, String hint, String text, InputCallback callback) {
        EditText input = new EditText(context);
        input.setHint(hint);
        input.setText(text);
        return createInputDialog(context, title, input, callback);
    }

    public static Dialog createPasswordDialog(Context context, String title, InputCallback callback, int maxLength) {
        EditText input = new EditText(context);
        // Numeric keyboard with masked digits.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // maxLength caps the typed digits; 4 allows four digits and no more.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        return createInputDialog(context, title, input, callback);
    }

    /** type 1 asks for the SMS arm code, 2 for the CID one; value is the code now set. */
    public static Dialog createArmCodeDialog(Context context, int type, String value, InputCallback callback) {
        // Any type other than 1 gets the CID title.
        String title = context.getString(type == 1 ? R.string.arm_sms : R.string.arm_cid);
        // The title doubles as the hint, and value is filled in for editing.
        return createInputDialog(context, title, title, value, callback);
    }

    private static Dialog createInputDialog(Context context, String title, final EditText input, final InputCallback callback) {
        return new AlertDialog.Builder(context).setTitle(title).setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Text is trimmed before the callback, so " 12 " arrives as "12"; the
                        // dialog is passed along too.
                        callback.onInput(input.getText().toString().trim(), dialog);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).create();
    }
}
