/*
 * Keeps each user's cameras as one JSON array string, stored under the user id in private
 * preferences, and either turns it into Contact objects or writes it back without one camera. Both
 * public methods go through read, so a missing key or text that does not parse counts as an empty
 * list and neither method throws.
 */
package com.jwkj.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's cameras as the phone stores them: for each user id a JSON array of
 * {"id", "name", "password", "type"} in the "cameras" preferences.
 */
public class DataManager {

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("cameras", Context.MODE_PRIVATE);
    }

    private static JSONArray read(Context context, String userId) {
        try {
            // The default "[]" gives a user with no entry an empty array rather than an error.
            return new JSONArray(store(context).getString(userId, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public static List<Contact> findContactsByUser(Context context, String userId) {
        JSONArray stored = read(context, userId);
        List<Contact> contacts = new ArrayList<>();
        for (int i = 0; i < stored.length(); i++) {
            JSONObject json = stored.optJSONObject(i);
            Contact contact = new Contact();
            contact.contactId = json.optString("id");
            contact.contactName = json.optString("name");
            contact.contactPassword = json.optString("password");
            contact.contactType = json.optInt("type");
            // Online state is not stored, so every contact read here starts at onLineState 0,
            // which is not online.
            contact.activeUser = userId;
            contacts.add(contact);
        }
        return contacts;
    }

    public static void deleteContact(Context context, String userId, String contactId) {
        JSONArray stored = read(context, userId);
        // Walks backwards so that removing an entry does not shift the indexes still to be
        // checked; every entry with a matching id is removed, duplicates included.
        for (int i = stored.length() - 1; i >= 0; i--) {
            if (contactId.equals(stored.optJSONObject(i).optString("id"))) {
                stored.remove(i);
            }
        }
        // The array is written back with apply, which saves it in the background; an id with no
        // match writes the same list again.
        store(context).edit().putString(userId, stored.toString()).apply();
    }
}
