/*
 * Checks file choosers opened by the page. On the trusted page an image-only accept list starts
 * ImagePickerActivity, which opens the system photo picker and returns the picked Uri or cancels.
 * Other accept lists get an openable ACTION_GET_CONTENT, untrusted pages get no explicit
 * component, and a toast shows when no app can pick.
 */
package com.raltalio.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class PhotoUploadTest extends AppCase {
    /**
     * Open-mode params with the given accept types; createIntent gives a generic any-type
     * GET_CONTENT intent.
     */
    static WebChromeClient.FileChooserParams accepting(String... types) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
            }
        };
    }

    /**
     * Opens the chooser with a callback that ignores results and returns the intent the activity
     * started for a result.
     */
    ShadowActivity.IntentForResult choose(String... types) {
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> {}, accepting(types));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test public void imageChooserOnTrustedPageReturnsThePickedImage() {
        start();
        Intent picker = choose("image/png", "image/jpeg").intent;
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        // Starts the picker with the chooser's intent, as the system would.
        Activity pick = Robolectric.buildActivity(ImagePickerActivity.class, picker).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(pick).getNextStartedActivityForResult();
        // ImagePickerActivity picks ACTION_PICK_IMAGES only on Tiramisu or later, so this expects
        // that SDK.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, asked.intent.getAction());
        Uri image = Uri.parse("content://media/picker/0/images/7");
        shadowOf(pick).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals(image, shadowOf(pick).getResultIntent().getData());
    }

    @Test public void pickerCancelsWhenNothingIsPicked() {
        Activity pick = Robolectric.buildActivity(ImagePickerActivity.class).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(pick).getNextStartedActivityForResult();
        // A cancelled result with no data finishes with RESULT_CANCELED.
        shadowOf(pick).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pick).getResultCode());
    }

    @Test public void otherChoosersGoToTheSystemOrToastWhenNoneCan() {
        start();
        // An empty accept list also gets an openable GET_CONTENT.
        Intent any = choose().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, any.getAction());
        assertTrue(any.hasCategory(Intent.CATEGORY_OPENABLE));
        // A mix of image and non-image types is not image-only, so it gets the openable system
        // chooser.
        assertTrue(choose("image/png", "application/pdf").intent.hasCategory(Intent.CATEGORY_OPENABLE));
        open("https://other.example/app/");
        // On another origin the intent names no component, so ImagePickerActivity is not used.
        assertNull(choose("image/png").intent.getComponent());
        // With checkActivities on, no app resolves the chooser, so the toast shows.
        shadowOf(activity.getApplication()).checkActivities(true);
        choose("*/*");
        assertEquals("사진을 선택할 앱이 없습니다.", ShadowToast.getTextOfLatestToast());
    }
}
