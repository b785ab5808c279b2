// Stand-in for Play Core 1.x tasks: OnFailureListener.
package com.google.android.play.core.tasks;

public interface OnFailureListener {

    void onFailure(Exception e);
}
