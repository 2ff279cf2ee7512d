package com.taldavo.android.member.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Base64;
import android.widget.ImageView;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.FileNotFoundException;
import java.io.InputStream;

import okhttp3.OkHttpClient;

public class ImageUtils {

	private static Picasso picasso;
	private final static String LOG_TAG = ImageUtils.class.getName();


	/**
	 * Method that utilizes supplied image encoding to generate a Bitmap
	 * @param eImage encoded image
	 * @return decoded Bitmap
	 */
	public static Bitmap generateDecodedImage(byte[] eImage) {
		// The input is Base64 text as bytes. Malformed Base64 throws IllegalArgumentException, and
		// decoded bytes that are not an image give null.
		byte[] decodedString = Base64.decode(eImage, Base64.DEFAULT);
		Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
		return decodedByte;
	}


	/**
	 * Loads a bitmap from a file. The bitmap will be sampled to target the requested dimensions. If the image is wider
	 * than tall while currentOrientation is portrait, reqHeight and reqWidth are swapped and the bitmap is rotated by 90 degrees
	 * @param uri file uri
	 * @param contentResolver content resolver to open imagestream
	 * @param reqWidth desired width
	 * @param reqHeight desired height
	 * @param currentOrientation current screen orientation
	 * @return the sampled bitmap
	 * @throws FileNotFoundException
	 */
	public static Bitmap loadPreviewBitmapFromFile(final Uri uri, final ContentResolver contentResolver, int reqWidth, int reqHeight, int currentOrientation) throws FileNotFoundException {
		BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions into options and allocates no pixels. The
        // stream is opened again for the real decode because this one is consumed.
        options.inJustDecodeBounds = true;
        InputStream boundsStream = contentResolver.openInputStream(uri);
        try {
            BitmapFactory.decodeStream(boundsStream, null, options);
        } finally {
            Utils.closeQuietly(boundsStream);
        }
        // Only a wider-than-tall image on a portrait screen counts as landscape and gets rotated.
        boolean isLandscape = (options.outHeight < options.outWidth && currentOrientation == Configuration.ORIENTATION_PORTRAIT);

        if (isLandscape) {
            // swap target dimensions so that the sample is --more or less-- accurate
            int tmp = reqHeight;
            reqHeight = reqWidth;
            reqWidth = tmp;
        }

        //Find closest power of two
        int sampleSize = 1;
        // This doubles while a further halving still meets both targets. Example: 4000x3000 with
        // 1000x750 goes 1, 2, 4 and stops (4000/4/2 = 500 < 1000), so the decode is 1000x750. Both
        // targets must be positive: at 0 the loop runs until sampleSize overflows to 0 and the
        // division throws. If the bounds could not be read, the sizes are -1, the sample stays 1
        // and the decode below yields null.
        while(options.outWidth / sampleSize / 2 >= reqWidth && options.outHeight / sampleSize / 2 >= reqHeight){
            sampleSize *= 2;
        }

        // Set options and decode
        options.inSampleSize = sampleSize;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inJustDecodeBounds = false;
        Bitmap b;
        InputStream decodeStream = contentResolver.openInputStream(uri);
        try {
            b = BitmapFactory.decodeStream(decodeStream, null, options);
        } finally {
            Utils.closeQuietly(decodeStream);
        }
        
        if (isLandscape) {
            // rotate bitmap 90 degrees
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            // Rotation runs after sampling, so the result is taller than wide. The filter flag
            // smooths the resampled pixels.
            b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
        }

        return b;
	}


	/**
	 * Loads an image returned from the supplied endpoint into the supplied image view
	 * @param endpoint image location (either file:// or https://)
	 * @param imageView image view to load the image into
	 * @param placeholderImage resource id of image to display while waiting for the image to download and after load failure
	 *
	 */
	public static void loadImageIntoImageView(String endpoint, ImageView imageView, int placeholderImage) {
		LogUtil.d(LOG_TAG, "Loading image from " + endpoint + " into imageview");
		Context context = imageView.getContext();
		Picasso picasso = getPicasso(context);
		RequestCreator image = picasso.load(endpoint);
		// One image serves as both the loading placeholder and the error image; 0 or below sets
		// neither.
		if (placeholderImage > 0) {
			image.placeholder(placeholderImage);
			image.error(placeholderImage);
		}

		image.into(imageView);
	}


	/**
	 * Same as the method above, and the callback is told of success or error.
	 */
	public static void loadImageIntoImageView(String endpoint, ImageView imageView, int placeholderImage, Callback callback) {
		LogUtil.d(LOG_TAG, "Loading image from " + endpoint + " into imageview");
		Context context = imageView.getContext();
		Picasso picasso = getPicasso(context);
		RequestCreator image = picasso.load(endpoint);
		if (placeholderImage > 0) {
			image.placeholder(placeholderImage);
			image.error(placeholderImage);
		}
		image.into(imageView, callback);
	}


	/**
	 * Lazily builds the shared Picasso instance, backed by the app's OkHttp client
	 * @param context any context; its application context is used
	 * @return the shared Picasso instance
	 */
	private static Picasso getPicasso(Context context) {
		// Built once: the first caller's context and client are kept for the life of the process.
		// Using the application context keeps no Activity in this static.
		if (picasso == null) {
			Picasso.Builder builder = new Picasso.Builder(context.getApplicationContext());
			// false keeps OkHttp's default timeouts. Internal builds also get this client's TLS
			// settings.
			OkHttpClient httpClient = HttpUtils.getHttpClient(context, false);
			builder.downloader(new OkHttp3Downloader(httpClient));
			builder.listener(new Picasso.Listener() {
				@Override
				public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
					LogUtil.e(LOG_TAG, "image load failed.  uri = " + uri + ". exception = " + exception.getMessage());
				}
			});
			picasso = builder.build();
		}

		return picasso;
	}
}
