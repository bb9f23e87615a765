package com.jwkj.data;

import android.content.Context;

public class ApContactStore {

    /** The access-point password the user stored for a camera, or null when there is none. */
    public static APContact findApContact(Context context, String userId, String contactId) {
        String password = context.getSharedPreferences("ap_contacts", Context.MODE_PRIVATE)
                .getString(userId + "_" + contactId, null);
        if (password == null) {
            return null;
        }
        APContact contact = new APContact();
        contact.Pwd = password;
        return contact;
    }
}
