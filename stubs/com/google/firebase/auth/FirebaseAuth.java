// Stand-in for Firebase Authentication's FirebaseAuth: keeps the signed-in user in memory, process-wide.
package com.google.firebase.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One instance per process. The user is signed in by the stand-in sign-in screen
 * (com.firebase.ui.auth.SignInActivity) and stays signed in until signOut or FirebaseUser.delete.
 */
public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /** Display name per lower-cased e-mail address of every user that signed in and was not deleted. */
    private final Map<String, String> displayNames = new HashMap<>();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /**
     * Signs in the user with the given e-mail address; the uid follows from the lower-cased
     * address. An empty display name keeps the one stored for that address. Returns whether the
     * address was not known before (a new user). Not part of the real API: the stand-in sign-in
     * screen calls it.
     */
    public synchronized boolean signInForStandIn(String email, String displayName) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        boolean newUser = !displayNames.containsKey(key);
        if (displayName == null || displayName.trim().isEmpty()) {
            displayName = displayNames.get(key);
        } else {
            displayName = displayName.trim();
        }
        displayNames.put(key, displayName);
        currentUser = new FirebaseUser(uidForEmail(key), email.trim(), displayName);
        return newUser;
    }

    /** Forgets the user: signed out if it is the current one, and a later sign-in counts as new. */
    synchronized void removeUser(FirebaseUser user) {
        displayNames.remove(user.getEmail().toLowerCase(Locale.ROOT));
        if (currentUser != null && currentUser.getUid().equals(user.getUid())) {
            currentUser = null;
        }
    }

    /** The first 28 hex digits of the SHA-256 of the lower-cased address. */
    static String uidForEmail(String lowerCaseEmail) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(lowerCaseEmail.getBytes(StandardCharsets.UTF_8));
            StringBuilder uid = new StringBuilder();
            for (byte b : hash) {
                uid.append(String.format(Locale.ROOT, "%02x", b));
            }
            return uid.substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
