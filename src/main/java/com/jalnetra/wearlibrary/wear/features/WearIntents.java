package com.jalnetra.wearlibrary.wear.features;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.jalnetra.util.ImageLoader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens viewers and pickers for the watch screens.
 */
public class WearIntents {

    private static final String TAG = "WearIntents";

    /**
     * Opens the phone's videos, where a received video can be watched.
     */
    public static void openVideos(Context context) {
        start(context, new Intent(Intent.ACTION_VIEW, MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
    }

    /**
     * Shows the image at the uri in an image viewer.
     */
    public static void openPhoto(Context context, Uri uri) {
        start(context, new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /**
     * Lets the user pick a file of the mime type. The activity gets RESULT_OK under requestCode
     * with the file's uri in "EXTRA_PHONE_FILE_URI" and, for an image, a thumbnail as JPEG bytes
     * in "EXTRA_FILE_THUMBNAIL".
     */
    public static void showPickActivityChooser(Activity activity, int requestCode, String mimeType) {
        activity.startActivityForResult(new Intent(activity, PickActivity.class).setType(mimeType), requestCode);
    }

    private static void start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "No app can open " + intent);
        }
    }

    /**
     * Shows the system's chooser for the intent's mime type and hands the pick back as
     * showPickActivityChooser describes.
     */
    public static class PickActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType(getIntent().getType()).addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(pick, null), 0);
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                final Uri uri = data.getData();
                Intent result = new Intent().putExtra("EXTRA_PHONE_FILE_URI", uri);
                try {
                    result.putExtra("EXTRA_FILE_THUMBNAIL", ImageLoader.loadImage(new ImageLoader.InputStreamOpener() {
                        @Override
                        public InputStream openInputStream() throws IOException {
                            return getContentResolver().openInputStream(uri);
                        }
                    }, 200, 200, false));
                } catch (IOException e) {
                    Log.d(TAG, "No thumbnail for " + uri, e);
                }
                setResult(RESULT_OK, result);
            }
            finish();
        }
    }
}
