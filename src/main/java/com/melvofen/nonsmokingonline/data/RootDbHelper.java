/*
 * Builds Firestore references for the "users" collection and per-user documents at users/<id>,
 * which the other helpers extend with subcollections. The current user comes from FirebaseAuth,
 * which returns null when nobody is signed in; getCurrentUserDocument then throws when it calls
 * getUid on that null.
 */
package com.melvofen.nonsmokingonline.data;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

public class RootDbHelper {

    public static CollectionReference getUsersCollection(FirebaseFirestore database){
        return database.collection("users");
    }
    public static DocumentReference getUserDocument(FirebaseFirestore database, FirebaseUser user){
        return getUserDocument(database, user.getUid());
    }
    public static DocumentReference getUserDocument(FirebaseFirestore database, String accountId){
        return getUsersCollection(database).document(accountId);
    }
    public static DocumentReference getCurrentUserDocument(FirebaseFirestore database){
        return getUserDocument(database, getCurrentUser());
    }
    public static FirebaseUser getCurrentUser(){
        return FirebaseAuth.getInstance().getCurrentUser();
    }
}
