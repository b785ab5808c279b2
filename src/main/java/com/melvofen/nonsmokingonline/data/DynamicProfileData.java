/*
 * Holds a display name, a thumbnail image as a Firestore Blob and a status text, mapped to and
 * from Firestore through the no-arg constructor and the getter/setter pairs.
 */
package com.melvofen.nonsmokingonline.data;

import com.google.firebase.firestore.Blob;
import com.google.firebase.firestore.IgnoreExtraProperties;

/**
 * Firestore skips document fields with no matching property here instead of warning about them.
 */
@IgnoreExtraProperties
public class DynamicProfileData {

    private String displayName;

    private Blob imageThumbnailBlob;

    private String status;

    public DynamicProfileData() {
    }

    /**
     * Copies references only, so the copy shares the same Blob and String objects as the source.
     */
    public DynamicProfileData(DynamicProfileData profileData) {
        displayName = profileData.displayName;
        imageThumbnailBlob = profileData.imageThumbnailBlob;
        status = profileData.status;
    }

    public DynamicProfileData(String displayName, Blob imageThumbnailBlob, String status) {
        this.displayName = displayName;
        this.imageThumbnailBlob = imageThumbnailBlob;
        this.status = status;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Blob getImageThumbnailBlob() {
        return imageThumbnailBlob;
    }

    public void setImageThumbnailBlob(Blob imageBlob) {
        this.imageThumbnailBlob = imageBlob;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
