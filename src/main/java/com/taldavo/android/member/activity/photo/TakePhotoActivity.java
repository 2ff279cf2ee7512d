/*
 * Has no screen of its own. On first creation it makes a timestamped file under the cache's photos
 * folder, gives the camera app a FileProvider content Uri with write permission and waits for the
 * result. The plain file Uri is kept, saved across recreation and returned as result data when the
 * camera reports success. Any other result finishes without setting a result, so the caller
 * receives RESULT_CANCELED.
 */
package com.taldavo.android.member.activity.photo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;

import java.io.File;

/**
 * Has the camera app take a photo into the app's cache (through the file provider) and returns the
 * photo's file Uri as the result data: the upload and the preview read the file by its path.
 */
public class TakePhotoActivity extends BaseApplicationFragmentActivity {

    private static final int TAKE_PHOTO_REQUEST_CODE = 1;
    private static final String PHOTO_URI = "photoUri";

    private Uri photoUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the camera request is already out, so only the Uri is restored.
        // Starting another capture here would create a second file.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable(PHOTO_URI);
        } else {
            File photoDir = new File(getCacheDir(), "photos");
            photoDir.mkdirs();
            // The millisecond timestamp gives each capture its own file name.
            File photoFile = new File(photoDir, "photo_" + System.currentTimeMillis() + ".jpg");
            photoUri = Uri.fromFile(photoFile);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile));
            // Write permission on the content Uri lets the camera app save into the app's private
            // cache.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, TAKE_PHOTO_REQUEST_CODE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the Uri lets a recreated activity return the same file the camera was told to
        // write.
        outState.putParcelable(PHOTO_URI, photoUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_PHOTO_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, new Intent().setData(photoUri));
            }
            finish();
        }
    }
}
