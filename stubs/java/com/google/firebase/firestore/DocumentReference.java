// Stand-in for Firebase Cloud Firestore (not served here): a document of the local document store,
// kept as a serialized HashMap in files/firestore/<collection>/<id>.ser.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class DocumentReference
{
    private final String collection;
    private final String id;

    DocumentReference(String collection, String id)
    {
        this.collection = collection;
        this.id = id;
    }

    public Task<DocumentSnapshot> get()
    {
        try
        {
            // The task is already complete when returned, unlike Firestore, whose get completes
            // later after a cache or server read.
            return Tasks.forResult(new DocumentSnapshot(read()));
        }
        catch (IOException | ClassNotFoundException e)
        {
            return Tasks.forException(e);
        }
    }

    /** With SetOptions.merge() the given fields go into the stored document; others stay. */
    public Task<Void> set(Map<String, Object> data, SetOptions options)
    {
        Exception error = write(data, options.merge);
        return error == null ? Tasks.<Void>forResult(null) : Tasks.<Void>forException(error);
    }

    Exception write(Map<String, Object> data, boolean merge)
    {
        try
        {
            HashMap<String, Object> document = null;
            if (merge) document = read();
            if (document == null) document = new HashMap<>();
            // This putAll is shallow: with merge, a nested map value replaces the stored one
            // whole, unlike Firestore, which merges nested maps field by field.
            document.putAll(data);
            File file = file();
            file.getParentFile().mkdirs();
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
            {
                out.writeObject(document);
            }
            return null;
        }
        catch (IOException | ClassNotFoundException e)
        {
            return e;
        }
    }

    /** The stored fields, or null when there is no such document. */
    @SuppressWarnings("unchecked")
    private HashMap<String, Object> read() throws IOException, ClassNotFoundException
    {
        File file = file();
        if (!file.exists()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
        {
            return (HashMap<String, Object>) in.readObject();
        }
    }

    private File file()
    {
        return new File(FirebaseFirestore.collectionDir(collection), id + ".ser");
    }
}
