/*
 * Binds one Category to a list row by showing its name, a colour overlay built from the category
 * colour, and a background image that fades in once loaded. Clicking the row reports the bound
 * category to the listener. bind stores the category before calling setBackground, which reads
 * that stored category. setImage offers a separate loader: it shows local URIs directly, blanks
 * the image when there is no connection, and otherwise downloads without cache and applies the
 * bitmap only while the row still holds the same id.
 */
package com.welvanex.SportsTrekker.fragment.viewholder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.adapter.MultiTypeAdapter;
import com.welvanex.SportsTrekker.data.Category;
import com.welvanex.SportsTrekker.listener.OnCategorySelectedListener;
import com.welvanex.SportsTrekker.listener.OnOperationCallback;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.ImageUtil;
import com.welvanex.SportsTrekker.util.NetworkUtil;
import com.welvanex.SportsTrekker.util.ResourceUtil;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

/**
 * The holder registers itself as the click listener for the whole item view, so any tap on the row
 * ends in onClick.
 */
public class CategoryViewHolder extends MultiTypeAdapter.ViewHolder implements View.OnClickListener {
    private static final String TAG = "FeaturedChannelsFeedViewHolder";

    private TextView mName;
    private ImageView mImage;
    private View mLayout;
    private View mBackgroundColor;
    private View mBackgroundColorFade;
    /**
     * Id of the most recent bound category; the download callback in setImage compares it with the
     * id the request started with, so a result meant for an earlier binding of this recycled row
     * is dropped.
     */
    private String mId;
    /**
     * Read by onClick and setBackground; it keeps its previous value when bind receives a null
     * value.
     */
    private Category mCategory;
    private Context mContext;
    private OnCategorySelectedListener mListener;

    public CategoryViewHolder(View itemView, Context context, OnCategorySelectedListener listener) {
        super(itemView);

        mContext = context;
        mListener = listener;

        mName = (TextView) itemView.findViewById(R.id.categoryItem_name);
        mImage = (ImageView) itemView.findViewById(R.id.categoryItem_image);
        mLayout = itemView.findViewById(R.id.categoryItem_layout);
        mBackgroundColor = itemView.findViewById(R.id.categoryItem_backgroundColor);
        mBackgroundColorFade = itemView.findViewById(R.id.categoryItem_backgroundColorFade);

        itemView.setOnClickListener(this);
    }

    @Override
    public void bind(MultiTypeAdapter.Item data, int position) {
        // A null value leaves the whole previous binding in place: name, image, mId and mCategory.
        Category category = (Category) data.getValue();

        if(category != null) {
            mId = category.getId();
            mCategory = category;
            mName.setText(category.getName());
            // Clears the old picture before the new load starts, so a recycled row does not
            // briefly show the previous category's image.
            mImage.setImageDrawable(null);
            setBackground();
        }
    }

    @Override
    public void onClick(View v) {
        // Fire the callback only if a listener is set.
        if(mListener != null) {
            // mCategory is still null if the row is tapped before any non-null bind.
            mListener.onCategorySelected(mCategory);
        }
    }



    /**
     * Alpha comes from an integer resource and RGB from the category colour; for example, colour
     * 0xFF3366CC with an alpha of 128 becomes 0x803366CC. The placeholder alpha is used when there
     * is no image, and the header alpha when there is one.
     */
    private void setBackground() {
        Uri image = mCategory.getImageUri();
        int color = mCategory.getColor();

        // When there is no image, use the category color instead.
        if (image == null) {
            mBackgroundColorFade.setBackgroundColor(ContextCompat.getColor(mContext, R.color.category_placeholder_fade_color));

            // Set the category color, with the placeholder alpha, as the placeholder for the background image.
            mBackgroundColor.setBackgroundColor(Color.argb(
                    mContext.getResources().getInteger(R.integer.category_header_placeholder_alpha),
                    Color.red(color),
                    Color.green(color),
                    Color.blue(color)
            ));
        } else {
            // With an image, the root layout also takes the full opaque category colour and the
            // fade layer turns transparent.
            mLayout.setBackgroundColor(mCategory.getColor());
            mBackgroundColorFade.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));

            // Set the category color, with the header alpha, behind the background image.
            mBackgroundColor.setBackgroundColor(Color.argb(
                mContext.getResources().getInteger(R.integer.category_header_alpha),
                Color.red(color),
                Color.green(color),
                Color.blue(color)
            ));
        }

        // This runs for both branches, so a null URI is passed too; how that and the placeholder
        // are handled is left to ImageUtil. No validator is passed here, unlike the channel and
        // clip holders.
        ImageUtil.setImage(mImage, image, R.drawable.placeholder_category, null, new OnOperationCallback<Boolean>() {
            @Override
            public void onCompleted(@Nullable Exception error, Boolean shouldAnimate) {
                if(shouldAnimate) {
                    Animation ani = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_fast);
                    mImage.startAnimation(ani);
                }
            }
        });
    }

    private void setImage(final String id, @Nullable Uri uri) {
        // Load the background image if it is defined.
        if (uri != null) {
            if (ResourceUtil.isLocalUri(uri)) {
                // ImageView skips reloading when the new URI equals the current one, so clearing
                // it first forces the same local URI to be read again.
                mImage.setImageURI(null);
                mImage.setImageURI(uri);

            } else if (!NetworkUtil.validateConnection(mContext)) {
                // Resource 0 clears the image when offline instead of leaving the previous row's
                // picture.
                mImage.setImageResource(0);

            } else {
                Ion.with(mContext)
                        .load(uri.toString())
                        .noCache()
                        .asBitmap()
                        .setCallback(new FutureCallback<Bitmap>() {
                            @Override
                            public void onCompleted(Exception e, Bitmap result) {
                                if (e != null || result == null) {
                                    mImage.setImageResource(0);

                                } else {
                                    int width = mImage.getWidth();
                                    int height = mImage.getHeight();

                                    // A zero size means the view has not been laid out yet; the
                                    // bitmap is then dropped with a warning instead of being
                                    // shown.
                                    if (width == 0 || height == 0) {
                                        AppLog.w(TAG, "Cannot setImage with zero width/height!");

                                    } else if (id != null && id.equals(mId)) {
                                        mImage.setImageDrawable(null);
                                        mImage.setImageBitmap(result);
                                        mImage.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_in));
                                    }
                                }
                            }
                        });
            }
        }
    }
}
