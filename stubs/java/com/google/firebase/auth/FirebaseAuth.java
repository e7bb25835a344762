// Stand-in for Firebase Authentication (not served here): a plain local sign-in. The user is signed
// in with an id made once and kept in the app's SharedPreferences until signOut().
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseAuth
{
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String PREFS = "firebase_auth_stand_in";

    public static FirebaseAuth getInstance()
    {
        return INSTANCE;
    }

    /** The signed-in user's id, or null after signOut(). */
    public String getUid()
    {
        SharedPreferences prefs = prefs();
        if (prefs.getBoolean("signed_out", false)) return null;
        String uid = prefs.getString("uid", null);
        if (uid == null)
        {
            uid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    public void signOut()
    {
        prefs().edit().putBoolean("signed_out", true).remove("uid").apply();
    }

    // Looked up at each call: every Robolectric test has its own application.
    private static SharedPreferences prefs()
    {
        return ActivityThread.currentApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
