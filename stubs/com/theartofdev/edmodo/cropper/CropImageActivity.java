// Stand-in for Android-Image-Cropper's CropImageActivity: no crop screen, the picked image comes back unchanged.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Finishes at once with RESULT_OK and a result whose CropImage.ActivityResult.getUri() is the source Uri. */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().setData(getIntent().getData()));
        finish();
    }
}
