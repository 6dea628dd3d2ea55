// Stand-in for the Firebase Storage SDK (com.google.firebase.storage.StorageReference): a path to an
// object kept as a local file under its FirebaseStorage folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StandInTasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** The reference at a path relative to this one ("a/b" and "a" then "b" name the same object). */
    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder();
        for (String part : (path + "/" + pathString).split("/")) {
            if (!part.isEmpty()) {
                joined.append(joined.length() == 0 ? "" : "/").append(part);
            }
        }
        return new StorageReference(storage, joined.toString());
    }

    public UploadTask putFile(Uri uri) {
        return putFile(uri, null);
    }

    /**
     * Copies the file: or content: URI (the latter read through the default app's ContentResolver)
     * into this object, replacing an earlier one.
     */
    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        File target = file();
        try (InputStream in = "file".equals(uri.getScheme())
                ? new FileInputStream(uri.getPath())
                : storage.app.getApplicationContext().getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new java.io.FileNotFoundException("Cannot open " + uri);
            }
            target.getParentFile().mkdirs();
            long previousVersion = target.lastModified();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The modification time is the object's version; each upload moves it on.
            if (target.lastModified() <= previousVersion) {
                target.setLastModified(previousVersion + 1000);
            }
        } catch (Exception e) {
            return new UploadTask(StandInTasks.complete(null,
                    new StorageException(StorageException.ERROR_UNKNOWN, "Upload to " + path + " failed", e)));
        }
        return new UploadTask(StandInTasks.complete(new UploadTask.TaskSnapshot(), null));
    }

    /**
     * The object's download URL: a file: URI of the stored file with its version as the token, so
     * a replaced object gets a new URL and an unchanged one keeps it.
     */
    public Task<Uri> getDownloadUrl() {
        File f = file();
        return f.isFile()
                ? StandInTasks.complete(Uri.fromFile(f).buildUpon()
                        .appendQueryParameter("token", Long.toString(f.lastModified())).build(), null)
                : StandInTasks.complete(null, notFound());
    }

    public Task<Void> delete() {
        File f = file();
        return f.isFile() && f.delete()
                ? StandInTasks.complete(null, null)
                : StandInTasks.complete(null, notFound());
    }

    private File file() {
        return new File(storage.root, path);
    }

    private StorageException notFound() {
        return new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "No object at " + path, null);
    }
}
