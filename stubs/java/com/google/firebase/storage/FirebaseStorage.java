// Stand-in for Firebase Cloud Storage (not served here): the app only asks for the root reference.
package com.google.firebase.storage;

public class FirebaseStorage
{
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance()
    {
        return INSTANCE;
    }

    public StorageReference getReference()
    {
        return new StorageReference();
    }
}
