/*
 * Turns a touch gesture into pressed, selected and click updates on a set of Interactables.
 * ACTION_DOWN calls begin, which collects the enabled, unselected items under the touch.
 * ACTION_MOVE calls update, which drops items the pointer has left. ACTION_UP and ACTION_CANCEL
 * call finish, which makes the nearest remaining item the click. refresh then pushes pressed,
 * released and selected state onto the items and fires the click. All state lives in the fields
 * and is reset only by begin, so each gesture must start with a down event. A second pointer, or a
 * down that hits nothing, cancels the gesture until the next down.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.pips;

import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InteractionDetector {

    private static final String TAG = "InteractionDetector";

    /**
     * Distance from the touch point to each pressed item's center, keyed by id; lower means
     * nearer.
     */
    private final Map<Integer, Float> mScores;
    /**
     * Ids still under the pointer, kept sorted nearest first by sortPressed.
     */
    private final List<Integer> mPressedIds;
    /**
     * Ids to un-press on the next refresh; cleared at the start of each update.
     */
    private final List<Integer> mReleasedIds;
    private final RectF mBoundsBox;

    private int mClickedId;
    /**
     * First selected item seen at down; refresh deselects it when another item becomes selected.
     */
    private int mPreviouslySelected;
    /**
     * Once set, later moves and ups are ignored until begin clears it.
     */
    private boolean mWasCanceled;

    public InteractionDetector() {
        mScores = new HashMap<>();
        mPressedIds = new ArrayList<>();
        mReleasedIds = new ArrayList<>();
        mBoundsBox = new RectF();
        mClickedId = Interactable.NULL_ID;
        mPreviouslySelected = Interactable.NULL_ID;
        mWasCanceled = false;
    }

    public boolean processTouchEvent(
            @NonNull final MotionEvent ev,
            @NonNull final Collection<? extends Interactable> interactables
    ) {
        boolean handled = false;
        boolean refresh = false;
        boolean justCanceled = false;

        float x = ev.getX();
        float y = ev.getY();

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                refresh = true;
                // A down that hits nothing cancels at once, so the whole gesture is ignored.
                handled = begin(interactables, x, y);

                if (!handled) {
                    cancel();
                    justCanceled = true;
                }
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                update(interactables, x, y);
                // After a cancel, moves change nothing and so skip the refresh.
                refresh = !mWasCanceled;
            }
            break;

            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP: {
                // A second pointer cancels only once; the refresh then un-presses everything that
                // was pressed.
                if (!mWasCanceled) {
                    refresh = true;
                    cancel();
                    justCanceled = true;
                }
            }
            break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                finish(interactables, x, y);
                refresh = !mWasCanceled;
            }
            break;
        }

        if (refresh) {
            refresh(interactables);
        }

        // True while the gesture is live, and also on the event that cancelled it, so a down
        // hitting nothing still returns true. Events after that return false until the next down.
        handled = !mWasCanceled || justCanceled;

        return handled;
    }

    public boolean wasCanceled() {
        return mWasCanceled;
    }

    /**
     * Resets all gesture state before hit-testing, so nothing from the previous gesture survives.
     */
    private boolean begin(
            final Collection<? extends Interactable> interactables,
            float x,
            float y
    ) {
        boolean handled = false;

        mScores.clear();
        mPressedIds.clear();
        mReleasedIds.clear();
        mClickedId = Interactable.NULL_ID;
        mPreviouslySelected = Interactable.NULL_ID;
        mWasCanceled = false;

        for (Interactable interactable : interactables) {
            if (interactable == null) {
                continue;
            }

            // Selected items are recorded and skipped before the enabled check, so a selected item
            // is never pressed; if several are selected, only the first id is kept.
            if (interactable.isSelected()) {
                if (mPreviouslySelected == Interactable.NULL_ID) {
                    mPreviouslySelected = interactable.getId();
                }
                else {
                    WelvanexLog.e(TAG, "(begin) Multiple items are selected!");
                }

                continue;
            }

            if (!interactable.isEnabled()) {
                continue;
            }

            if (doesContain(interactable, x, y)) {
                mScores.put(interactable.getId(), getScore(interactable, x, y));
                mPressedIds.add(interactable.getId());
            }
        }

        if (!mPressedIds.isEmpty()) {
            sortPressed();
            handled = true;
        }

        return handled;
    }

    private void update(
            final Collection<? extends Interactable> interactables,
            float x,
            float y
    ) {
        if (mWasCanceled) {
            return;
        }

        mReleasedIds.clear();

        if (mPressedIds.isEmpty()) {
            return;
        }

        // Items are looked up by id on each event, so an item missing from the current collection
        // counts as released.
        Map<Integer, Interactable> map = new HashMap<>(interactables.size());

        for (Interactable interactable : interactables) {
            if (interactable != null) {
                map.put(interactable.getId(), interactable);
            }
        }

        for (Integer id : mPressedIds) {
            Interactable interactable = map.get(id);

            if (interactable == null || !interactable.isEnabled() || !doesContain(interactable, x, y)) {
                mReleasedIds.add(id);
            }
            else {
                mScores.put(id, getScore(interactable, x, y));
            }
        }

        for (Integer id : mReleasedIds) {
            // Removes by index; each released id came from mPressedIds, so indexOf finds it.
            mPressedIds.remove(mPressedIds.indexOf(id));
            mScores.remove(id);
        }

        sortPressed();
    }

    private void finish(
            final Collection<? extends Interactable> interactables,
            float x,
            float y
    ) {
        if (mWasCanceled) {
            return;
        }

        // Runs update at the release point first, so an item the pointer left before lifting is
        // not clicked.
        update(interactables, x, y);

        if (!mPressedIds.isEmpty()) {
            // The head of the sorted list wins. Example: a touch at (10,10) with item A centered
            // at (12,10) (score 2) and item B at (10,20) (score 10) clicks A.
            mClickedId = mPressedIds.get(0);
            mReleasedIds.addAll(mPressedIds);
            mPressedIds.clear();
        }
    }

    /**
     * Presses are applied before releases, then selection and click. Ids whose items are gone from
     * the collection are skipped.
     */
    private void refresh(final Collection<? extends Interactable> interactables) {
        if (interactables.isEmpty()) {
            return;
        }

        Map<Integer, Interactable> map = new HashMap<>(interactables.size());

        for (Interactable interactable : interactables) {
            if (interactable != null) {
                map.put(interactable.getId(), interactable);
            }
        }

        for (Integer id : mPressedIds) {
            if (id == null) {
                continue;
            }

            Interactable interactable = map.get(id);
            if (interactable != null && interactable.isPressable()) {
                interactable.setPressed(true);
            }
        }

        for (Integer id : mReleasedIds) {
            if (id == null) {
                continue;
            }

            Interactable interactable = map.get(id);
            if (interactable != null && interactable.isPressable()) {
                interactable.setPressed(false);
            }
        }

        if (mClickedId != Interactable.NULL_ID) {
            Interactable interactable = map.get(mClickedId);
            if (interactable != null) {
                // Selection moves only when the clicked item is selectable. The previous item is
                // deselected only after the new one is selected.
                if (interactable.isSelectable() && mPreviouslySelected != interactable.getId()) {
                    interactable.setSelected(true);

                    Interactable previous = map.get(mPreviouslySelected);
                    if (previous != null) {
                        previous.setSelected(false);
                    }
                }

                // The click fires whether or not the selection changed.
                if (interactable.isClickable()) {
                    interactable.notifyClick();
                }
            }
        }
    }

    /**
     * Euclidean distance from the touch point to the exact center of the item's bounds.
     */
    private float getScore(Interactable interactable, float x, float y) {
        float cx = interactable.getBounds().exactCenterX();
        float cy = interactable.getBounds().exactCenterY();
        return (float) Math.sqrt(Math.pow(cx - x, 2) + Math.pow(cy - y, 2));
    }

    /**
     * Copies the integer bounds into the reused RectF to test float coordinates. RectF.contains
     * includes the left and top edges but excludes the right and bottom edges.
     */
    private boolean doesContain(Interactable interactable, float x, float y) {
        mBoundsBox.set(interactable.getBounds());
        return mBoundsBox.contains(x, y);
    }

    /**
     * Sorts by score, lowest first, so the nearest item leads. Ids with no score sort before scored ones.
     */
    private void sortPressed() {
        Collections.sort(mPressedIds, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                Float lhsScore = mScores.get(lhs);
                Float rhsScore = mScores.get(rhs);

                if (lhsScore != null && rhsScore != null) {
                    return lhsScore.compareTo(rhsScore);
                }
                else if (lhsScore == null && rhsScore == null) {
                    return 0;
                }
                else {
                    return (lhsScore == null) ? -1 : 1;
                }
            }

        });
    }

    /**
     * Moves pressed ids to released so the next refresh un-presses them. Clearing mClickedId and
     * mPreviouslySelected ensures refresh neither clicks nor changes selection.
     */
    private void cancel() {
        mScores.clear();
        mReleasedIds.addAll(mPressedIds);
        mPressedIds.clear();
        mClickedId = Interactable.NULL_ID;
        mPreviouslySelected = Interactable.NULL_ID;
        mWasCanceled = true;
    }

}
