// Stand-in for Firebase Cloud Storage (not served here): one file under FirebaseStorage's root folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** The file's bytes; a failed Task when it is missing or longer than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        try {
            File file = existingFile();
            long length = file.length();
            if (length > maxDownloadSizeBytes) {
                throw new IOException("Storage file " + path + " has " + length
                        + " bytes, more than the maximum of " + maxDownloadSizeBytes);
            }
            byte[] bytes = new byte[(int) length];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(bytes);
            }
            // The Task is already complete when it is returned. Firebase downloads in the
            // background and fails with StorageException, not a bare IOException.
            return Tasks.forResult(bytes);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** A file:// Uri of the file; a failed Task when it is missing. */
    public Task<Uri> getDownloadUrl() {
        try {
            // Firebase gives an https download url carrying a token, not a file Uri.
            return Tasks.forResult(Uri.fromFile(existingFile()));
        } catch (FileNotFoundException e) {
            return Tasks.forException(e);
        }
    }

    private File existingFile() throws FileNotFoundException {
        File root = storage.getRootDirectory();
        if (root == null) {
            throw new FileNotFoundException("Storage root directory is not set; call FirebaseStorage.setRootDirectory first");
        }
        File file = new File(root, path);
        if (!file.isFile()) {
            throw new FileNotFoundException("Storage file not found: " + path + " (looked at " + file + ")");
        }
        return file;
    }
}
