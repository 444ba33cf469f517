/*
 * Writes objects with Java serialization to private files in the app's files dir and reads them
 * back by the same name. Both methods log failures and carry on, and a failed read returns null.
 * The singleton holds no state.
 */
package com.zalralor.helpers;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Keeps serialized objects in the app's files dir, by name. */
public class FileSystemAccessor {
    public static final String TAG = FileSystemAccessor.class.getName();
    private static final FileSystemAccessor instance = new FileSystemAccessor();

    public static FileSystemAccessor getInstance() {
        return instance;
    }

    public void putObjectToFile(Context context, String name, Object object) {
        // MODE_PRIVATE overwrites any earlier file of that name; the object must be Serializable,
        // or the write fails and is only logged.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
            out.writeObject(object);
        } catch (Exception e) {
            Logger.loge(TAG, e.getMessage());
        }
    }

    /** The object saved under that name, or null. */
    public Object getObjectFromFile(Context context, String name) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(name))) {
            return in.readObject();
        } catch (Exception e) {
            // A missing file, a changed class or a corrupt stream all end here, so callers must
            // handle null.
            Logger.loge(TAG, e.getMessage());
            return null;
        }
    }
}
