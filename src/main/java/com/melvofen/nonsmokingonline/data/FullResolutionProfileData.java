/*
 * Wraps one image held as a Firestore Blob, exposed through a getter and setter pair.
 */
package com.melvofen.nonsmokingonline.data;

import com.google.firebase.firestore.Blob;

public class FullResolutionProfileData {

    private Blob imageFullBlob;

    public Blob getImageFullBlob() {
        return imageFullBlob;
    }

    public void setImageFullBlob(Blob imageFullBlob) {
        this.imageFullBlob = imageFullBlob;
    }
}
