// Stand-in for the image cropper's CropImageActivity (com.theartofdev.edmodo.cropper): shows the picked image and, on OK, saves its largest centred part of the asked aspect ratio to the output Uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The crop screen, built in code: the image above, Cancel and OK below. OK crops on a worker
 * thread and returns the output Uri in CropImage's result (null if the crop failed).
 */
public class CropImageActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "CropImageActivity";
    private static final int PREVIEW_SIZE = 1024;

    private Uri mSource;
    private Button mOkButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mSource = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        CharSequence title = intent.getCharSequenceExtra(CropImage.EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }

        // The user cannot move the crop frame, rotate or flip here. The library's screen lets the
        // user drag the crop window and offers rotate and flip.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(decodePreview());
        root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(this);
        Button cancelButton = new Button(this);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(this);
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        mOkButton = new Button(this);
        mOkButton.setText(android.R.string.ok);
        mOkButton.setOnClickListener(this);
        buttons.addView(mOkButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    @Override
    public void onClick(View v) {
        if (v != mOkButton) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        mOkButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Uri result = crop();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent data = new Intent();
                        data.putExtra(CropImage.EXTRA_RESULT_URI, result);
                        // On failure this stub returns RESULT_FIRST_USER with a null Uri. The
                        // library returns its own error result code and puts the exception in the
                        // result.
                        setResult(result != null ? RESULT_OK : RESULT_FIRST_USER, data);
                        finish();
                    }
                });
            }
        }, TAG).start();
    }

    /**
     * The whole image, scaled down to about PREVIEW_SIZE, or null if it cannot be read.
     */
    private Bitmap decodePreview() {
        Rect size = readSize();
        if (size == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(size.width(), size.height()) / (options.inSampleSize * 2) >= PREVIEW_SIZE) {
            options.inSampleSize *= 2;
        }
        try (InputStream in = getContentResolver().openInputStream(mSource)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "(decodePreview) Failed to read " + mSource, e);
            return null;
        }
    }

    /**
     * Crops and writes the image; returns where it was written, or null on failure.
     */
    private Uri crop() {
        Intent intent = getIntent();
        Rect size = readSize();
        if (size == null) {
            return null;
        }

        // The largest centred part of the asked aspect ratio.
        int width = size.width();
        int height = size.height();
        int aspectX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        int aspectY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        if (intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false) && aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                width = (int) ((long) height * aspectX / aspectY);
            } else {
                height = (int) ((long) width * aspectY / aspectX);
            }
        }
        int left = (size.width() - width) / 2;
        int top = (size.height() - height) / 2;
        Rect region = new Rect(left, top, left + width, top + height);

        Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(
                intent.hasExtra(CropImage.EXTRA_FORMAT) ? intent.getStringExtra(CropImage.EXTRA_FORMAT) : "JPEG");
        int quality = intent.getIntExtra(CropImage.EXTRA_QUALITY, 90);
        Uri output = intent.getParcelableExtra(CropImage.EXTRA_OUTPUT);

        try {
            Bitmap cropped;
            try (InputStream in = getContentResolver().openInputStream(mSource)) {
                // The region is cut from the stored pixels, and any EXIF orientation is ignored.
                // The library rotates the image by its EXIF orientation before cropping.
                cropped = BitmapRegionDecoder.newInstance(in, false).decodeRegion(region, null);
            }
            if (cropped == null) {
                return null;
            }

            // Too small a crop is scaled up to the minimum size, keeping its aspect ratio.
            float scale = Math.max(
                    (float) intent.getIntExtra(CropImage.EXTRA_MIN_WIDTH, 0) / cropped.getWidth(),
                    (float) intent.getIntExtra(CropImage.EXTRA_MIN_HEIGHT, 0) / cropped.getHeight());
            // This stub scales a crop that is too small up to the minimum size. In the library,
            // setMinCropResultSize instead limits how small the user can make the crop window.
            if (scale > 1) {
                cropped = Bitmap.createScaledBitmap(cropped, Math.round(cropped.getWidth() * scale),
                        Math.round(cropped.getHeight() * scale), true);
            }

            if (output == null) {
                output = Uri.fromFile(File.createTempFile("cropped", "." + format.name().toLowerCase(), getCacheDir()));
            }
            // A file Uri is written as a file, other Uris through their provider.
            try (OutputStream out = "file".equals(output.getScheme())
                    ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output)) {
                if (out == null || !cropped.compress(format, quality, out)) {
                    return null;
                }
            }
            return output;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "(crop) Failed to crop " + mSource, e);
            return null;
        }
    }

    /**
     * The size of the source image as a Rect at 0,0, or null if it cannot be read.
     */
    private Rect readSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(mSource)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "(readSize) Failed to read " + mSource, e);
            return null;
        }
        return (options.outWidth > 0 && options.outHeight > 0)
                ? new Rect(0, 0, options.outWidth, options.outHeight) : null;
    }
}
