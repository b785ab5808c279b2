/*
 * Holds one custom achievement as stored in Firestore: id, amount, description and an optional
 * image blob. The empty constructor lets Firestore build instances.
 */
package com.melvofen.nonsmokingonline.data;

import com.google.firebase.firestore.Blob;

public class CustomAchievementData {
    public String id;
    public float amount;
    public String description;

    public Blob image;

    @SuppressWarnings("unused") //Used by Firebase / Firestore
    public CustomAchievementData() {
    }

    /**
     * The image bytes are copied into a new Blob, so the copy never shares the original's Blob
     * object. A null image stays null.
     */
    public CustomAchievementData(CustomAchievementData original) {
        this.id = original.id;
        this.amount = original.amount;
        this.description = original.description;
        if (original.image != null)
            this.image = Blob.fromBytes(original.image.toBytes());
    }
}
