// Stand-in for Play services auth's CredentialsClient: the stand-in sign-in never signs in automatically.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class CredentialsClient {

    CredentialsClient() {
    }

    /** Nothing to disable; the task is already successful. */
    public Task<Void> disableAutoSignIn() {
        return Tasks.forResult(null);
    }
}
