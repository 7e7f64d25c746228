/*
 * Builds a tappable, all-caps category label for a FlexboxLayout, with equal margins and padding
 * and a rounded background in one of two looks: a neutral fill with black text, or the category's
 * own colour with white text. The full constructor picks the starting look, and the same two
 * background methods can be called later to switch it. A click hands both this view and its
 * category to the registered listener, which is the only way a selection is reported.
 */
package com.welvanex.SportsTrekker.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.data.Category;
import com.welvanex.SportsTrekker.util.LayoutUtil;

public class CategoryTextView extends TextView implements View.OnClickListener {

  /**
   * Supplies the label text and the coloured fill; it stays null with the one-argument
   * constructor, so setCategoryBackground needs the full constructor.
   */
  private Category mCategory;
  private OnCategorySelectedListener mListener;

  public CategoryTextView(Context context) {
    super(context);
    // The click handler is registered here too, but with no listener set onClick does nothing.
    setOnClickListener(this);
  }

  /**
   * Constructor
   *
   * @param context             The context
   * @param listener            Notified when this category is clicked
   * @param category            The category
   * @param useDefaultBackground Is using nonselected by default
   */
  public CategoryTextView(Context context,
                          OnCategorySelectedListener listener,
                          Category category,
                          boolean useDefaultBackground) {
    super(context);
    mListener = listener;
    mCategory = category;
    setText(mCategory.getName());
    setClickable(true);
    setOnClickListener(this);
    int margin = getResources().getInteger(R.integer.selectable_category_padding);
    // The same converted value serves as the outer margin and the inner padding on every side.
    margin = LayoutUtil.dpToPixel(context, margin);
    FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(margin, margin, margin, margin);
    setLayoutParams(layoutParams);
    setPadding(margin, margin, margin, margin);
    // COMPLEX_UNIT_PX returns the integer unchanged and setTextSize(float) reads it as sp, so a
    // resource value of 14 gives 14sp text.
    float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getInteger(R.integer.selectable_category_text_size),
            context.getResources().getDisplayMetrics());
    setTextSize(textSize);
    setAllCaps(true);

    if (useDefaultBackground) {
      setDefaultBackground();
    }
    else {
      setCategoryBackground();
    }
  }

  @Override
  public void onClick(View v) {
    if (mListener != null) {
      // The view itself is passed so the listener can restyle this label, for example through one
      // of the background setters.
      mListener.onCategorySelected(this, mCategory);
    }
  }

  /**
   * Each call builds a fresh rounded drawable and replaces the background; the text turns black
   * against the unselected fill.
   */
  public void setDefaultBackground() {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(ContextCompat.getColor(getContext(), R.color.unselectedCategory));
    int radius = getResources().getInteger(R.integer.selectable_category_bg_radius);
    radius = LayoutUtil.dpToPixel(getContext(), radius);
    shape.setCornerRadius(radius);
    setBackground(shape);
    setTextColor(Color.BLACK);
  }

  public void setCategoryBackground() {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(mCategory.getColor());
    int radius = getResources().getInteger(R.integer.selectable_category_bg_radius);
    radius = LayoutUtil.dpToPixel(getContext(), radius);
    shape.setCornerRadius(radius);
    setBackground(shape);
    setTextColor(Color.WHITE);
  }

  public interface OnCategorySelectedListener {
    void onCategorySelected(CategoryTextView categoryView, Category category);
  }
}
