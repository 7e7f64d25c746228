// Stand-in for the image cropper's CropImage (com.theartofdev.edmodo.cropper): builds the intent of CropImageActivity and reads its result.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Entry to the crop screen.
 */
public class CropImage {
    static final String EXTRA_SOURCE = "crop_image_source";
    static final String EXTRA_OUTPUT = "crop_image_output";
    static final String EXTRA_TITLE = "crop_image_title";
    static final String EXTRA_ASPECT_X = "crop_image_aspect_x";
    static final String EXTRA_ASPECT_Y = "crop_image_aspect_y";
    static final String EXTRA_FIX_ASPECT_RATIO = "crop_image_fix_aspect_ratio";
    static final String EXTRA_GUIDELINES = "crop_image_guidelines";
    static final String EXTRA_MIN_WIDTH = "crop_image_min_width";
    static final String EXTRA_MIN_HEIGHT = "crop_image_min_height";
    static final String EXTRA_FORMAT = "crop_image_format";
    static final String EXTRA_QUALITY = "crop_image_quality";
    static final String EXTRA_RESULT_URI = "crop_image_result_uri";

    private CropImage() {
    }

    /**
     * Starts building the crop of the image at uri.
     */
    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * The result that CropImageActivity returned in data, or null if there is none.
     */
    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI));
    }

    public static class ActivityBuilder {
        private final Intent mExtras = new Intent();

        private ActivityBuilder(Uri source) {
            mExtras.putExtra(EXTRA_SOURCE, source);
        }

        public ActivityBuilder setActivityTitle(CharSequence title) {
            mExtras.putExtra(EXTRA_TITLE, title);
            return this;
        }

        /**
         * In this stub the ratio takes effect only if setFixAspectRatio(true) is also called. The
         * library's setAspectRatio turns fixing on by itself.
         */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            mExtras.putExtra(EXTRA_ASPECT_X, aspectRatioX);
            mExtras.putExtra(EXTRA_ASPECT_Y, aspectRatioY);
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            mExtras.putExtra(EXTRA_FIX_ASPECT_RATIO, fixAspectRatio);
            return this;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            mExtras.putExtra(EXTRA_GUIDELINES, guidelines.name());
            return this;
        }

        public ActivityBuilder setMinCropResultSize(int minCropResultWidth, int minCropResultHeight) {
            mExtras.putExtra(EXTRA_MIN_WIDTH, minCropResultWidth);
            mExtras.putExtra(EXTRA_MIN_HEIGHT, minCropResultHeight);
            return this;
        }

        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
            mExtras.putExtra(EXTRA_FORMAT, format.name());
            return this;
        }

        public ActivityBuilder setOutputCompressQuality(int quality) {
            mExtras.putExtra(EXTRA_QUALITY, quality);
            return this;
        }

        public ActivityBuilder setOutputUri(Uri outputUri) {
            mExtras.putExtra(EXTRA_OUTPUT, outputUri);
            return this;
        }

        /**
         * This stub's builder only gives the intent. The library's builder also has start methods
         * that launch the crop screen for a result with its own request code.
         */
        public Intent getIntent(Context context) {
            return new Intent(mExtras).setClass(context, CropImageActivity.class);
        }
    }

    /**
     * Holds only the output Uri. The library's result also reports the error, the original Uri and
     * the crop rectangle.
     */
    public static class ActivityResult {
        private final Uri mUri;

        ActivityResult(Uri uri) {
            mUri = uri;
        }

        /**
         * The cropped image, or null if the crop failed.
         */
        public Uri getUri() {
            return mUri;
        }
    }
}
