/*
 * Builds one onboarding slide view from a layout mode and resource ids passed in as fragment
 * arguments. newInstance packs the mode, a string id, two drawable ids and an integer tag into the
 * arguments bundle. onCreateView reads them back, picks one of three layouts from the mode and
 * fills in only the views that layout uses. The tag is attached to the root view so code holding
 * the view can tell slides apart.
 */
package com.welvanex.SportsTrekker.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.util.AppLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class IntroSlideFragment extends Fragment {

    public static final  int    LAYOUT_MODE_A   = 0;
    public static final  int    LAYOUT_MODE_B   = 1;
    public static final  int    LAYOUT_MODE_C   = 2;
    private static final String KEY_LAYOUT_MODE = "intro_slide_layout_mode";
    private static final String KEY_TEXT        = "intro_slide_text";
    private static final String KEY_IMAGE_A     = "intro_slide_image_a";
    private static final String KEY_IMAGE_B     = "intro_slide_image_b";
    private static final String KEY_TAG         = "intro_slide_tag";

    public static final  int    NO_TAG          = -1;
    private static final String TAG             = "IntroSlideFragment";

    /**
     * The values go into the arguments bundle rather than into fields, so the framework can
     * restore them when it recreates the fragment. The tag may be NO_TAG when the caller needs
     * none.
     */
    public static IntroSlideFragment newInstance(@LayoutMode int layoutMode, @StringRes int text, @DrawableRes int imageA, @DrawableRes int imageB, int tag) {
        Bundle args = new Bundle();
        args.putInt(KEY_LAYOUT_MODE, layoutMode);
        args.putInt(KEY_TEXT, text);
        args.putInt(KEY_IMAGE_A, imageA);
        args.putInt(KEY_IMAGE_B, imageB);
        args.putInt(KEY_TAG, tag);

        IntroSlideFragment fragment = new IntroSlideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "(onCreate) called");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // With no arguments an empty bundle is used, so every read below falls back to its
        // default: mode B, tag NO_TAG and resource id 0.
        if(bundle == null) {
            bundle = new Bundle();
        }

        @LayoutMode int layoutMode = bundle.getInt(KEY_LAYOUT_MODE, LAYOUT_MODE_B);
        Context context = getContext();

        int layoutId;
        switch(layoutMode) {
            case LAYOUT_MODE_A:
                layoutId = R.layout.fragment_intro_slide_a;
                break;
            case LAYOUT_MODE_C:
                layoutId = R.layout.fragment_intro_slide_c;
                break;
            case LAYOUT_MODE_B:
                layoutId = R.layout.fragment_intro_slide_b;
                break;
            // Any mode other than the three constants yields no view at all, so nothing is shown
            // for this fragment.
            default:
                return null;
        }

        View fragmentView = inflater.inflate(layoutId, container, false);
        // The int is boxed to an Integer, so a reader of the tag gets an Integer, which is NO_TAG
        // when the key was never set.
        fragmentView.setTag(bundle.getInt(KEY_TAG, NO_TAG));

        // Layout A only carries the tag; B shows text and image A; C additionally shows image B
        switch(layoutMode) {
            case LAYOUT_MODE_B:
                break;
            // Mode C sets image B here and then leaves the switch for the shared text and image A
            // code below, just as mode B does.
            case LAYOUT_MODE_C:
                int imageBRes = bundle.getInt(KEY_IMAGE_B, 0);

                Drawable imageB = ContextCompat.getDrawable(context, imageBRes);
                ImageView imageViewB = (ImageView) fragmentView.findViewById(R.id.introSlide_image_b);
                imageViewB.setImageDrawable(imageB);
                break;
            // Mode A is the only valid mode that reaches this point, and it returns before any
            // text or image A lookup.
            default:
                return fragmentView;
        }

        // Modes B and C both need real string and drawable ids in the arguments, because a
        // resource id of 0 never names a resource.
        int textRes = bundle.getInt(KEY_TEXT, 0);
        int imageARes = bundle.getInt(KEY_IMAGE_A, 0);
        String text = getString(textRes);

        Drawable imageA = ContextCompat.getDrawable(context, imageARes);

        TextView textView = (TextView) fragmentView.findViewById(R.id.introSlide_text);
        ImageView imageViewA = (ImageView) fragmentView.findViewById(R.id.introSlide_image_a);

        textView.setText(text);
        imageViewA.setImageDrawable(imageA);

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        AppLog.d(TAG, "(onDestroyView) called");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        AppLog.d(TAG, "(onDestroy) called");
        super.onDestroy();
    }

    /**
     * Source-retention IntDef: lint flags an int argument that is not one of the three constants,
     * and nothing is checked at runtime.
     */
    @IntDef({LAYOUT_MODE_A, LAYOUT_MODE_B, LAYOUT_MODE_C})
    @Retention(RetentionPolicy.SOURCE)
    public @interface LayoutMode {}
}
