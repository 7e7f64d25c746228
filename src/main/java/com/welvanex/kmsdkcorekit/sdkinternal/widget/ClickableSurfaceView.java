/*
 * Shows a transparent overlay of tappable shapes and text buttons, with all drawing done on a
 * background HandlerThread. Bytes passed to onReceiveData go to the Renderer, which decodes them
 * with ClickableProcessor and positions them with ClickablePresenter. It builds ShapeClickables,
 * appends the custom "extra" buttons, lays everything out, draws it over a translucent panel and
 * posts the frame back to the UI thread. The UI thread keeps that frame for hit testing in
 * onTouchEvent and sends state changes back as MSG_NEW_STATE so the next draw shows them. The
 * Renderer exists only between surfaceCreated and surfaceDestroyed. Modes and flags set meanwhile
 * are re-sent when it starts, while data and buttons sent in that gap are dropped.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.welvanex.kmsdkcorekit.R;
import com.welvanex.kmsdkcorekit.sdkinternal.pips.Clickable;
import com.welvanex.kmsdkcorekit.sdkinternal.pips.ClickableInfo;
import com.welvanex.kmsdkcorekit.sdkinternal.pips.ClickableInfoPool;
import com.welvanex.kmsdkcorekit.sdkinternal.pips.ClickableManager;
import com.welvanex.kmsdkcorekit.sdkinternal.pips.ClickablePresenter;
import com.welvanex.kmsdkcorekit.sdkinternal.pips.ClickableProcessor;
import com.welvanex.kmsdkcorekit.sdkinternal.pips.Interactable;
import com.welvanex.kmsdkcorekit.sdkinternal.pips.InteractionDetector;
import com.welvanex.kmsdkcorekit.sdkinternal.pips.OnInteractableClickedListener;
import com.welvanex.kmsdkcorekit.sdkinternal.pips.RawClickableInfo;
import com.welvanex.kmsdkcorekit.sdkinternal.pips.RawClickableInfoPool;
import com.welvanex.kmsdkcorekit.sdkinternal.pips.ShapeClickable;
import com.welvanex.kmsdkcorekit.sdkinternal.pips.ShapeProvider;
import com.welvanex.kmsdkcorekit.sdkinternal.pips.TextClickable;
import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;
import com.welvanex.kmsdkcorekit.sdkinternal.util.ScaleInfo;
import com.welvanex.kmsdkcorekit.sdkinternal.util.ScreenUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as four callbacks at once: surface lifecycle events, creation and destruction hooks from
 * the clickable manager, click dispatch from interactables, and the main-looper Handler callback
 * that receives finished frames from the Renderer.
 */
public class ClickableSurfaceView extends SurfaceView implements
        SurfaceHolder.Callback,
        ClickableManager.OnClickableChangeListener,
        OnInteractableClickedListener,
        Handler.Callback {
    /**
     * ID of the next button extra.
     */
    public final static int EXTRA_NEXT_BUTTON = 0;

    /**
     * ID of the previous button extra.
     */
    public final static int EXTRA_PREVIOUS_BUTTON = 1;

    /**
     * Extra buttons are laid out horizontally.
     */
    public final static int EXTRAS_LAYOUT_HORIZONTAL = 0;

    /**
     * Extra buttons are laid out vertically.
     */
    public final static int EXTRAS_LAYOUT_VERTICAL = 1;

    /**
     * Extra buttons are as large as their own content.
     */
    public final static int EXTRAS_SIZING_WRAP_CONTENT = 0;

    /**
     * Extra buttons are as large as the largest specified extra button.
     */
    public final static int EXTRAS_SIZING_MATCH_LARGEST = 1;

    /**
     * Source-only retention means the allowed-values check exists for lint and the compiler, and
     * nothing of it remains at runtime.
     */
    @IntDef({EXTRA_NEXT_BUTTON, EXTRA_PREVIOUS_BUTTON})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Extra {}

    private static final String TAG = "ClickableSurfaceView";

    private static final String RENDERER_THREAD_NAME =
            "ClickableRendererThread";

    /**
     * The only message the view's own Handler.Callback acts on; Renderer.publishFrame sends it. It
     * shares the value 0 with Renderer.MSG_INVALIDATE, but the two go to different handlers.
     */
    private static final int MSG_NEW_FRAME = 0;

    /**
     * Bit in mFlags; the Renderer's copy of it makes doDraw clear the surface without drawing the
     * panel or clickables.
     */
    private static final int FLAG_NO_RENDER = 0x1;

    /**
     * Bit in mFlags read only on the UI thread, where it makes onTouchEvent skip hit testing
     * entirely.
     */
    private static final int FLAG_NO_CLICK = 0x2;

    /**
     * Ids for buttons from addButton count down from here: the first gets 2147483647, the next
     * 2147483646, and reset or resetCustom start the count again.
     */
    private static final int INITIAL_CUSTOM_ID = Integer.MAX_VALUE;

    private ShapeProvider mShapeProvider;

    private InteractionDetector mDetector;

    private Renderer mRenderer;

    private HandlerThread mRendererThread;

    private int mLayoutMode;

    private int mSizingMode;

    /**
     * Latest frame published by the Renderer; it is null until the first frame arrives, and
     * onTouchEvent does no hit testing while it is null. The list is a fresh copy, but its
     * elements are the same Clickable objects the Renderer holds.
     */
    private Collection<Clickable> mLastFrame;

    /**
     * Bit set of FLAG_NO_RENDER and FLAG_NO_CLICK; the whole word is sent to the Renderer on every
     * change and again at thread start.
     */
    private int mFlags;

    private OnClickableClickListener mOnClickableClickListener;

    /**
     * Post-decremented by addButton, so the value read is the id that the next button will get.
     */
    private int mNextId = INITIAL_CUSTOM_ID;

    public interface OnClickableClickListener {
        /**
         * Receives this view and the id of the clickable that was clicked, either a generated one
         * or a custom button id.
         */
        void onClickableClick(View clickableSurface, int id);
    }

    public ClickableSurfaceView(Context context) {
        super(context);

        // Every constructor ends in prepare, so detector, shape provider, surface callback and
        // default shapes are set the same way whichever path inflates the view.
        prepare(context, null, 0, 0);
    }

    public ClickableSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        prepare(context, attrs, 0, 0);
    }

    public ClickableSurfaceView(Context context, AttributeSet attrs, int
            defStyle) {
        super(context, attrs, defStyle);

        prepare(context, attrs, defStyle, 0);
    }

    /**
     * The four-argument View constructor exists only from API 21, hence the annotation.
     */
    @TargetApi(21)
    public ClickableSurfaceView(Context context, AttributeSet attrs, int
            defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        prepare(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * A resource id of 0 means "no drawable"; other ids are resolved with the theme-aware
     * getDrawable below.
     */
    public void addButton(@NonNull String text, @DrawableRes int beforeDrawable, @DrawableRes int afterDrawable, int alignment) {
        addButton(text, beforeDrawable != 0 ? getDrawable(beforeDrawable) : null,
                afterDrawable != 0 ? getDrawable(afterDrawable) : null, alignment);
    }

    /**
     * The id is taken before anything else, so a button that is dropped because no Renderer is
     * running still uses up an id. Both compound drawables are sized to the same square from
     * getCompoundIntrinsicBounds.
     */
    public void addButton(@NonNull String text, @Nullable Drawable beforeDrawable, @Nullable Drawable afterDrawable, int alignment) {
        TextClickable clickable = new TextClickable(mNextId--, text);
        Rect drawableBounds = getCompoundIntrinsicBounds();

        if (beforeDrawable != null) {
            clickable.setBeforeDrawableWithIntrinsicSize(beforeDrawable, drawableBounds);
        }

        if (afterDrawable != null) {
            clickable.setAfterDrawableWithIntrinsicSize(afterDrawable, drawableBounds);
        }

        clickable.setTextAlignment(alignment);

        addCustomButton(clickable);
    }

    /**
     * Sends -1 as the sizing argument, which MSG_RECONFIGURE treats as "keep current", so only the
     * layout mode changes. The field keeps the value for startThread to resend later.
     */
    public void setExtrasLayoutMode(int mode) {
        mLayoutMode = mode;

        if (mRenderer != null) {
            mRenderer.obtainMessage(Renderer.MSG_RECONFIGURE, mode, -1).sendToTarget();
        }
    }

    /**
     * Mirror of setExtrasLayoutMode: -1 in the layout argument leaves the Renderer's layout mode
     * untouched.
     */
    public void setExtrasSizingMode(int mode) {
        mSizingMode = mode;

        if (mRenderer != null) {
            mRenderer.obtainMessage(Renderer.MSG_RECONFIGURE, -1, mode).sendToTarget();
        }
    }

    /**
     * Makes the Renderer drop its last raw data, its current clickables and all extras, then
     * redraw the now empty frame.
     */
    public void reset() {
        mNextId = INITIAL_CUSTOM_ID;

        if (mRenderer != null) {
            mRenderer.sendEmptyMessage(Renderer.MSG_RESET);
        }
    }

    /**
     * Only extras are removed; the Renderer re-formats its stored raw update, so clickables built
     * from received data stay visible.
     */
    public void resetCustom() {
        mNextId = INITIAL_CUSTOM_ID;

        if (mRenderer != null) {
            mRenderer.sendEmptyMessage(Renderer.MSG_CLEAR_EXTRAS);
        }
    }

    /**
     * The flag is set when rendering is off, so the comparison is against its negation; a
     * MSG_SET_FLAGS goes out only on a real change. The Renderer does not redraw on that message,
     * so the change shows on its next draw.
     */
    public void setRenderingEnabled(boolean enabled) {
        if (enabled != !checkFlag(FLAG_NO_RENDER)) {
            setFlag(FLAG_NO_RENDER, !enabled);
        }
    }

    /**
     * Same pattern as setRenderingEnabled; the Renderer gets the flag too, but only onTouchEvent
     * acts on FLAG_NO_CLICK.
     */
    public void setTouchEnabled(boolean enabled) {
        if (enabled != !checkFlag(FLAG_NO_CLICK)) {
            setFlag(FLAG_NO_CLICK, !enabled);
        }
    }

    /**
     * Goes to the ShapeProvider instance that is also passed to the Renderer and to every
     * ShapeClickable it builds; prepare fills shape 0 as the rectangle and 1 as the ellipse.
     */
    public void setClickableDrawable(int shape, Drawable d) {
        mShapeProvider.setShapeDrawable(shape, d);
    }

    public void setClickableResource(int shape, @DrawableRes int res) {
        mShapeProvider.setShapeResource(shape, res);
    }

    public void setOnClickableClickListener(OnClickableClickListener l) {
        mOnClickableClickListener = l;
    }

    /**
     * The array object itself is queued, not a copy, and is decoded later on the renderer thread;
     * with no Renderer running the data is discarded.
     */
    public void onReceiveData(byte[] data) {
        if (mRenderer != null) {
            mRenderer.obtainMessage(Renderer.MSG_PROCESS, data)
                    .sendToTarget();
        }
    }

    /**
     * Reached through the listener set in onCreateClickable, update and addCustomButton; the
     * listener is told only the clickable's id.
     */
    @Override
    public void onInteractableClicked(Interactable clickable) {
        if (mOnClickableClickListener != null) {
            mOnClickableClickListener.onClickableClick(this,
                    clickable.getId());
        }
    }

    @Override
    public void onCreateClickable(Clickable clickable) {
        // The manager's creation hook attaches this view as the click target, and the destruction
        // hook below detaches it again.
        clickable.setOnClickListener(this);
    }

    @Override
    public void onDestroyClickable(Clickable clickable) {
        clickable.setOnClickListener(null);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Killing first guarantees a new Renderer bound to the new surface, because startThread
        // does nothing while a thread still exists.
        killThread();
        startThread();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int
            width, int height) {
        // Relies on surfaceCreated having started the Renderer; the raw surface size goes to the
        // presenter, followed by a re-format of the last data.
        mRenderer.obtainMessage(Renderer.MSG_RESIZE, width, height)
                .sendToTarget();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // HandlerThread.quit ends the looper without handling queued messages, so pending draws
        // are dropped; mLastFrame is kept, so touches still hit-test the last frame but no state
        // is posted.
        killThread();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hit testing needs a published frame and touch enabled; otherwise the standard
        // SurfaceView handling decides.
        boolean consumed;

        if (mLastFrame != null && !checkFlag(FLAG_NO_CLICK)) {
            // Clickable interaction is currently enabled.
            boolean updated = mDetector.processTouchEvent(event, mLastFrame);

            // When the detector reports a change, the whole frame goes back as MSG_NEW_STATE, and
            // the Renderer copies enabled, pressed and selected by id and redraws.
            if (updated) {
                // This view is currently hooked up to the renderer. Post
                // state updates to the renderer.

                if (mRenderer != null) {
                    mRenderer.obtainMessage(Renderer.MSG_NEW_STATE,
                            mLastFrame).sendToTarget();
                }
            }

            if (!mDetector.wasCanceled()) {
                // The event should be consumed. This avoid event propogation
                // which may cause other clicks to be triggered in the current
                // window.
                consumed = true;
            } else {
                // The event should not be consumed. The entire view is not
                // clickable so it should not consume events that aren't
                // directly clickable.
                consumed = super.onTouchEvent(event);
            }
        } else {
            consumed = super.onTouchEvent(event);
        }

        return consumed;
    }

    /**
     * Receive new frame updates from the currently running rendering thread.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Returns true on every path, so the main Handler treats each message as handled.
        if (msg != null) {
            switch (msg.what) {
                case MSG_NEW_FRAME:
                    @SuppressWarnings("unchecked")
                    Collection<Clickable> newFrame = (Collection<Clickable>)
                            msg.obj;

                    // Replaces the hit-test frame on the UI thread, where onTouchEvent reads it,
                    // so the frame field is not read and written from two threads.
                    update(newFrame);

                    break;

                default:
                    break;
            }
        }

        return true;
    }

    /**
     * Prepare the view.
     *
     * @param context view context
     * @param attrs attribute set
     * @param defStyle style attributes
     */
    private void prepare(Context context, AttributeSet attrs, int defStyle,
                         int defStyleRes) {
        WelvanexLog.d(TAG, "(prepare) ClickableSurfaceView is being " +
                "constructed.");

        // Create the interaction detectors.
        mDetector = new InteractionDetector();

        // Shape provider provides bitmaps for clickables.
        mShapeProvider = new ShapeProvider(context);

        // Also set in the field initializer; both give the same starting id.
        mNextId = INITIAL_CUSTOM_ID;

        // Display clickables above window.
        setZOrderMediaOverlay(true);

        // Establish a callback and use a transparent surface format.
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // A transparent pixel format lets doDraw's CLEAR leave see-through pixels, so only the
        // panel and clickables cover the window below.
        holder.setFormat(PixelFormat.TRANSPARENT);

        setFocusable(true);
        setBackgroundColor(Color.TRANSPARENT);

        Drawable rectClickable, ellipseClickable;

        // attrs is null when the view is built in code, and then only the style and theme supply
        // the shape drawables, which may be null when unset.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ClickableSurfaceView, defStyle,
                defStyleRes);

        try {
            // Retrieve the default shape drawables.
            rectClickable = typedArray.getDrawable(R.styleable
                    .ClickableSurfaceView_rectClickable);

            ellipseClickable = typedArray.getDrawable(R.styleable
                    .ClickableSurfaceView_ellipseClickable);
        } finally {
            // Recycled in finally so the TypedArray is returned even if reading a drawable throws.
            typedArray.recycle();
        }

        // Shape 0 is the rectangle, shape 1 the ellipse.
        mShapeProvider.setShapeDrawable(0, rectClickable);

        // Shape drawables read from the theme become the defaults and can be replaced later
        // through setClickableDrawable or setClickableResource.
        mShapeProvider.setShapeDrawable(1, ellipseClickable);
    }

    private Drawable getDrawable(@DrawableRes int resId) {
        Drawable drawable;

        // Before API 21 the theme-aware getDrawable overload does not exist, so the
        // single-argument form is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = getResources().getDrawable(resId);
        } else {
            drawable = getResources().getDrawable(resId, getContext().getTheme());
        }

        return drawable;
    }

    private void addCustomButton(@NonNull TextClickable clickable) {
        // The text size is the base dimension times the screen scale, for example 24 px × 1.5 = 36
        // px.
        ScreenUtils.ScreenScale screenScale = ScreenUtils.getScreenScaleInfo(getContext(), ScaleInfo.VERSION_4);
        float textSize = getResources().getDimensionPixelSize(R.dimen.clickable_base_text_size) *
                screenScale.scale;

        clickable.setTextColor(Color.WHITE);
        clickable.setTextSize(textSize);
        // The listener is attached here directly, so a custom button is clickable even though it
        // never goes through onCreateClickable.
        clickable.setOnClickListener(this);
        clickable.setTypeface(Typeface.DEFAULT);

        // Without a running Renderer the styled button is discarded; it is not kept for a later
        // thread.
        if (mRenderer != null) {
            mRenderer.obtainMessage(Renderer.MSG_ADD_EXTRA, clickable).sendToTarget();
        }
    }

    /**
     * Returns a square anchored at the origin whose side is the base arrow size times the screen
     * scale, truncated: 30 px × 1.25 = 37.5 gives a 37 × 37 rect.
     */
    private Rect getCompoundIntrinsicBounds() {
        Rect screenBounds = ScreenUtils.getScreenBounds(getContext());
        ScaleInfo scaleInfo = new ScaleInfo(ScaleInfo.VERSION_4, screenBounds.width(), screenBounds.height());
        float compoundDrawableWidth = scaleInfo.getScale() * getResources().getDimensionPixelSize(R.dimen.clickable_base_arrow_size);
        Rect bounds = new Rect(0, 0, 0, 0);

        bounds.right = (int) compoundDrawableWidth;
        bounds.bottom = (int) compoundDrawableWidth;

        return bounds;
    }

    /**
     * Update the clickable list kept by this view.
     *
     * @param newFrame note that the new frame can be an empty list, in which
     *                 case an empty list should be kept internally.
     */
    private void update(Collection<Clickable> newFrame) {
        // A null or empty frame is stored as given, and onTouchEvent then finds nothing to hit.
        mLastFrame = newFrame;

        if (newFrame != null) {
            // Attach the default clickable handler.
            for (Clickable clickable : newFrame) {
                // Reattaches this view as the listener on every element, so clicks on any
                // clickable in the frame reach onInteractableClicked.
                clickable.setOnClickListener(this);
            }
        }
    }

    private void startThread() {
        // The guard makes a second call a no-op while a thread is alive; surfaceCreated calls
        // killThread first to force a new one.
        if (mRendererThread == null) {
            mRendererThread = new HandlerThread(RENDERER_THREAD_NAME);

            mRendererThread.start();

            // The Renderer is built on the UI thread but handles messages on the new looper. Its
            // constructor sizes the presenter before any reconfigure message is handled, so at
            // that moment its layout mode is still the default 0, horizontal.
            mRenderer = new Renderer(mRendererThread.getLooper(),
                    getContext(), getHolder(), new Handler(Looper
                    .getMainLooper(), this), mShapeProvider);

            // Pushes the modes and flags stored while no Renderer existed, so the new thread
            // starts in the same configuration as the view.
            mRenderer.obtainMessage(Renderer.MSG_RECONFIGURE, mLayoutMode,
                    mSizingMode).sendToTarget();
            mRenderer.obtainMessage(Renderer.MSG_SET_FLAGS, mFlags, 0)
                    .sendToTarget();
        }
    }

    private void killThread() {
        if (mRendererThread != null) {
            // Dropping both references makes every later sender skip its message until startThread
            // runs again.
            mRendererThread.quit();
            mRendererThread = null;
            mRenderer = null;
        }
    }

    /**
     * Set flag(s).
     *
     * @param flag flag to set
     * @param b true to set, false to clear
     */
    private void setFlag(int flag, boolean b) {
        // Works on bit masks, so several flags could be changed at once; the Renderer always
        // receives the whole word, never a delta.
        if (b) {
            mFlags |= flag;
        } else {
            mFlags &= ~flag;
        }

        if (mRenderer != null) {
            // Publish new flags.
            mRenderer.obtainMessage(Renderer.MSG_SET_FLAGS, mFlags, 0)
                    .sendToTarget();
        }
    }

    /**
     * Determine whether a flag is set.
     *
     * @param flag flag to check
     */
    private boolean checkFlag(int flag) {
        return (mFlags & flag) != 0;
    }

    /**
     * Handler on the renderer looper. Its maps, lists, pools and flags are touched only from
     * handleMessage and the methods it calls, so all renderer state changes happen on that one
     * thread.
     */
    private static class Renderer extends Handler {
        public static final int MSG_INVALIDATE = 0;

        public static final int MSG_PROCESS = 1;

        public static final int MSG_DRAW = 2;

        public static final int MSG_NEW_STATE = 3;

        public static final int MSG_ADD_EXTRA = 4;

        public static final int MSG_REMOVE_EXTRA = 5;

        public static final int MSG_RESET = 6;

        public static final int MSG_CLEAR_EXTRAS = 7;

        public static final int MSG_RESIZE = 8;

        public static final int MSG_RECONFIGURE = 9;

        public static final int MSG_SET_FLAGS = 10;

        /**
         * Raw infos from the last distinct update, held until replaced; they are kept so
         * MSG_INVALIDATE can re-format them and process can spot repeats.
         */
        private final Collection<RawClickableInfo> mLastRawUpdate;

        /**
         * Custom buttons by id; a HashMap has no order, so mOrderedExtras records insertion order
         * for layout.
         */
        private final Map<Integer, Clickable> mExtras;

        /**
         * Ids in the order buttons were first added; re-adding an id keeps its original position.
         */
        private final List<Integer> mOrderedExtras;

        /**
         * Current frame by id, generated clickables plus extras, rebuilt by format; doDraw draws
         * it and update applies state to it.
         */
        private final Map<Integer, Clickable> mClickables;

        private final RawClickableInfoPool mRawInfoPool;

        private final ClickableInfoPool mInfoPool;

        private final ClickableProcessor mProcessor;

        private final ClickablePresenter mPresenter;

        private SurfaceHolder mHolder;

        private Handler mSurfaceHandler;

        private int mFlags;

        /**
         * Computed by layout on every draw and filled with mPaint behind the clickables.
         */
        private Rect mPanelRegion;

        private Paint mPaint;

        private ShapeProvider mShapeProvider;

        private int mExtrasLayoutMode;

        private int mExtrasSizingMode;

        public Renderer(Looper looper, Context context, SurfaceHolder
                holder, Handler surfaceHandler, ShapeProvider shapeProvider) {
            super(looper);

            mHolder = holder;

            mShapeProvider = shapeProvider;

            // The handler of the UI thread to post rendered frames to.
            mSurfaceHandler = surfaceHandler;

            // The collection of RawClickableInfo's from the last new update.
            mLastRawUpdate = new ArrayList<>();

            mExtras = new HashMap<>();
            mOrderedExtras = new ArrayList<>();

            mClickables = new HashMap<>();

            // The raw info pool is responsible for managing
            // RawClickableInfo's that the processor issues.
            mRawInfoPool = new RawClickableInfoPool();

            // The info pool is responsible for managing ClickableInfo's
            // that the presenter issues.
            mInfoPool = new ClickableInfoPool();

            mProcessor = new ClickableProcessor(mRawInfoPool);

            mPresenter = new ClickablePresenter(context, mInfoPool);
            mPanelRegion = new Rect();

            // Create and configure the panel paint.
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // ARGB black with alpha 0x4c, that is 76 of 255, about 30% opacity.
            mPaint.setColor(0x4c000000);

            // Trims the initial frame to 16:9 when it is wider, using the default horizontal
            // layout mode, because no MSG_RECONFIGURE has been handled yet.
            Rect frame = adjustSurfaceFrame(holder.getSurfaceFrame());

            mPresenter.notifyScreenChange(frame.width(), frame.height());
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case MSG_INVALIDATE:
                        // Rebuilds the frame from the stored raw infos without decoding bytes
                        // again; extras, resize and mode changes all use this.
                        format(mLastRawUpdate);

                        break;

                    case MSG_PROCESS:
                        process((byte[]) msg.obj);

                        break;

                    case MSG_DRAW:
                        draw();

                        break;

                    case MSG_NEW_STATE:
                        @SuppressWarnings("unchecked")
                        Collection<Clickable> newState = (Collection<Clickable>)
                                msg.obj;

                        update(newState);

                        break;

                    case MSG_ADD_EXTRA:
                        Clickable newExtra = (Clickable) msg.obj;

                        // put replaces an existing button with the same id, and the contains check
                        // keeps the order list free of duplicates.
                        mExtras.put(newExtra.getId(), newExtra);

                        if (!mOrderedExtras.contains(newExtra.getId())) {
                            mOrderedExtras.add(newExtra.getId());
                        }

                        sendEmptyMessage(MSG_INVALIDATE);

                        break;

                    case MSG_REMOVE_EXTRA:
                        mExtras.remove(msg.arg1);
                        // Integer.valueOf makes this List.remove(Object); a plain int would call
                        // remove(int index) and remove by position.
                        mOrderedExtras.remove(Integer.valueOf(msg.arg1));

                        sendEmptyMessage(MSG_INVALIDATE);

                        break;

                    case MSG_RESET:
                        mLastRawUpdate.clear();
                        mClickables.clear();
                        mExtras.clear();
                        mOrderedExtras.clear();

                        sendEmptyMessage(MSG_INVALIDATE);

                        break;

                    case MSG_CLEAR_EXTRAS:
                        mExtras.clear();
                        mOrderedExtras.clear();

                        sendEmptyMessage(MSG_INVALIDATE);

                        break;

                    case MSG_RESIZE:
                        // The presenter gets the raw surface size, and the invalidate re-formats
                        // the stored data for it.
                        mPresenter.notifyScreenChange(msg.arg1, msg.arg2);

                        sendEmptyMessage(MSG_INVALIDATE);

                        break;

                    case MSG_RECONFIGURE:

                        // -1 is the "leave unchanged" marker from the view's setters, so -1 itself
                        // can never be chosen as a mode.
                        if (msg.arg1 != -1) {
                            mExtrasLayoutMode = msg.arg1;
                        }

                        if (msg.arg2 != -1) {
                            mExtrasSizingMode = msg.arg2;
                        }

                        sendEmptyMessage(MSG_INVALIDATE);

                        break;

                    case MSG_SET_FLAGS:
                        // Only stores the flags; the change appears at the next draw, started by
                        // some other message.
                        mFlags = msg.arg1;

                        break;

                    default:
                        break;
                }
            }
        }

        /**
         * Process new binary clickable data.
         *
         * @param data binary data to process
         */
        private void process(byte[] data) {
            if (data != null) {
                // The processor takes its RawClickableInfo objects from mRawInfoPool, so every
                // collection it returns must later be released to that pool.
                Collection<RawClickableInfo> update = mProcessor.process(data);

                if (update != null) {
                    // Equality of the new collection with the stored one decides whether anything
                    // changed; a repeat is returned to the pool at once and nothing is redrawn.
                    if (update.equals(mLastRawUpdate)) {
                        // This is a repeat update (based on if the update
                        // collection is the same).

                        // Release all update clickables since they do not
                        // carry new information.
                        mRawInfoPool.releaseAll(update);
                    } else {
                        // This is a new update: release all old clickables.
                        mRawInfoPool.releaseAll(mLastRawUpdate);
                        // Old infos go back to the pool before the list is cleared, because
                        // clearing first would lose the references needed to release them.
                        mLastRawUpdate.clear();

                        // Track the last received update.
                        mLastRawUpdate.addAll(update);

                        format(update);
                    }
                }
            }
        }

        /**
         * Format the raw update to graphical bean information.
         */
        private void format(Collection<RawClickableInfo> rawUpdate) {
            if (rawUpdate != null) {
                // The presenter issues ClickableInfo objects from mInfoPool; they are released at
                // the end, once their values are copied into clickables.
                List<ClickableInfo> update = mPresenter.process(rawUpdate);

                if (update != null) {
                    List<Clickable> newFrame = new ArrayList<>(update.size() +
                            mExtras.size());

                    for (ClickableInfo info : update) {
                        ShapeClickable clickable = new ShapeClickable(info.id,
                                mShapeProvider);

                        // A clickable with the same id in the previous frame passes its state to
                        // the new object, so a press survives a data update.
                        Clickable previous = mClickables.get(clickable.getId());

                        // Carry over the state of the previous clickable
                        // with the same id.
                        if (previous != null && previous.getId() == clickable
                                .getId()) {
                            clickable.copy(previous);
                        } else {
                            clickable.setId(info.id);
                        }
                        // Shape and geometry are applied after copy, so the new data overrides
                        // whatever was copied from the previous clickable.
                        clickable.setShape(info.shape);

                        clickable.set(info.x, info.y, info.width,
                                info.height);
                        clickable.setFrameOffset(info.frameOffset);

                        newFrame.add(clickable);
                    }

                    // Extras come after generated clickables; if an id appears twice, the later
                    // entry wins in mClickables below.
                    for (Clickable extra : mExtras.values()) {
                        newFrame.add(extra);
                    }

                    mClickables.clear();

                    for (Clickable clickable : newFrame) {
                        mClickables.put(clickable.getId(), clickable);
                    }

                    mInfoPool.releaseAll(update);

                    draw();
                }
            }
        }

        /**
         * Applies enabled, pressed and selected from the UI thread's objects to the clickables
         * with the same ids; unknown ids are ignored, then the frame is redrawn.
         */
        private void update(Collection<Clickable> newState) {
            if (newState != null) {
                for (Clickable info : newState) {
                    Clickable clickable = mClickables.get(info.getId());

                    if (clickable != null) {
                        // Apply the state of the UI thread's clickable to
                        // its counterpart.
                        clickable.setEnabled(info.isEnabled());
                        clickable.setPressed(info.isPressed());
                        clickable.setSelected(info.isSelected());
                    }
                }

                draw();
            }
        }

        /**
         * Perform rendering of the clickables managed by this renderer.
         */
        private void draw() {
            if (mHolder != null) {
                // Layout runs first so extra positions and the panel are current before pixels are
                // drawn.
                layout();

                Canvas canvas = null;

                try {
                    // lockCanvas returns null when the surface cannot be drawn, so drawing is
                    // skipped, but the frame is still published.
                    canvas = mHolder.lockCanvas();

                    if (canvas != null) {
                        doDraw(canvas);
                    }
                } finally {
                    if (canvas != null) {
                        // Posting in finally guarantees a locked canvas is always released, even
                        // if drawing throws.
                        mHolder.unlockCanvasAndPost(canvas);
                    }
                }

                publishFrame();
            }
        }

        /**
         * In horizontal mode, trim a frame wider than 16:9 to a centered
         * 16:9 region.
         */
        private Rect adjustSurfaceFrame(final Rect frame) {
            float right = frame.right;
            float left = frame.left;
            float top = frame.top;
            float bottom = frame.bottom;
            // Example: a 2400 × 1080 frame has ratio 2.22 > 1.78; expectWidth = 1080 / 9 × 16 =
            // 1920, slack = 240, giving left 238 and right 2162, about 2 px wider than 16:9 on
            // each side.
            float actualRatio = (right - left) / (bottom - top);
            float expectedRatio = (float) 16 / 9;

            Rect adjustedFrame = new Rect();

            switch (mExtrasLayoutMode) {
                case ClickableSurfaceView.EXTRAS_LAYOUT_HORIZONTAL:
                    if (actualRatio > expectedRatio) {
                        adjustedFrame.top = frame.top;
                        adjustedFrame.bottom = frame.bottom;
                        // Integer division truncates before the multiply: a height of 1000 gives
                        // 111 × 16 = 1776, not 1777.
                        int expectWidth = (frame.bottom - frame.top) / 9 * 16;
                        int actualWidth = frame.right - frame.left;
                        int slack = (actualWidth - expectWidth) / 2;
                        adjustedFrame.right = frame.right - slack + 2;
                        adjustedFrame.left = frame.left + slack - 2;
                    } else {
                        // Returns the same Rect object passed in; a layout mode other than the two
                        // named ones returns the new, empty Rect.
                        adjustedFrame = frame;
                    }
                    break;
                case ClickableSurfaceView.EXTRAS_LAYOUT_VERTICAL:
                    adjustedFrame = frame;
                    break;
            }

            return adjustedFrame;
        }

        private void layout() {
            if (mHolder != null) {
                Rect surfaceFrame = adjustSurfaceFrame(mHolder.getSurfaceFrame());

                if (surfaceFrame != null) {
                    // Generated clickables are the current frame minus every extra id, so their
                    // bounds set where the extras go.
                    Map<Integer, Clickable> generated = new HashMap<>(mClickables);

                    for (Integer id : mExtras.keySet()) {
                        generated.remove(id);
                    }

                    // Starting from inverted extremes makes the first clickable's bounds replace
                    // every side.
                    Rect generatedFrame = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE,
                            Integer.MIN_VALUE, Integer.MIN_VALUE);

                    generatedFrame = addGeneratedBounds(generatedFrame, surfaceFrame,
                            generated.values());

                    generatedFrame = layoutExtras(generatedFrame);

                    // The panel runs from the top edge to the surface's right edge and is padded
                    // left and down by the right margin: surface right 1920, frame left 1500,
                    // right 1880, bottom 300 gives a margin of 40 and a panel of (1460, 0, 1920,
                    // 340).
                    mPanelRegion.set(generatedFrame.left - (surfaceFrame.right -
                                    generatedFrame.right),
                            0, surfaceFrame.right, generatedFrame.bottom +
                                    (surfaceFrame.right - generatedFrame.right));
                }
            }
        }

        /**
         * Grows the given Rect in place to the union of all non-null bounds and returns that same
         * object.
         */
        private Rect addGeneratedBounds(@NonNull Rect frame, @NonNull Rect surfaceFrame,
                                        @NonNull Collection<Clickable> generated) {
            boolean hasChanges = false;

            for (Clickable clickable : generated) {
                if (clickable != null) {
                    if(clickable.getBounds().left < frame.left) {
                        frame.left = clickable.getBounds().left;

                        hasChanges = true;
                    }

                    if(clickable.getBounds().top < frame.top) {
                        frame.top = clickable.getBounds().top;

                        hasChanges = true;
                    }

                    if(clickable.getBounds().right > frame.right) {
                        frame.right = clickable.getBounds().right;

                        hasChanges = true;
                    }

                    if(clickable.getBounds().bottom > frame.bottom) {
                        frame.bottom = clickable.getBounds().bottom;

                        hasChanges = true;
                    }
                }
            }

            // No side moved, for example with an empty collection: bottom becomes 0 and right sits
            // 10 px inside the surface, while left stays Integer.MAX_VALUE until layoutExtras
            // pulls it left.
            if(!hasChanges) {
                // Have minimum bounds to render control buttons.
                frame.bottom = 0;
                frame.right = surfaceFrame.right - 10;
            }

            return frame;
        }

        private Rect layoutExtras(@NonNull Rect frame) {
            switch(mExtrasLayoutMode) {
                case ClickableSurfaceView.EXTRAS_LAYOUT_VERTICAL:
                    for (Integer id : mOrderedExtras) {
                        Clickable clickable = mExtras.get(id);

                        if (clickable != null) {
                            // Each extra's top is set to the current frame bottom, and the bottom
                            // is then moved to that extra's bounds bottom when it is larger.
                            clickable.setY(frame.bottom);

                            if (clickable.getBounds().bottom > frame.bottom) {
                                frame.bottom = clickable.getBounds().bottom;
                            }

                            // A negative frame width, left at Integer.MAX_VALUE from
                            // addGeneratedBounds, always takes this branch, so left ends one extra
                            // width before the right edge.
                            if(clickable.getWidth() > frame.right - frame.left) {
                                // Need to reduce "previous element" size
                                frame.left = frame.right - clickable.getWidth();
                            }
                        }
                    }

                    for (Integer id : mOrderedExtras) {
                        Clickable clickable = mExtras.get(id);

                        if (clickable instanceof TextClickable) {
                            TextClickable textClickable = (TextClickable) clickable;

                            // ALIGN_CENTER passes the frame's midpoint as X, ALIGN_RIGHT the point
                            // one width before the right edge, and any other alignment the left
                            // edge.
                            switch (textClickable.getTextAlignment()) {
                                case TextClickable.ALIGN_CENTER:
                                    textClickable.setX(frame.left + frame.width() / 2);
                                    break;
                                case TextClickable.ALIGN_RIGHT:
                                    textClickable.setX(frame.right - textClickable.getWidth());
                                    break;
                                default:
                                    textClickable.setX(frame.left);
                                    break;
                            }

                        } else {
                            // Non-text extras are centred: frame width 400 and extra width 100 put
                            // X at left + 150.
                            clickable.setX(frame.left + (frame.width() - clickable.getWidth()) / 2);
                        }
                    }

                    break;
                case ClickableSurfaceView.EXTRAS_LAYOUT_HORIZONTAL:
                default:
                    int maxWidth = getExtrasMaxWidth();
                    int totalWidth = getExtrasTotalWidth(maxWidth);
                    int maxHeight = getExtrasMaxHeight();
                    // The row starts below the generated clickables and is as tall as the tallest
                    // extra.
                    int currentY = frame.bottom;

                    frame.bottom = currentY + maxHeight;

                    int currentX;

                    // A row wider than the frame pushes the frame's left edge so the row ends at
                    // the right edge; otherwise it is centred: frame 100 to 500, row 300 gives a
                    // start X of 150.
                    if(totalWidth > frame.right - frame.left) {
                        frame.left = frame.right - totalWidth;
                        currentX = frame.left;
                    } else {
                        currentX = frame.left + (frame.width() - totalWidth) /
                                2;
                    }

                    for (Integer id : mOrderedExtras) {
                        Clickable clickable = mExtras.get(id);

                        if (clickable != null) {
                            // Centres each extra in the row: row height 60 and extra height 40
                            // give a 10 px offset.
                            clickable.setY(currentY + (maxHeight - clickable.getHeight()) / 2);

                            int slotWidth = getExtraSlotWidth(clickable, maxWidth);

                            if (clickable instanceof TextClickable) {
                                TextClickable textClickable = (TextClickable) clickable;

                                switch (textClickable.getTextAlignment()) {
                                    case TextClickable.ALIGN_CENTER:
                                        // For a text extra, ALIGN_CENTER gets the slot's midpoint
                                        // and ALIGN_RIGHT the slot's right edge as X.
                                        textClickable.setX(currentX + slotWidth / 2);
                                        break;
                                    case TextClickable.ALIGN_RIGHT:
                                        textClickable.setX(currentX + slotWidth);
                                        break;
                                    default:
                                        textClickable.setX(currentX);
                                        break;
                                }

                                currentX += slotWidth;
                            } else {
                                clickable.setX(currentX + (slotWidth - clickable.getWidth()) / 2);
                            }
                        }
                    }
                    break;
            }

            return frame;
        }

        private int getExtrasMaxHeight() {
            int maxHeight = 0;

            // Iterates the ordered id list and skips ids with no button in mExtras; with no extras
            // the result is 0.
            for (Integer id : mOrderedExtras) {
                Clickable clickable = mExtras.get(id);

                if(clickable != null && maxHeight < clickable.getHeight()) {
                    maxHeight = clickable.getHeight();
                }
            }

            return maxHeight;
        }

        private int getExtrasMaxWidth() {
            int maxWidth = 0;

            for (Integer id : mOrderedExtras) {
                Clickable clickable = mExtras.get(id);

                if(clickable != null && maxWidth < clickable.getWidth()) {
                    maxWidth = clickable.getWidth();
                }
            }

            return maxWidth;
        }

        private int getExtrasTotalWidth(int maxWidth) {
            int totalWidth = 0;

            // Widths 80, 120 and 100 give 360 under MATCH_LARGEST (3 × 120) and 300 under
            // WRAP_CONTENT; unknown modes act as WRAP_CONTENT.
            switch(mExtrasSizingMode) {
                case EXTRAS_SIZING_MATCH_LARGEST:
                    // Counts every id in the order list, including any without an entry in
                    // mExtras.
                    totalWidth = maxWidth * mOrderedExtras.size();

                    break;
                case EXTRAS_SIZING_WRAP_CONTENT:
                default:
                    for(Integer id : mOrderedExtras) {
                        Clickable clickable = mExtras.get(id);

                        if(clickable != null) {
                            totalWidth += clickable.getWidth();
                        }
                    }
                    break;
            }

            return totalWidth;
        }

        /**
         * Under MATCH_LARGEST every slot is the widest extra's width; otherwise a slot is the
         * extra's own width.
         */
        private int getExtraSlotWidth(Clickable clickable, int maxWidth) {
            int slotWidth = clickable.getWidth();

            switch(mExtrasSizingMode) {
                case EXTRAS_SIZING_MATCH_LARGEST:
                    slotWidth = maxWidth;
                    break;
                case EXTRAS_SIZING_WRAP_CONTENT:
                default:
                    break;
            }

            return slotWidth;
        }

        private void doDraw(@NonNull Canvas c) {
            // Prepare a clean canvas for rendering.
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // Check flags, then render. Skip if rendering is disabled.
            if (!checkFlag(FLAG_NO_RENDER)) {
                // Drawing the panel first keeps every clickable on top of it; clickables are drawn
                // in HashMap order, which is not fixed.
                c.drawRect(mPanelRegion, mPaint);

                for (Clickable clickable : mClickables.values()) {
                    clickable.draw(c);
                }
            }
        }

        /**
         * Pass the final renderered frame to the UI thread to keep state
         * information in sync. For example, some clickables may be pressed
         * when clicked so the next render should maintain that state.
         */
        private void publishFrame() {
            // Sends a new list so later changes to mClickables do not change the UI thread's
            // collection.
            mSurfaceHandler.obtainMessage(MSG_NEW_FRAME, new ArrayList<>
                    (mClickables.values())).sendToTarget();
        }

        /**
         * Determine whether a flag is set.
         *
         * @param flag flag to check
         */
        private boolean checkFlag(int flag) {
            // Reads the Renderer's own copy of the flags, set by MSG_SET_FLAGS, and never the
            // view's field.
            return (mFlags & flag) != 0;
        }
    }
}
