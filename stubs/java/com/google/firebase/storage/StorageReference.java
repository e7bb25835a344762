// Stand-in for Firebase Cloud Storage (not served here): a reference the app keeps but does not use.
package com.google.firebase.storage;

public class StorageReference
{
    StorageReference()
    {
    }
}
