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

    private boolean terminated;

    public static synchronized FirebaseFirestore getInstance()
    {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String collectionPath)
    {
        if (terminated) throw terminatedError();
        return new CollectionReference(this, collectionPath);
    }

    /** After this, the instance can no longer be used and getInstance() gives a new one. */
    public Task<Void> terminate()
    {
        synchronized (FirebaseFirestore.class)
        {
            terminated = true;
            if (instance == this) instance = null;
        }
        return Tasks.forResult(null);
    }

    boolean isTerminated()
    {
        return terminated;
    }

    static IllegalStateException terminatedError()
    {
        return new IllegalStateException("The client has already been terminated");
    }

    // Looked up at each operation: every Robolectric test has its own application and files dir.
    static File collectionDir(String collectionPath)
    {
        return new File(ActivityThread.currentApplication().getFilesDir(), "firestore/" + collectionPath);
    }
}
