/*
 * Lays out and draws a non-selectable text label with an optional background and icons before and
 * after the text, placed by an anchor point rather than by explicit bounds. Setters that change
 * position, text, typeface, size, alignment or drawables only set mIsDirty, and getBounds and draw
 * run refresh first whenever it is set. refresh measures the content, aligns the box to the
 * anchor, insets it by the background padding, centres each part vertically, and stores drawable
 * bounds and the text baseline for draw. Scratch rectangles come from a pool and go back to it at
 * the end of each layout pass.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.pips;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.welvanex.kmsdkcorekit.sdkinternal.util.Pool;
import com.welvanex.kmsdkcorekit.sdkinternal.util.Utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class TextClickable extends Clickable {

	private static final int STYLE_UNSPECIFIED = -1;

	public static final int STYLE_NORMAL = 0;
	public static final int STYLE_BOLD = 1;
	public static final int STYLE_ITALIC = 2;
	public static final int STYLE_BOLD_ITALIC = 3;

	private Drawable mBefore;
	private Drawable mAfter;
	private Drawable mBackground;

	/**
	 * Its size and typeface feed measurement, so changing them dirties the layout; its colour does
	 * not.
	 */
	private Paint mPaint;

	private RectPool mRectPool;
	private final Rect mBeforeIntrinsicBounds;
	private final Rect mAfterIntrinsicBounds;

	private int mTextAlignment;
	private CharSequence mText;

	/**
	 * Anchor point set by the position methods; the box's left edge is derived from it through
	 * mTextAlignment.
	 */
	private final Point mTextPos;

	/**
	 * Baseline origin passed to drawText, valid only after refresh.
	 */
	private final PointF mTrueTextPos;

	private boolean mIsDirty;

	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;

	public TextClickable() {
		this(-1);
	}

	public TextClickable(int id) {
		this(id, null);
	}

	public TextClickable(CharSequence text) {
		this(-1, text);
	}

	public TextClickable(int id, CharSequence text) {
		super(id);
		mText = text;

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		mRectPool = new RectPool();

		mBeforeIntrinsicBounds = new Rect();
		mAfterIntrinsicBounds = new Rect();

		mTextPos = new Point();

		mTrueTextPos = new PointF();

		mIsDirty = true;

		// Paint alignment stays LEFT because refresh already computes the left edge of the text
		// for every alignment.
		mPaint.setTextAlign(Paint.Align.LEFT);
	}

	public CharSequence getText() {
		return mText;
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

	@Override
	public Rect getBounds() {
		// Size comes from the content, so pending changes must be laid out before the bounds are
		// returned.
		if (mIsDirty) {
			refresh();
		}
		return super.getBounds();
	}

	@Alignment
	public int getTextAlignment() {
		return mTextAlignment;
	}

	/**
	 * Moves the anchor, not the box edge; with ALIGN_RIGHT the box ends at x.
	 */
	@Override
	public void setX(int x) {
		mTextPos.x = x;
		mIsDirty = true;
	}

	@Override
	public void setY(int y) {
		mTextPos.y = y;
		mIsDirty = true;
	}

	@Override
	public void offset(int dx, int dy) {
		mTextPos.offset(dx, dy);
		mIsDirty = true;
	}

	@Override
	public void moveTo(int x, int y) {
		mTextPos.set(x, y);
		mIsDirty = true;
	}

	/**
	 * Width and height always come from the content, so the size mutators are refused.
	 */
	@Override
	public void setHeight(int height) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setWidth(int width) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void set(int x, int y, int width, int height) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void resize(int width, int height) {
		throw new UnsupportedOperationException();
	}

	public void setTextAlignment(@Alignment int textAlignment) {
		mTextAlignment = textAlignment;
		mIsDirty = true;
	}

	public void setTextColor(@ColorInt int color) {
		mPaint.setColor(color);
		//does not dirty
	}

	public void setTextSize(float size) {
		setRawTextSize(size);
	}

	public void setTypeface(Typeface typeface) {
		setTypeface(typeface, STYLE_UNSPECIFIED);
	}

	/**
	 * Works only when family differs from the paint's current typeface; STYLE_UNSPECIFIED and
	 * other values fall to the default branch and use family unchanged.
	 */
	public void setTypeface(Typeface family, @Style int style) {
		if (mPaint.getTypeface() != family) {
			if (family == null) {
				mPaint.setTypeface(null);
			} else {
				Typeface out;

				switch (style) {
					case STYLE_NORMAL: {
						out = Typeface.create(family, Typeface.NORMAL);
						break;
					}
					case STYLE_BOLD: {
						out = Typeface.create(family, Typeface.BOLD);
						break;
					}
					case STYLE_ITALIC: {
						out = Typeface.create(family, Typeface.ITALIC);
						break;
					}
					case STYLE_BOLD_ITALIC: {
						out = Typeface.create(family, Typeface.BOLD_ITALIC);
						break;
					}
					default: {
						out = family;
						break;
					}
				}

				mPaint.setTypeface(out);
				mIsDirty = true;
			}
		}
	}

	public void setBackgroundDrawable(Drawable drawable) {
		if (mBackground != drawable) {
			mBackground = drawable;
			mIsDirty = true;
		}
	}

	public void setBeforeDrawable(Drawable drawable) {
		setBeforeDrawableWithIntrinsicSize(drawable, 0, 0, 0, 0);
	}

	public void setBeforeDrawableWithIntrinsicSize(Drawable drawable,
		@NonNull Rect bounds) {
		setBeforeDrawableWithIntrinsicSize(drawable, bounds.left, bounds.top,
				bounds.right, bounds.bottom);
	}

	/**
	 * The four values become a rect moved to the origin, so only their differences count: (2, 2,
	 * 26, 26) gives a 24x24 icon, and all zeros fall back to the drawable's minimum size.
	 */
	public void setBeforeDrawableWithIntrinsicSize(Drawable drawable,
		int paddingLeft, int paddingTop, int paddingRight,
		int paddingBottom) {
		mBefore = drawable;
		mBeforeIntrinsicBounds.set(paddingLeft, paddingTop, paddingRight,
				paddingBottom);
		mBeforeIntrinsicBounds.offsetTo(0, 0);
		mIsDirty = true;
	}

	public void setAfterDrawable(Drawable drawable) {
		setAfterDrawableWithIntrinsicSize(drawable, 0, 0, 0, 0);
	}

	public void setAfterDrawableWithIntrinsicSize(Drawable drawable,
		@NonNull Rect bounds) {
		setAfterDrawableWithIntrinsicSize(drawable, bounds.left, bounds.top,
				bounds.right, bounds.bottom);
	}

	public void setAfterDrawableWithIntrinsicSize(Drawable drawable,
		int paddingLeft, int paddingTop, int paddingRight,
		int paddingBottom) {
		mAfter = drawable;
		mAfterIntrinsicBounds.set(paddingLeft, paddingTop, paddingRight,
				paddingBottom);
		mBeforeIntrinsicBounds.offsetTo(0, 0);
		mIsDirty = true;
	}

	public void setText(CharSequence text) {
		// Identity is checked before equals; a null text counts as a change unless the old text
		// was null too.
		if (mText != text && (text == null || !text.equals(mText))) {
			mText = text;
			mIsDirty = true;
		}
	}

	@Override
	public void draw(@NonNull Canvas canvas) {
		if (mIsDirty) {
			refresh();
		}

		// A null text draws as an empty string, matching how refresh measures it.
		CharSequence sequence = mText != null ? mText : "";

		if (mBackground != null) {
			// Stateful drawables receive this clickable's state before every draw.
			if (mBackground.isStateful()) {
				mBackground.setState(getState());
			}
			mBackground.draw(canvas);
		}

		canvas.drawText(sequence.toString(), mTrueTextPos.x,
				mTrueTextPos.y, mPaint);

		// The icons are drawn after the text, so they paint over it where they overlap.
		if (mBefore != null) {
			if (mBefore.isStateful()) {
				mBefore.setState(getState());
			}
			mBefore.draw(canvas);
		}

		if (mAfter != null) {
			if (mAfter.isStateful()) {
				mAfter.setState(getState());
			}
			mAfter.draw(canvas);
		}
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		// Compares the text and the computed baseline, so two labels with equal text but different
		// layout are unequal.
		if (obj != null && obj instanceof TextClickable) {
			TextClickable other = (TextClickable)obj;

			result = super.equals(obj)
					&& (mText == null ? other.mText == null : mText.equals(other.mText))
					&& mTrueTextPos.equals(other.mTrueTextPos);
		}
		return result;
	}

	protected final void refresh() {
		// Writes the new box into the rect returned by the superclass getBounds, then clears the
		// flag so later calls reuse it.
		refresh(super.getBounds(), mTrueTextPos);
		mIsDirty = false;
	}

	/**
	 * Horizontal example: a 100 px wide box anchored at x = 50 starts at 50, 0 or -50 for left,
	 * centre or right alignment.
	 */
	protected void refresh(@NonNull Rect outBounds, @NonNull PointF outTextPos) {
		CharSequence text;
		if (mText != null) {
			text = mText;
		} else {
			text = "";
		}

		Paint.FontMetrics metrics = mPaint.getFontMetrics();

		Rect padding = mRectPool.get();
		Rect out = mRectPool.get();
		Rect textBounds = mRectPool.get();
		Rect backgroundBounds = mRectPool.get();
		Rect beforeBounds = mRectPool.get();
		Rect afterBounds = mRectPool.get();

		queryMinimumSize(text, metrics, out, textBounds, backgroundBounds,
				padding, beforeBounds, afterBounds);

		//position relative to the anchor according to the alignment
		int outY = mTextPos.y;
		int outX;
		switch (mTextAlignment) {
			case ALIGN_LEFT: {
				outX = mTextPos.x;
				break;
			}
			case ALIGN_CENTER: {
				outX = mTextPos.x - out.width() / 2;
				break;
			}
			case ALIGN_RIGHT: {
				outX = mTextPos.x - out.width();
				break;
			}
			default:
				outX = mTextPos.x;
				break;
		}

		out.offsetTo(outX, outY);
		outBounds.set(out);

		backgroundBounds.set(out);
		// Each part is first moved to the box's top-left and then shifted inward once the padding
		// is known.
		alignBoundsWith(textBounds, out);
		alignBoundsWith(beforeBounds, out);
		alignBoundsWith(afterBounds, out);

		if (mBackground != null) {
			mBackground.setBounds(backgroundBounds);
		}

		//subtract padding
		applyPadding(out, padding);

		//align in the center
		beforeBounds.offset(padding.left, padding.top + (out.height() - beforeBounds.height()) / 2);

		// The text starts at the before icon's right edge, and the after icon below starts at the
		// text's right edge, giving a single row.
		textBounds.offset(beforeBounds.right -  textBounds.left, padding.top + (out.height() - textBounds.height()) / 2);

		afterBounds.offset(textBounds.right - afterBounds.left, padding.top + (out.height() - afterBounds.height()) / 2);

		if (mBefore != null) {
			mBefore.setBounds(beforeBounds);
		}

		if (mAfter != null) {
			mAfter.setBounds(afterBounds);
		}

		//baseline of the text
		outTextPos.set(textBounds.left, textBounds.bottom - Math.abs(metrics.descent));

		// Every pooled rect goes back here; the pool resets each one to empty before it is handed
		// out again.
		mRectPool.release(padding);
		mRectPool.release(out);
		mRectPool.release(textBounds);
		mRectPool.release(backgroundBounds);
		mRectPool.release(beforeBounds);
		mRectPool.release(afterBounds);
	}

	/**
	 * Width example: before 20, text 60, after 10, padding 4 + 4 give 98, but a background whose
	 * minimum width is 120 makes the box 120 wide.
	 */
	private void queryMinimumSize(CharSequence text, Paint.FontMetrics metrics,
								  Rect full, Rect textBounds, Rect backgroundBounds,
								  Rect backgroundPadding, Rect beforeBounds,
								  Rect afterBounds) {
		//compute minimum widget size to fit the children
		mPaint.getTextBounds(text.toString(), 0, text.length(), textBounds);

		// For the background the size is its minimum size, and its padding rect is filled from the
		// drawable; the icons pass no padding.
		getIntrinsicSize(mBackground, null, backgroundPadding, backgroundBounds);
		getIntrinsicSize(mBefore, mBeforeIntrinsicBounds, null, beforeBounds);
		getIntrinsicSize(mAfter, mAfterIntrinsicBounds, null, afterBounds);

		float fontHeight = Math.abs(metrics.ascent)
				+ Math.abs(metrics.descent);

		textBounds.offsetTo(0, 0);
		// Only the measured width is kept; the height is the font's full ascent-plus-descent, so
		// labels with the same font get the same height whatever the glyphs.
		textBounds.set(0, 0, textBounds.width(), (int) fontHeight);

		int bgWidth = backgroundBounds.width();
		int bgHeight = backgroundBounds.height();

		int contentWidth = beforeBounds.width() + afterBounds.width()
				+ textBounds.width() + backgroundPadding.left + backgroundPadding.right;
		// Utils.max is given the three heights, so the tallest item sets the content height.
		int contentHeight = backgroundPadding.top + backgroundPadding.bottom + Utils.max(afterBounds.height(),
				beforeBounds.height(), textBounds.height());

		int width = Math.max(bgWidth, contentWidth);
		int height = Math.max(bgHeight, contentHeight);

		full.set(0, 0, width, height);
	}

	private void getIntrinsicSize(@Nullable Drawable d, @Nullable Rect override,
		@Nullable Rect padding, @Nullable Rect out) {
		// A null drawable leaves out untouched, so the pooled rect stays empty and adds nothing to
		// the size.
		if (d != null) {
			int paddingWidth = 0;
			int paddingHeight = 0;
			if (padding != null) {
				d.getPadding(padding);
				paddingWidth = padding.width();
				paddingHeight = padding.height();
			}

			if (out != null) {
				int width;
				int height;
				// An override with zero width and height means no override was given.
				if (override == null || (override.width() == 0
						&& override.height() == 0)) {
					width = d.getMinimumWidth();
					height = d.getMinimumHeight();
				} else {
					width = override.width() + paddingWidth;
					height = override.height() + paddingHeight;
				}

				out.set(0, 0, width, height);
			}
		}
	}

	private void alignBoundsWith(Rect inner, Rect outer) {
		inner.offsetTo(outer.left, outer.top);
	}

	private void applyPadding(Rect bounds, Rect padding) {
		bounds.left += padding.left;
		bounds.top += padding.top;

		bounds.right -= padding.right;
		bounds.bottom -=  padding.bottom;
	}

	private void setRawTextSize(float size) {
		// An unchanged size is skipped so the next draw does not repeat the layout pass.
		if (size != mPaint.getTextSize()) {
			mPaint.setTextSize(size);
			mIsDirty = true;
		}
	}

	private static class RectPool extends Pool<Rect> {

		@Override
		protected Rect getNewInstance() {
			return new Rect();
		}

		@Override
		protected Rect reset(Rect value) {
			value.set(0, 0, 0, 0);
			return value;
		}
	}

	@Retention(RetentionPolicy.SOURCE)
	@IntDef(flag = true, value = {
			STYLE_NORMAL,
			STYLE_BOLD,
			STYLE_ITALIC,
			STYLE_BOLD_ITALIC
	})
	public @interface Style {}

	@Retention(RetentionPolicy.SOURCE)
	@IntDef(flag = true, value = {
			ALIGN_LEFT,
			ALIGN_CENTER,
			ALIGN_RIGHT
	})
	public @interface Alignment {}
}
