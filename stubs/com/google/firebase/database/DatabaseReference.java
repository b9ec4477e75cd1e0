// Stand-in for Firebase Realtime Database (not served here): a path into the in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** The path may contain '/'; leading, trailing and doubled slashes are ignored. */
    public DatabaseReference child(String path) {
        return new DatabaseReference(database, Nodes.concat(this.path, Nodes.split(path)));
    }

    /**
     * Writes String, Number, Boolean, Map or List values (null removes the node); the returned
     * Task is already complete.
     */
    public Task<Void> setValue(Object value) {
        // Other object classes throw here rather than being mapped by their getters as in
        // Firebase, and keys aren't checked for forbidden characters.
        database.write(path, value);
        return Tasks.forResult(null);
    }

    /** Plain: everything is local already. */
    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(path, listener, false);
    }
}
