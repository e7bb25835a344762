// Stand-in for Firebase Cloud Firestore (not served here): a small local document store that keeps
// each document as a file under the current application's files dir.
package com.google.firebase.firestore;

import android.app.ActivityThread;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;

public class FirebaseFirestore
{
    private static FirebaseFirestore instance;

    public static synchronized FirebaseFirestore getInstance()
    {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String collectionPath)
    {
        return new CollectionReference(collectionPath);
    }

    /** The app calls this at sign-out, then finishes; the local store needs nothing closed. */
    public Task<Void> terminate()
    {
        return Tasks.forResult(null);
    }

    // Looked up at each operation: every Robolectric test has its own application and files dir.
    static File collectionDir(String collectionPath)
    {
        return new File(ActivityThread.currentApplication().getFilesDir(), "firestore/" + collectionPath);
    }
}
