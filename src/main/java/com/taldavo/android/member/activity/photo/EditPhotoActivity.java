/*
 * Previews a photo attachment and deletes its document record when asked, handing the photo URI
 * back to the caller. makeIntent packs the URI and the record as extras, and onCreate reads them
 * back and closes at once if either is absent. The inner BitmapWorkerTask decodes the preview off
 * the main thread at a size based on the screen with caps, and posts it only if the image view
 * still exists. Deletion runs through a fragment added by tag with no container. It reports back
 * through onDocumentDeleteSuccess, which sets RESULT_OK with the URI and finishes, or through
 * onDocumentDeleteFailure, which shows a toast.
 */
package com.taldavo.android.member.activity.photo;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.engagement.DocumentRecord;
import com.taldavo.android.member.fragment.DeleteDocumentResponderFragment;
import com.taldavo.android.member.util.ImageUtils;
import com.taldavo.android.member.util.LogUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Shows a preview of a photo attachment and lets the member delete it.
 */
public class EditPhotoActivity extends BaseApplicationFragmentActivity implements DeleteDocumentResponderFragment.DeleteDocumentListener {

    /**
     * Extra keys written by makeIntent and read in onCreate, so the two sides always use the same
     * names.
     */
    private static final String PHOTO_URI = "photoUri";
    private static final String PHOTO_RECORD = "photoRecord";

    private static final String LOG_TAG = EditPhotoActivity.class.getName();

    /**
     * Both fields stay null until onCreate reads the extras; if either is missing the activity
     * finishes before the delete button gets a listener.
     */
    private Uri photoUri;
    private DocumentRecord photoRecord;


    /**
     * Builds the only launch form onCreate accepts: both values must be non-null, or the activity
     * closes right after it starts.
     */
    public static Intent makeIntent(Context context, Uri photoUri, DocumentRecord photoRecord) {
        Intent intent = new Intent(context, EditPhotoActivity.class);

        intent.putExtra(PHOTO_URI, photoUri);
        intent.putExtra(PHOTO_RECORD, photoRecord);

        return intent;
    }


    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Hide the home icon in the action bar
		if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

		setContentView(R.layout.edit_photo);

        Bundle infoBundle = getIntent().getExtras();

        // getExtras returns null when the intent has no extras, which leaves both fields null and
        // leads to the finish below.
        if (infoBundle != null) {
            this.photoUri = infoBundle.getParcelable(PHOTO_URI);
            this.photoRecord = infoBundle.getParcelable(PHOTO_RECORD);
        }

        if (photoUri == null || photoRecord == null) {
            // something's gone wrong, exit
            finish();
            // The return stops the rest of setup from running against missing data once finish has
            // been requested.
            return;
        }

        Button btnDeletePhoto = (Button) findViewById(R.id.btn_right);
        btnDeletePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeletePhotoClicked();
            }
        });

        ImageView photo1 = (ImageView) findViewById(R.id.photo1);

        //SHOW a preview of the image
        LogUtil.d(LOG_TAG, "create preview bitmap");
        int rotation = 0;

        try {
            // The path part of the URI is read as a file path for EXIF; on IOException the
            // rotation stays 0 and the preview still loads.
            String filePath = photoUri.getPath();
            ExifInterface exif = new ExifInterface(filePath);
            rotation = (int) xexifOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
            rotation += 0;
        } catch (IOException e) {
            LogUtil.e(LOG_TAG, "Error checking exif", e);
        }

        DisplayMetrics windowMetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(windowMetrics);

        int img_height = windowMetrics.heightPixels;
        int img_width = windowMetrics.widthPixels;
        // use the screen dimensions, capped at 650 high and 600 wide

        if (img_height > 650) {
            img_height = 650;
        }

        if (img_width > 600) {
            img_width = 600;
        }

        try {
            LogUtil.d(LOG_TAG, "create preview bitmap");
            BitmapWorkerTask bitmapTask = new BitmapWorkerTask(photo1, this.getContentResolver(), img_width, img_height);
            bitmapTask.execute(photoUri);
        } catch (Exception e) {
            e.printStackTrace();
        }

	}

    private void onDeletePhotoClicked() {
        if (photoRecord != null) {
            // The responder fragment has a tag but no view or container, and reports the outcome
            // through the DeleteDocumentListener methods below.
            DeleteDocumentResponderFragment responderFragment = DeleteDocumentResponderFragment.newInstance(photoRecord);
            getSupportFragmentManager().beginTransaction().add(responderFragment, DeleteDocumentResponderFragment.TAG).commit();
        }
    }

    @Override
    public void onDocumentDeleteSuccess(DocumentRecord record) {
        Intent intent = new Intent();
        // The result data carries the deleted photo's URI, so the caller gets both RESULT_OK and
        // which photo was removed.
        intent.setData(photoUri);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onDocumentDeleteFailure(DocumentRecord record) {
        // The activity stays open after a failure, so the delete button can be pressed again.
        Toast.makeText(this, R.string.attachment_delete_failed, Toast.LENGTH_SHORT).show();
    }


    /**
     * Compares the default display's width and height. Equal sides give 3, a display narrower than
     * it is tall gives portrait, and anything else gives landscape. For example, 1080 x 1920
     * returns ORIENTATION_PORTRAIT. The preview decoder receives this value.
     */
    public int getScreenOrientation() {
        Display getOrient = getWindowManager().getDefaultDisplay();
        int orientation;
        if(getOrient.getWidth()==getOrient.getHeight()){
            orientation = 3;
        } else {
            if(getOrient.getWidth() < getOrient.getHeight()){
                orientation = Configuration.ORIENTATION_PORTRAIT;
            } else {
                orientation =  Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }


    // Convert an orientation value from ExifInterface.getAttributeInt to degrees
    public static float xexifOrientationToDegrees(int exifOrientation)
    {
        // Only the three pure rotation tags map to degrees; normal, undefined, flipped and
        // transposed values all give 0.
        if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        }
        else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        }
        else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }


    /**
     * Loads a preview of the picture in the background.
     * This doesn't need to be the full size.
     *
     */
    class BitmapWorkerTask extends AsyncTask<Uri, Integer, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private final ContentResolver contentResolver;
        private int width = 0;
        private int height = 0;

        public BitmapWorkerTask(ImageView imageView,
                                ContentResolver cr,
                                int w, int h) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.contentResolver = cr;
            this.width = w;
            this.height = h;
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(Uri... imageUri) {
            Bitmap bitmap = null;
            try {
                // Decodes at the capped size chosen in onCreate; getScreenOrientation is called
                // here on the worker thread. A FileNotFoundException leaves the result null.
                bitmap = ImageUtils.loadPreviewBitmapFromFile(imageUri[0], contentResolver,
                        this.width, this.height, getScreenOrientation());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap leaves the view's current content in place, and a collected view means
            // nothing is set.
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
