// Stand-in for Firebase Cloud Firestore (not served here): how DocumentReference.set writes into
// a document of the local document store.
package com.google.firebase.firestore;

public class SetOptions
{
    final boolean merge;

    private SetOptions(boolean merge)
    {
        this.merge = merge;
    }

    /** Writes only the given fields into the stored document. */
    public static SetOptions merge()
    {
        return new SetOptions(true);
    }
}
