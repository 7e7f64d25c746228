/*
 * Serves as the pull-to-refresh header: a logo that, while a refresh runs, cycles its tint through
 * three colours and wobbles side to side. The PtrFrameLayout drives it through PtrUIHandler
 * callbacks. Refresh begin starts two endlessly repeating animators that share one AnimController,
 * and prepare, reset and complete mark that controller finished and drop it. Marked animators stop
 * only at their next repeat boundary, so the logo never freezes mid-swing or mid-colour.
 */
package com.welvanex.SportsTrekker.widget;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.IntegerRes;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welvanex.SportsTrekker.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

public class WelvanexRefreshHeader extends FrameLayout implements PtrUIHandler {
    /**
     * Peak tilt in degrees for setRotation, reached in both directions.
     */
    private static final float ROTATION = 10.0f;

    private ImageView mLogoView;
    /**
     * Set only while a refresh animation runs; each refresh gets a new one, so an old finished
     * flag cannot stop the next run.
     */
    private AnimController mAnimController;

    public WelvanexRefreshHeader(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_refresh_header, this, true);

        mLogoView = (ImageView) findViewById(R.id.refreshHeader_logo);
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        // The tint is restored at once, but a colour animator still running may keep overriding it
        // until its current cycle ends.
        mLogoView.setColorFilter(getColor(R.color.welvanexLogo));
        if (mAnimController != null) {
            mAnimController.finish();
            // Clearing the field makes a later call to any of the stop callbacks skip the finish
            // step.
            mAnimController = null;
        }
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        if (mAnimController != null) {
            mAnimController.finish();
            mAnimController = null;
        }
        mLogoView.setColorFilter(getColor(R.color.welvanexLogo));
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        mAnimController = new AnimController();

        ValueAnimator colorAnim = new ValueAnimator();
        // The colour list starts and ends on welvanexLogo, so stopping at a cycle boundary leaves the
        // normal tint.
        colorAnim.setIntValues(
                getColor(R.color.welvanexLogo),
                getColor(R.color.colorAccent),
                getColor(R.color.colorPrimaryDark),
                getColor(R.color.welvanexLogo)
        );
        colorAnim.setEvaluator(new ArgbEvaluator());
        colorAnim.setDuration(getInteger(R.integer.refresh_animation_close_header_duration));
        colorAnim.setInterpolator(new LinearInterpolator());
        colorAnim.setRepeatCount(ValueAnimator.INFINITE);
        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mLogoView.setColorFilter((int) animation.getAnimatedValue());
            }
        });
        colorAnim.addListener(mAnimController);

        ValueAnimator rotAnim = new ValueAnimator();
        // Nine values give eight linear segments per cycle, two full wobbles; with an 800 ms
        // duration each swing from 0 to 10 degrees would take 100 ms.
        rotAnim.setFloatValues(
                0.0f,
                ROTATION,
                0.0f,
                -ROTATION,
                0.0f,
                ROTATION,
                0.0f,
                -ROTATION,
                0.0f
        );
        rotAnim.setEvaluator(new FloatEvaluator());
        // Both animators share this duration, so their cycles and repeat callbacks line up.
        rotAnim.setDuration(getInteger(R.integer.refresh_animation_close_header_duration));
        rotAnim.setInterpolator(new LinearInterpolator());
        rotAnim.setRepeatCount(ValueAnimator.INFINITE);
        rotAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mLogoView.setRotation((float) animation.getAnimatedValue());
            }
        });
        rotAnim.addListener(mAnimController);

        colorAnim.start();
        rotAnim.start();
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        if (mAnimController != null) {
            mAnimController.finish();
            mAnimController = null;
        }
    }

    /**
     * Pull distance is ignored; the header does not change while it is dragged.
     */
    @Override
    public void onUIPositionChange(
            PtrFrameLayout frame,
            boolean isUnderTouch,
            byte status,
            PtrIndicator ptrIndicator
    ) {

    }

    @ColorInt
    private int getColor(@ColorRes int resId) {
        // ContextCompat resolves the colour on older platform versions as well as newer ones.
        return ContextCompat.getColor(getContext(), resId);
    }

    private int getInteger(@IntegerRes int resId) {
        return getResources().getInteger(resId);
    }

    // Ends the repeating animations at their next repeat once finish() is called
    private static class AnimController implements Animator.AnimatorListener {
        /**
         * Set once by finish() and never cleared; each refresh uses a new controller instead.
         */
        private boolean mIsFinished;

        public void finish() {
            mIsFinished = true;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            if (mIsFinished) {
                // end() jumps straight to the final value and fires onAnimationEnd, so no further
                // repeats run.
                animation.end();
            }
        }

        @Override
        public void onAnimationStart(Animator animation) {}
        @Override
        public void onAnimationEnd(Animator animation) {}
        @Override
        public void onAnimationCancel(Animator animation) {}
    }
}
