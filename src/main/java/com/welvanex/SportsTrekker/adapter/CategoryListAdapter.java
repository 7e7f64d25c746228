/*
 * Shows categories in a RecyclerView as rows with a name, a background color and an image, and
 * reports row clicks to one listener. Each bind writes the category and its id into the row's
 * ViewHolder, clears the old image and then calls setImage, which loads a local URI at once or a
 * remote one through Ion. Rows are recycled while a download runs, so the download callback
 * compares the holder's current id with the id captured at bind time and drops any result for a
 * row that now shows another category.
 */
package com.welvanex.SportsTrekker.adapter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.data.Category;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.NetworkUtil;
import com.welvanex.SportsTrekker.util.ResourceUtil;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.List;

/** Displays a list of categories. Supports click events. */
public class CategoryListAdapter extends ArrayRecyclerAdapter<Category, CategoryListAdapter.ViewHolder> {

    private static final String TAG = "CategoryListAdapter";
    /**
     * Receives row clicks; until setOnClickCategoryListener is called it is null and clicks are
     * ignored.
     */
    private OnClickCategoryListener mOnClickCategoryListener;

    @DrawableRes
    private static final int COLOR_BACKGROUND_SHAPE = R.drawable.rectangle_rounded_corner;


    /**
     * @param objects Categories to display in the list.
     * @see ArrayRecyclerAdapter#ArrayRecyclerAdapter(T[])
     */
    public CategoryListAdapter(@NonNull Category[] objects) {
        super(objects);
    }

    /**
     * @param objects Categories to display in the list.
     * @see ArrayRecyclerAdapter#ArrayRecyclerAdapter(List)
     */
    public CategoryListAdapter(@NonNull List<Category> objects) {
        super(objects);
    }

    /**
     * The specified listener gets notified when a category in the list was clicked.
     *
     * @param listener The category click listener.
     */
    public void setOnClickCategoryListener(OnClickCategoryListener listener) {
        mOnClickCategoryListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.view_category_item, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Runs the base class bind first, so any OnBindItemListener hears of this position before
        // the row is filled.
        super.onBindViewHolder(holder, position);
        Category category = getItem(position);
        holder.name.setText(category.getName());

        holder.background.setBackgroundColor(category.getColor());

        // The image callback checks this id, so it must be set before setImage starts a load.
        holder.id = category.getId();
        holder.category = category;
        // Clearing the image keeps a recycled row from showing the previous category's picture
        // while the new one loads, and leaves the row empty when the URI is null.
        holder.image.setImageDrawable(null);
        setImage(holder, category.getId(), category.getImageUri());
    }

    private void setImage(final ViewHolder viewHolder, final String id,
            @Nullable Uri uri) {
        final ImageView v = viewHolder.image;
        if (uri != null) {
            if (ResourceUtil.isLocalUri(uri)) {
                // ImageView skips setImageURI when given the URI it already holds, so resetting to
                // null first makes it read the image again.
                v.setImageURI(null);
                v.setImageURI(uri);
            } else {
                // Without a connection no request is made and the row is left with no image.
                if (!NetworkUtil.validateConnection(v.getContext())) {
                    v.setImageResource(0);
                    return;
                }

                // noCache means each bind of a remote image downloads it again instead of reusing
                // a copy from Ion's cache.
                Ion.with(v.getContext())
                   .load(uri.toString())
                   .noCache()
                   .asBitmap()
                   .setCallback(new FutureCallback<Bitmap>() {
                       @Override
                       public void onCompleted(Exception e, Bitmap result) {
                           // A failed or empty load leaves the view with no image if the holder
                           // still displays the same category.
                           if (e != null || result == null) {
                               if (viewHolder.id != null && viewHolder.id.equals(id)) {
                                   v.setImageResource(0);
                               }
                               return;
                           }

                           int width = v.getWidth();
                           int height = v.getHeight();
                           // A view that has not been laid out yet reports zero size; the bitmap
                           // is then dropped with a warning instead of being set.
                           if (width == 0 || height == 0) {
                               AppLog.w(TAG, "Cannot setImage with zero width/height!");
                               return;
                           }
                           // Only show the image if the holder still displays the same category.
                           if (viewHolder.id != null && viewHolder.id.equals(id)) {
                               v.setImageDrawable(null);
                               v.setImageBitmap(result);
                               Animation animation = AnimationUtils.loadAnimation(
                                       v.getContext(), R.anim.fade_in_fast);
                               v.startAnimation(animation);
                           }
                       }
                   });
            }
        }
    }

    /**
     * Forwards only when a listener is set; the category passed is whichever one the tapped holder
     * last bound.
     */
    private void onClick(Category category) {
        if (mOnClickCategoryListener != null) {
            mOnClickCategoryListener.onClickCategory(this, category);
        }
    }

    /** A category list item. */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView name;
        private final ImageView image;
        private final View background;
        private Category category;
        /**
         * Id of the bound category, compared by the image callback to tell whether the holder has
         * since been rebound.
         */
        private String id;

        public ViewHolder(View itemView) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.categoryItem_name);
            image = (ImageView) itemView.findViewById(R.id.categoryItem_image);
            background = itemView.findViewById(R.id.categoryItem_backgroundColor);

            // The whole row is the click target; ViewHolder.onClick hands the bound category to
            // the adapter.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            CategoryListAdapter.this.onClick(category);
        }
    }


    /** Listener for category click events. */
    public interface OnClickCategoryListener {
        /**
         * Called when a category is clicked.
         *
         * @param adapter  The adapter that is displaying the category list.
         * @param category The category that was clicked.
         */
        void onClickCategory(CategoryListAdapter adapter, Category category);
    }

}
