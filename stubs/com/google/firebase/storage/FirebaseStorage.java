// Stand-in for the Firebase Storage SDK (com.google.firebase.storage.FirebaseStorage): objects are
// kept as local files, one folder per default FirebaseApp, under the system property
// fenrorex.storage.dir (default: fenrorex-storage under java.io.tmpdir).
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;
import com.google.firebase.StandInTasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FirebaseStorage {
    private static FirebaseApp instanceApp;
    private static FirebaseStorage instance;

    final FirebaseApp app;
    final File root;

    private FirebaseStorage(FirebaseApp app) {
        this.app = app;
        File base = new File(System.getProperty("fenrorex.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "fenrorex-storage").getPath()));
        try {
            base.mkdirs();
            // A folder of its own per app instance, so a re-initialised app starts empty.
            root = Files.createTempDirectory(base.toPath(), "bucket").toFile().getAbsoluteFile();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create storage folder under " + base, e);
        }
    }

    /** One instance per default FirebaseApp; throws IllegalStateException when there is none. */
    public static synchronized FirebaseStorage getInstance() {
        // FirebaseApp.equals compares names only, so a re-initialised default app is told apart by
        // identity.
        FirebaseApp app = FirebaseApp.getInstance();
        if (app != instanceApp) {
            instance = new FirebaseStorage(app);
            instanceApp = app;
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** Accepts only the download URLs of this storage (file: URIs inside its folder). */
    public StorageReference getReferenceFromUrl(String url) {
        android.net.Uri uri = android.net.Uri.parse(url);
        String prefix = root.getPath() + File.separator;
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null
                || !new File(uri.getPath()).getAbsolutePath().startsWith(prefix)) {
            throw new IllegalArgumentException("Not a download URL of this storage: " + url);
        }
        return getReference().child(new File(uri.getPath()).getAbsolutePath().substring(prefix.length()));
    }
}
