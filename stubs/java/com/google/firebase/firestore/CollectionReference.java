// Stand-in for Firebase Cloud Firestore (not served here): a collection of the local document store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.UUID;

public class CollectionReference
{
    private final String path;

    CollectionReference(String path)
    {
        this.path = path;
    }

    public DocumentReference document(String documentPath)
    {
        return new DocumentReference(path, documentPath);
    }

    /** Writes the data as a new document with a generated id. */
    public Task<DocumentReference> add(Map<String, Object> data)
    {
        final DocumentReference reference = document(UUID.randomUUID().toString().replace("-", ""));
        Exception error = reference.write(data, false);
        return error == null ? Tasks.forResult(reference) : Tasks.<DocumentReference>forException(error);
    }
}
