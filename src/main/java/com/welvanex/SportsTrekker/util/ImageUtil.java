package com.welvanex.SportsTrekker.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.listener.OnOperationCallback;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class contains convenience methods relating to images.
 */
public class ImageUtil {
    /**
     * Tag passed to AppLog for every error logged by this class.
     */
    private static final String TAG = "ImageUtil";

    /** Constant used for setting {@code null} for a placeholder image. */
    public static final int NULL_PLACEHOLDER = -1;        

    /**
     * Listener notified with a loaded image.
     */
    public interface OnLoadImageListener {
        /**
         * Receives the drawable loaded for the given view, plus a flag telling whether its
         * appearance should be animated.
         */
        void onLoadImage(ImageView v, Drawable d, boolean shouldAnimate);
    }  

    /**
     * Opens the image specified.
     * 
     * @param context Activity's context.
     * @param uri Location of the image. This must be a local file.
     * @return Returns the Bitmap of the image if successful, or {@code null} otherwise.
     */
    public static Bitmap openImage(Context context, @NonNull Uri uri) {
        final ContentResolver cr = context.getContentResolver();
        InputStream is;
        try {
            is = cr.openInputStream(uri);
        } catch (FileNotFoundException e) {
            AppLog.e(TAG, "(openImage) Image file not found!", e);
            return null;
        }

        // decodeStream also returns null when the data is not a decodable image, so null covers
        // both a missing file and bad data.
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Opens the image specified with the desired sample size.
     * 
     * @param context Activity's context.
     * @param uri Location of the image. This must be a local file.
     * @param sampleSize The sample size for resizing the image.
     * @return Returns the Bitmap of the image if successful, or {@code null} otherwise.
     */
    public static Bitmap openSampledImage(Context context, @NonNull Uri uri, int sampleSize) {
        Bitmap bitmap = null;

        final ContentResolver cr = context.getContentResolver();
        InputStream is;
        try {
            is = cr.openInputStream(uri);
        } catch (FileNotFoundException e) {
            AppLog.e(TAG, "(openImage) Image file not found!", e);
            return bitmap;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoder keeps one pixel in every sampleSize along each axis. For example, 4 on a
        // 4000x3000 image gives 1000x750, which is 1/16 of the memory. Values below 1 act as 1.
        options.inSampleSize = sampleSize;
        try {
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } finally {
            closeQuietly(is);
        }

        return bitmap;
    }       

    /**
     * Returns the width and height of the image so that it can be resized.
     * 
     * @param context Activity's context.
     * @param uri Location of the image. This must be a local file.
     * @return Returns the options containing the width and height of the image if successful, or
     *         {@code null} otherwise.
     */
    public static BitmapFactory.Options readImageSize(Context context, @NonNull Uri uri) {
        final ContentResolver cr = context.getContentResolver();
        InputStream is;
        try {
            is = cr.openInputStream(uri);
        } catch (FileNotFoundException e) {
            AppLog.e(TAG, "(readImageSize) Image file not found!", e);
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read and no pixels are allocated. decodeStream returns null here, but
        // outWidth and outHeight are filled in.
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeStream(is, null, options);
        } finally {
            closeQuietly(is);
        }

        return options;
    }

    /**
     * Return the size required to store the image on disk. The return value is in bytes and not
     * megabytes.
     * 
     * @param context Activity Context.
     * @param uri URI of the file to get the size of.
     * @return Returns the size required to store the image on disk.
     */
    public static long readImageDiskSize(Context context, @NonNull Uri uri) {
        BitmapFactory.Options options = readImageSize(context, uri);
        if ( options == null ) {
            return -1;
        } else {
            // Assumes 4 bytes per pixel, since ARGB_8888 is the default decode config. Both sides
            // are cast to long before multiplying, so 4000x3000 gives 48,000,000 without int
            // overflow. Returns -1 when the file cannot be opened.
            long byteMultipler = 4;     // default = ARGB_8888
            return (long)options.outHeight * (long)options.outWidth * byteMultipler;
        }
    }

    /**
     * Scales the image to fit within the specified disk size if necessary. The maximum disk size
     * is determined similar to what will be used when saving to a file.
     * 
     * @param context Activity Context.
     * @param uri URI of the file to load.
     * @param maxDiskSize Largest size the loaded file will be.
     * @return Returns the loaded sampled Bitmap from the file if successful, or {@code null}
     *         otherwise.
     */
    public static Bitmap scaleImageToFitToDiskSize(Context context, @NonNull Uri uri,
            long maxDiskSize) {
        // Works in two passes: a power-of-two sample size is chosen from the bounds alone, then
        // the decoded bitmap is scaled exactly if it is still over the limit.
        BitmapFactory.Options options = readImageSize(context, uri);
        if ( options == null ) {
            return null;
        }

        // calculate the sample size
        int inSampleSize = calculateSampleSize(options, maxDiskSize);

        // sample the image
        Bitmap bitmap = ImageUtil.openSampledImage(context, uri, inSampleSize);
        if ( bitmap == null ) {
            return null;
        }

        // check if further optimization is needed
        int byteMultipler;
        // Any config not listed falls through to ARGB_8888 and counts as 4 bytes per pixel.
        switch ( bitmap.getConfig() ) {
        default:
        case ARGB_8888:
            byteMultipler = 4;
            break;
        case RGB_565:
        case ARGB_4444:
            byteMultipler = 2;
            break;
        case ALPHA_8:
            byteMultipler = 1;
            break;
        }
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        long diskSize = (long)bmpWidth * (long)bmpHeight * (long)byteMultipler;
        // Area grows with the square of the side, so both sides are scaled by the square root of
        // the byte ratio. For example, 48,000,000 bytes against a limit of 12,000,000 gives a
        // ratio of 0.25 and a scale of 0.5, so 4000x3000 becomes 2000x1500. Truncating to int
        // keeps the result at or under the limit.
        if ( diskSize > maxDiskSize ) {
            double ratioDiskSize = (double)maxDiskSize / diskSize;
            float ratio = (float)Math.sqrt(ratioDiskSize);
            int newBmpWidth = (int)( bmpWidth * ratio );
            int newBmpHeight = (int)( bmpHeight * ratio );
            bitmap = Bitmap.createScaledBitmap(bitmap, newBmpWidth, newBmpHeight, true);
        }

        // return the sampled bitmap if acceptable
        return bitmap;
    }

    /**
     * Saves the specified image into the system's temporary directory.
     * 
     * @param src Bitmap to save into an image file.
     * @return Returns the file containing the image if successful, or {@code null} otherwise.
     */
    public static File saveImageToTemp(@NonNull Bitmap src) {
        File dest;
        try {
            // Creates a uniquely named file in the directory given by java.io.tmpdir.
            dest = File.createTempFile("image", ".png");
        } catch (IOException e) {
            AppLog.e(TAG, "(saveImageToTemp) The image could not be saved!", e);
            return null;
        }

        boolean result = ImageUtil.saveImageToFile(src, dest);
        if ( !result ) {
            // Removes the file left by a failed write, so callers only ever get null rather than a
            // partial file.
            dest.delete();      // just to be safe
            dest = null;
        }

        return dest;
    }

    /**
     * Saves the specified image Bitmap into a file.
     * 
     * @param src Bitmap to save as an image.
     * @param dest File to write the image to.
     * @return Returns {@code true} if the image was saved successfully, or {@code false} otherwise.
     */
    public static boolean saveImageToFile(@NonNull Bitmap src, @NonNull File dest) {
        // A failure to open, write or close the destination yields false. PNG is lossless, so the
        // quality value 100 has no effect on the output.
        boolean result = true;

        try {
            FileOutputStream fos = new FileOutputStream(dest);

            // save the image
            try {
                result = src.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                fos.close();
            }
        }

        catch (IOException e) {
            AppLog.e(TAG, "(saveImageToFile) The image could not be saved!", e);
            result = false;
        }

        return result;
    }

    /**
     * Picks the largest power of two that keeps both sides at or above the requested size. With a
     * 4000x3000 image and a request of 1000x750, the halves are 2000x1500, the loop stops at 2,
     * and the decoded image is 2000x1500. Returns 1 when the image is already within the bounds.
     */
    public static int calculateSampleSize(@NonNull BitmapFactory.Options options, int reqWidth,
            int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if ( height > reqHeight || width > reqWidth ) {

            // Calculate ratios of height and width to requested height and
            // width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2
            // and keeps
            // both height and width larger than the requested height and
            // width.
            while ( ( halfHeight / inSampleSize ) > reqHeight &&
                    ( halfWidth / inSampleSize ) > reqWidth ) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * The byte size assumes 4 bytes per pixel. The loop compares size / 4 / inSampleSize against
     * reqSize. For 48,000,000 bytes and a reqSize of 3,000,000, it goes 12M, then 6M, then 3M and
     * stops at 4. When the size is already at or below reqSize, it returns 1.
     */
    public static int calculateSampleSize(@NonNull BitmapFactory.Options options, long reqSize) {
        // Raw height and width of image
        long size = ( options.outWidth * options.outHeight * 4 );
        int inSampleSize = 1;

        if ( size > reqSize ) {

            // Calculate ratio of desired size compared to the original size
            long halfSize = ( size / 4 );

            // Calculate the largest inSampleSize value that is a power of 2
            // and keeps
            // the size larger than the requested size.
            while ( ( halfSize / inSampleSize ) > reqSize ) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Crops the Bitmap into a circle while scaling the circle relative to the smaller axis.
     * 
     * @param src The image to crop into a circle.
     * @return Returns a square Bitmap scaled based off the smallest size of the axes.
     */
    public static Bitmap cropCircular(@NonNull Bitmap src) {
        // Uses the shorter side, so the circle spans the full width or height of the source.
        int diameter = Math.min(src.getWidth(), src.getHeight());
        return cropCircular(src, diameter);
    }

    public static Bitmap cropCircular(@NonNull Bitmap src, int diameter) {
        // The output is a square twice the diameter on each side. A 300x200 source gives diameter
        // 200 and a 400x400 result.
        Bitmap output = Bitmap.createBitmap(diameter * 2, diameter * 2,
                src.getConfig());

        // set up scaled render configuration
        float ratio = (float) (diameter * 2) / Math.min(src.getWidth(), src.getHeight());
        float offsetX = ((src.getWidth() * ratio) / 2);
        float offsetY = ((src.getHeight() * ratio) / 2);
        Matrix matrix = new Matrix();
        matrix.setScale(ratio, ratio, 0.0f, 0.0f);
        // Scaling is about the origin first, so this translation is in scaled units and centres
        // the image. For 300x200 it is (200 - 300, 200 - 200) = (-100, 0).
        matrix.postTranslate(diameter - offsetX, diameter - offsetY);

        // setup render paint
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);

        // render the image into the circle
        Canvas canvas = new Canvas(output);
        // The circle is centred in the output with radius equal to diameter, so it touches all
        // four edges.
        canvas.drawCircle(diameter, diameter, diameter, paint);
        return output;
    }
    
    /**
     * Scales the source to match newWidth and centres it vertically. A 200x100 source at 400x300
     * scales to 400x200, placed at y = 150 - 100 = 50. The rows above and below repeat the edge
     * pixels through CLAMP. A source taller than the target is cropped equally at the top and
     * bottom.
     */
    public static Bitmap cropRoundedRectangle(@NonNull Bitmap src, int newWidth, int newHeight,
            int radius) {
        Bitmap output = Bitmap.createBitmap(newWidth, newHeight, src.getConfig());

        // set up fitting of image to rounded edges
        float ratio = (float) newWidth / (float) src.getWidth();
        float offsetX = ((src.getWidth() * ratio) / 2);
        float offsetY = ((src.getHeight() * ratio) / 2);
        Matrix matrix = new Matrix();
        matrix.setScale(ratio, ratio, 0.0f, 0.0f);
        matrix.postTranslate(0, ( newHeight / 2.0f ) - offsetY);

        // setup render paint
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);

        // render the image in the rounded square
        Canvas canvas = new Canvas(output);
        RectF rect = new RectF(0, 0, newWidth, newHeight);
        // The radius applies to both the x and y axes of every corner.
        canvas.drawRoundRect(rect, radius, radius, paint);

        return output;
    }

    /**
     * Opens the avatar image specified.
     * <p>
     * This method will use a default image if the avatar is loaded over the network and the network
     * is not available.
     * 
     * @param v The ImageView in which to place the image.
     * @param locationUri Location of the file to be placed in the ImageView. This can be a local
     *        file or web address. If {@code locationUri} is {@code null}, the placeholder avatar
     *        will be used.
     * @param validator The validator to check if the image should be set in the ImageView. This
     *        parameter can be {@code null} to always set the image.
     */
    public static void setAvatarImage(@NonNull ImageView v, @Nullable Uri locationUri,
            final @Nullable Validator validator) {
        setAvatarImage(v, locationUri, validator, null);
    }

    /**
     * Opens the avatar image specified.
     * <p>
     * This method will use a default image if the avatar is loaded over the network and the network
     * is not available.
     * 
     * @param v The ImageView in which to place the image.
     * @param locationUri Location of the file to be placed in the ImageView. This can be a local
     *        file or web address. If {@code locationUri} is {@code null}, the placeholder avatar
     *        will be used.
     * @param validator The validator to check if the image should be set in the ImageView. This
     *        parameter can be {@code null} to always set the image.
     * @param callback Called when the image load has completed.
     */
    public static void setAvatarImage(@NonNull final ImageView v, @Nullable Uri locationUri,
            final @Nullable Validator validator, final @Nullable OnOperationCallback<Boolean> callback) {
        // Every branch makes the view visible. The callback is only invoked on the network path;
        // null, local and offline URIs complete without calling it.
        if ( locationUri == null ) {
            // setup the default avatar placeholder
            v.setVisibility(View.VISIBLE);
            v.setImageResource(R.drawable.placeholder_avatar);
        }

        else if ( ResourceUtil.isLocalUri(locationUri) ) {
            // clear the image to flush the disk cache so the new image is loaded
            v.setImageURI(null);

            // setup the loaded image in the UI
            v.setVisibility(View.VISIBLE);
            v.setImageURI(locationUri);
        }

        else {
            // When offline, this also broadcasts NetworkUtil.EVENT_DISCONNECTED.
            boolean isConnected = NetworkUtil.validateConnection(v.getContext());

            if ( isConnected ) {
                // load the image in another thread
                final long time = System.currentTimeMillis();
                // The start time is taken before the request, so shouldAnimate is true only when
                // the load took more than 50 ms.
                Ion.with(v.getContext()).load(locationUri.toString()).asBitmap()
                        .setCallback(new FutureCallback<Bitmap>() {
                            @Override
                            public void onCompleted(Exception e, Bitmap result) {
                                // check if the image should be animated
                                boolean shouldAnimate = ( System.currentTimeMillis() - time ) > 50;

                                // setup the loaded image in the UI
                                if ( e == null && result != null ) {
                                    // The validator is checked when the load completes, not when
                                    // it starts, so state changes made during the download are
                                    // respected. When it rejects the image, the view is left
                                    // unchanged, but the callback still receives a null exception.
                                    if ( validator != null && !validator.isValid() ) {
                                        if ( callback != null ) {
                                            callback.onCompleted(null, shouldAnimate);
                                        }
                                        return;
                                    }

                                    // display the loaded image
                                    v.setImageDrawable(null);
                                    v.setVisibility(View.VISIBLE);
                                    v.setImageBitmap(result);

                                    // notify the caller that the image has been loaded
                                    if ( callback != null ) {
                                        callback.onCompleted(null, shouldAnimate);
                                    }
                                }

                                else {
                                    // This branch is reached when e is set or the result is null.
                                    // In the second case the callback receives a null exception,
                                    // just as on success. A rejecting validator leaves the view unchanged.
                                    if ( validator == null || validator.isValid() ) {
                                        v.setVisibility(View.VISIBLE);
                                        v.setImageResource(R.drawable.placeholder_avatar);
                                    }

                                    // notify the caller that the image failed to load
                                    if ( callback != null ) {
                                        callback.onCompleted(e, shouldAnimate);
                                    }
                                }
                            }
                        });
            }

            else {
                // No callback is made for the offline case.
                v.setVisibility(View.VISIBLE);

                v.setImageResource(R.drawable.placeholder_avatar);
            }
        }
    }

    /**
     * Opens the image specified.
     * <p>
     * This method will use a default image if the image is loaded over the network and the network
     * is not available.
     * 
     * @param v The ImageView in which to place the image.
     * @param locationUri Location of the file to be placed in the ImageView. This can be a local
     *        file or web address. 
     * @param placeholderImage Resource id of the placeholder image. This parameter can be
     *        {@link #NULL_PLACEHOLDER} to not set a placeholder image, which is useful when only
     *        wanting to set the image if the image has been loaded.
     * @param validator The validator to check if the image should be set in the ImageView. This
     *        parameter can be {@code null} to always set the image.
     */
    public static void setImage(@NonNull ImageView v, @Nullable Uri locationUri,
            @DrawableRes final int placeholderImage, final @Nullable Validator validator) {
        setImage(v, locationUri, placeholderImage, validator, null);
    }

    /**
     * Opens the image specified.
     * <p>
     * This method will use a default image if the image is loaded over the network and the network
     * is not available.
     * 
     * @param v The ImageView in which to place the image.
     * @param locationUri Location of the file to be placed in the ImageView. This can be a local
     *        file or web address. 
     * @param placeholderImage Resource id of the placeholder image. This parameter can be
     *        {@link #NULL_PLACEHOLDER} to not set a placeholder image, which is useful when only
     *        wanting to set the image if the image has been loaded.
     * @param validator The validator to check if the image should be set in the ImageView. This
     *        parameter can be {@code null} to always set the image.
     * @param callback Called when the image load has completed.
     */
    public static void setImage(@NonNull final ImageView v, @Nullable Uri locationUri,
            @DrawableRes final int placeholderImage, final @Nullable Validator validator,
            final @Nullable OnOperationCallback<Boolean> callback) {
        // Same flow as setAvatarImage, except that visibility is never changed and every
        // placeholder step is skipped for NULL_PLACEHOLDER.
        if ( locationUri == null ) {
            if ( placeholderImage != NULL_PLACEHOLDER ) {
                v.setImageResource(placeholderImage);
            }
        }

        else if ( ResourceUtil.isLocalUri(locationUri) ) {
            // clear the image to flush the disk cache so the new image is loaded
            v.setImageURI(null);

            // setup the loaded image in the UI
            v.setImageURI(locationUri);
        }

        else {
            boolean isConnected = NetworkUtil.validateConnection(v.getContext());

            if ( isConnected ) {
                // load the image in another thread
                final long time = System.currentTimeMillis();
                Ion.with(v.getContext()).load(locationUri.toString()).asBitmap()
                        .setCallback(new FutureCallback<Bitmap>() {
                            @Override
                            public void onCompleted(Exception e, Bitmap result) {
                                // check if the image should be animated
                                boolean shouldAnimate = ( System.currentTimeMillis() - time ) > 50;

                                // setup the loaded image in the UI
                                if ( e == null && result != null ) {
                                    if ( validator != null && !validator.isValid() ) {
                                        if ( callback != null ) {
                                            callback.onCompleted(null, shouldAnimate);
                                        }
                                        return;
                                    }

                                    // display the loaded image
                                    v.setImageDrawable(null);
                                    v.setImageBitmap(result);

                                    // notify the caller that the image has been loaded
                                    if ( callback != null ) {
                                        callback.onCompleted(null, shouldAnimate);
                                    }
                                }

                                else {
                                    // With NULL_PLACEHOLDER, a failed load leaves the view showing
                                    // its previous image, as does a rejecting validator.
                                    if ( placeholderImage != NULL_PLACEHOLDER && ( validator == null || validator.isValid() ) ) {
                                        v.setImageResource(placeholderImage);
                                    }

                                    // notify the caller that the image failed to load
                                    if ( callback != null ) {
                                        callback.onCompleted(e, shouldAnimate);
                                    }
                                }
                            }
                        });
            }

            else {
                if ( placeholderImage != NULL_PLACEHOLDER ) {
                    v.setImageResource(placeholderImage);
                }
            }
        }
    }
    
    /**
     * Create a rounded rectangle Drawable.
     * 
     * @param fillColor Fill color of the rectangle.
     * @param radius Pixel amount
     * @return Returns the rounded rectangle.
     */
    public static Drawable createRoundedRectangle(@ColorInt int fillColor, float radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(radius);
        // The color fills the whole shape, and the radius applies to all four corners.
        shape.setColor(fillColor);
        return shape;
    }

    private static void closeQuietly(@Nullable InputStream is) {
        if ( is == null ) {
            return;
        }
        try {
            is.close();
        } catch (IOException e) {
            AppLog.e(TAG, "(closeQuietly) The stream could not be closed!", e);
        }
    }

    private ImageUtil() {}
}
