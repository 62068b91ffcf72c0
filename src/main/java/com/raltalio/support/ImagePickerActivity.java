package com.raltalio.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Lets the user pick one image with the system photo picker and finishes with its content Uri as
 * the result's data, or RESULT_CANCELED when nothing was picked.
 */
public class ImagePickerActivity extends Activity {
    /**
     * onActivityResult acts only on this request code and ignores any other.
     */
    private static final int PICK = 601;

    /**
     * A recreated activity is not restarted, so it never launches a second picker.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // A recreated activity is already waiting for the picker it started before.
        if(state != null) return;
        // From API 33 the system photo picker is used. Before that, any app that offers openable
        // content of an image type.
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new Intent(MediaStore.ACTION_PICK_IMAGES)
            : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, PICK);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if(request != PICK) return;
        // A pick counts only when a Uri came back; RESULT_OK without data is reported as
        // RESULT_CANCELED.
        if(result == RESULT_OK && data != null && data.getData() != null)
            setResult(RESULT_OK, new Intent().setData(data.getData()));
        else setResult(RESULT_CANCELED);
        finish();
    }
}
