// Stand-in for recyclerview-animators' SlideInUpAnimator (jp.wasabeef.recyclerview.animators): the default item animator, with added items sliding up from below their place.
package jp.wasabeef.recyclerview.animators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * Animates removals, moves and changes as DefaultItemAnimator does; an added item slides up by its
 * own height with the given interpolator.
 */
public class SlideInUpAnimator extends DefaultItemAnimator {
    private final Interpolator mInterpolator;

    public SlideInUpAnimator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    @Override
    public boolean animateAdd(final RecyclerView.ViewHolder holder) {
        final View view = holder.itemView;
        view.animate().cancel();
        view.setTranslationY(view.getHeight());
        dispatchAddStarting(holder);
        view.animate().translationY(0).setDuration(getAddDuration()).setInterpolator(mInterpolator)
                .setListener(new AnimatorListenerAdapter() {
                    private boolean mFinished;

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!mFinished) {
                            mFinished = true;
                            view.animate().setListener(null);
                            view.setTranslationY(0);
                            dispatchAddFinished(holder);
                        }
                    }
                }).start();
        return false;
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        item.itemView.animate().cancel();
        item.itemView.setTranslationY(0);
        super.endAnimation(item);
    }
}
