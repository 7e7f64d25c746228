package com.welvanex.SportsTrekker.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.ImageUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Displays a static image loaded from a {@link Uri}.
 */
public class ImageActivity extends AppCompatActivity {

    private static final String TAG = "ImageActivity";

    private static final String EXTRA_IMAGE_URI = "extra_image_url";
    private static final String EXTRA_IMAGE_TYPE = "extra_image_type";

    /**
     * The default image type.
     */
    public static final int IMAGE_TYPE_DEFAULT = 0;

    /**
     * The image type for icons.
     */
    public static final int IMAGE_TYPE_ICON = 1;

    private ImageView mImageView;

    private Uri mImageUri;
    private int mImageType;

    /**
     * Returns an {@link Intent} to start this activity.
     * @param context The base {@link Context context}.
     * @param image The {@link Uri} of the {@link android.graphics.Bitmap} to load.
     * @return An {@code Intent} to start this activity.
     */
    public static Intent newIntent(Context context, @NonNull Uri image) {
        Intent intent = new Intent(context, ImageActivity.class);
        intent.putExtra(EXTRA_IMAGE_URI, image);
        return intent;
    }

    /**
     * Returns an {@link Intent} to start this activity.
     * @param context The base {@link Context context}.
     * @param image The {@link Uri} of the {@link android.graphics.Bitmap} to load.
     * @param type The {@link ImageType} of the image.
     * @return An {@code Intent} to start this activity.
     */
    public static Intent newIntent(Context context, @NonNull Uri image, @ImageType int type) {
        // The type is stored as a plain int extra. The ImageType annotation is checked only at
        // compile time, so any int can arrive here.
        Intent intent = new Intent(context, ImageActivity.class);
        intent.putExtra(EXTRA_IMAGE_URI, image);
        intent.putExtra(EXTRA_IMAGE_TYPE, type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        Toolbar toolbar = (Toolbar) findViewById(R.id.image_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("");

        mImageView = (ImageView) findViewById(R.id.image_imageView);

        Intent intent = getIntent() != null ? getIntent() : new Intent();
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        mImageUri = extras.getParcelable(EXTRA_IMAGE_URI);
        // Intents built by the one-argument newIntent carry no type, so the default type is used.
        mImageType = extras.getInt(EXTRA_IMAGE_TYPE, IMAGE_TYPE_DEFAULT);

        loadImage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * A null URI is logged and leaves the view empty; no placeholder is shown.
     */
    private void loadImage() {
        if (mImageUri == null) {
            AppLog.e(TAG, "(loadImage) image URI is null!");

        } else {
            // An unknown type value falls through to the default branch.
            switch (mImageType) {
                case IMAGE_TYPE_ICON:
                    ImageUtil.setImage(mImageView, mImageUri, R.drawable.placeholder_banner, null);
                    break;
                case IMAGE_TYPE_DEFAULT:
                default:
                    ImageUtil.setImage(mImageView, mImageUri, R.drawable.placeholder_banner, null);
                    break;
            }

        }
    }

    /**
     * Source retention means this annotation exists only for lint checks and is not present at
     * runtime.
     */
    @IntDef({ IMAGE_TYPE_DEFAULT, IMAGE_TYPE_ICON })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ImageType {}
}
