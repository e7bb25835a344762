// Stand-in for Firebase Cloud Firestore (not served here): the fields of a document of the local
// document store as read at one time.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot
{
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data)
    {
        this.data = data;
    }

    public boolean exists()
    {
        return data != null;
    }

    /** The field's value, or null when the field or the document is missing. */
    public Object get(String field)
    {
        return data == null ? null : data.get(field);
    }

    public String getString(String field)
    {
        return (String) get(field);
    }

    public Long getLong(String field)
    {
        Number value = (Number) get(field);
        return value == null ? null : value.longValue();
    }

    public Boolean getBoolean(String field)
    {
        return (Boolean) get(field);
    }
}
