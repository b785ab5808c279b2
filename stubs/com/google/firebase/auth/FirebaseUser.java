// Stand-in for Firebase Authentication's FirebaseUser.
package com.google.firebase.auth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseUser {

    private final String uid;
    private final String email;
    private final String displayName;

    FirebaseUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The stand-in keeps no photo. */
    public Uri getPhotoUrl() {
        return null;
    }

    /** The stand-in sends no verification mail, so no address is verified. */
    public boolean isEmailVerified() {
        return false;
    }

    /**
     * Removes the user at once (signed out if current); the task completes successfully on the
     * main looper after this call returns.
     */
    public Task<Void> delete() {
        FirebaseAuth.getInstance().removeUser(this);
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                source.setResult(null);
            }
        });
        return source.getTask();
    }
}
