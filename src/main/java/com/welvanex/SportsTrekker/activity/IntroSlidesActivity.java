/*
 * Shows a four-slide onboarding pager and, on leaving it, marks the tutorial as seen and may
 * launch an Intent supplied by the caller. onCreate wires up the pager, its adapter and a page
 * transformer. The transformer fades shared overlay views and controls as slides 0 and 3 scroll.
 * Next moves one slide forward, or calls exit on the last slide; both skip buttons call exit
 * directly. exit uses up any deep link stored in the startup preferences by copying it onto the
 * target Intent as extras, and it always finishes the activity.
 */
package com.welvanex.SportsTrekker.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.welvanex.SportsTrekker.MainActivity;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.fragment.IntroSlideFragment;
import com.welvanex.SportsTrekker.manager.PreferencesManager;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.AppsFlyerUtil;

import io.branch.referral.Branch;

import org.json.JSONObject;

public class IntroSlidesActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "IntroSlidesActivity";
    private static final String EXTRA_TARGET = "extra_target";
    /**
     * newIntent sets this flag alongside EXTRA_TARGET. onCreate reads the target only when the
     * flag is true, so a launch that bypasses newIntent has no target and exit just finishes.
     */
    private static final String EXTRA_EXPLICIT_TARGET = "extra_explicit_target";
    /**
     * Must match the number of cases in Adapter.getItem. onClick also uses it to detect the last
     * slide, index 3.
     */
    private static final int SLIDE_COUNT = 4;
    private static final int TOKEN_TYPE = 1;
    private static final int TOKEN_CONTENT= 2;
    /**
     * Flag in the default preferences that exit sets to true. exit reads its previous value to
     * report the tutorial-completed event only when the flag was absent or false.
     */
    public static final String PREF_KEY = PreferencesManager.newKey(PreferencesManager.Preferences.DEFAULT, "welvanex_intro_slides_viewed");

    private View mGrayView;
    private View mDarkControls;
    private View mNextButton;
    private View mSkipButton;
    private View mSkipButtonDark;
    private ViewPager mViewPager;

    /**
     * Intent started by exit; when null, exit only finishes. Deep-link extras are added to this
     * same object before it is started.
     */
    private Intent mTarget;

    public static Intent newIntent(Context context, @Nullable Intent target) {
        Intent i =  new Intent(context, IntroSlidesActivity.class);
        // target may be null. The explicit flag is still set, so onCreate then stores null.
        i.putExtra(EXTRA_TARGET, target);
        i.putExtra(EXTRA_EXPLICIT_TARGET, true);
        return i;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Starts a Branch session each time the activity becomes visible. exit later reads the
        // first referring params from this same singleton.
        Branch branch = Branch.getInstance(getApplicationContext());
        branch.initSession();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "(onCreate) called");
        setContentView(R.layout.activity_intro_slides);

        mGrayView = findViewById(R.id.introSlides_gray);
        mDarkControls = findViewById(R.id.introSlides_darkControls);
        mNextButton = findViewById(R.id.introSlides_nextButton);
        mSkipButton = findViewById(R.id.introSlides_skipButton);
        mSkipButtonDark = findViewById(R.id.introSlides_skipButtonDark);
        mViewPager = findViewById(R.id.introSlides_viewPager);
        mViewPager.setAdapter(new Adapter(getSupportFragmentManager()));
        mViewPager.setPageTransformer(false, new PageTransformer());

        mNextButton.setOnClickListener(this);
        mSkipButton.setOnClickListener(this);
        mSkipButtonDark.setOnClickListener(this);

        Intent intent = getIntent() != null ? getIntent() : new Intent();
        // Falls back to empty objects so the flag lookup below works even when the launch carried
        // no extras.
        Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();

        if (bundle.getBoolean(EXTRA_EXPLICIT_TARGET, false)) {
            mTarget = (Intent) bundle.getParcelable(EXTRA_TARGET);
        }
    }

    @Override
    public void onDestroy() {
        AppLog.d(TAG, "(onDestroy) called");
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.introSlides_skipButton: {
                exit();
                break;
            }
            case R.id.introSlides_skipButtonDark: {
                exit();
                break;
            }
            case R.id.introSlides_nextButton: {
                // At index 3 (SLIDE_COUNT - 1) Next acts like skip; from index 1, for example, it
                // moves to 2.
                if (mViewPager.getCurrentItem() >= (SLIDE_COUNT - 1)) {
                    exit();
                } else {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                }

                break;
            }
        }
    }

    private void exit() {
        // Read before the write below, so the completion event fires only on the first exit after
        // the flag was absent or false.
        final boolean tutorialCompletedState = PreferencesManager.getPreferences(PreferencesManager.Preferences.DEFAULT).getBoolean(PREF_KEY, false);

        if (!tutorialCompletedState) {
            AppsFlyerUtil.completedTutorial(this);
        }

        PreferencesManager.getPreferences(PreferencesManager.Preferences.DEFAULT).edit().putBoolean(PREF_KEY, true).apply();

        if (mTarget != null) {
            SharedPreferences startupPref = PreferencesManager.getPreferences(PreferencesManager.Preferences.STARTUP);
            // "na" marks a missing value. Both values must be present before any deep link is
            // attached.
            String dpType = startupPref.getString(MainActivity.PREF_DEEPLINK_TYPE, "na");
            String dpContent = startupPref.getString(MainActivity.PREF_DEEPLINK_CONTENT, "na");

            AppLog.d(TAG, "(exit) DEEPLINK_TYP(" + dpType + ") DEEPLINK_CONTENT(" + dpContent + ")");

            // Removed before use so a stored deep link is applied to at most one launch of the
            // target.
            startupPref.edit()
                    .remove(MainActivity.PREF_DEEPLINK_TYPE)
                    .remove(MainActivity.PREF_DEEPLINK_CONTENT)
                    .apply();

            if (!dpType.equals("na") && !dpContent.equals("na")) {
                // The pair "branch"/"branch" is a marker meaning the real link comes from Branch's
                // first referring params, not from these stored strings.
                if (dpType.equals("branch") && dpContent.equals("branch")) {
                    Branch branch = Branch.getInstance(getApplicationContext());
                    JSONObject json = branch.getFirstReferringParams();
                    if (json != null) {
                        boolean clickedBranchLink = json.optBoolean("+clicked_branch_link");
                        if (clickedBranchLink) {
                            String deepLinkPath = json.optString("$deeplink_path");
                            // A leading slash yields an empty first element, so "/team/42" splits
                            // to ["", "team", "42"], giving type "team" and content "42". A path
                            // with fewer than three parts adds no extras.
                            String[] deepLink = deepLinkPath.split("/");
                            if (deepLink.length >= 3) {
                                mTarget.putExtra("extra_has_deep_link", true);
                                mTarget.putExtra("extra_deep_link_type", deepLink[1]);
                                mTarget.putExtra("extra_deep_link_content", deepLink[2]);
                                AppLog.d(TAG, "(exit) start activity with Branch IO deeplink (" + dpType + ":" + dpContent + ")");
                            }
                        }
                    }
                } else {
                    mTarget.putExtra("extra_has_deep_link", true);
                    mTarget.putExtra("extra_deep_link_type", dpType);
                    mTarget.putExtra("extra_deep_link_content", dpContent);
                    AppLog.d(TAG, "(exit) start activity with AppsFlyer deeplink (" + dpType + ":" + dpContent + ")");
                }
            }
            // Started whether or not any deep-link extras were added.
            startActivity(mTarget);
        }

        // Runs in every case, so the slides do not stay on the back stack.
        finish();
    }

    /**
     * Builds each slide fragment from its position. getItem covers positions 0 to 3, the range
     * getCount allows.
     */
    private class Adapter extends FragmentPagerAdapter {

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            // First argument is the slide type passed to IntroSlideFragment
            switch (position) {
                case 0: {
                    // Slide 0 uses type 0 with every resource argument set to 0. Slides 1 and 3
                    // share type 1 with one image, and slide 2 uses type 2 with two images.
                    fragment = IntroSlideFragment.newInstance(0, 0, 0, 0, position);
                    break;
                }
                case 1: {
                    fragment = IntroSlideFragment.newInstance(1, R.string.intro_slide_2, R.drawable.welvanex_intro_2, 0, position);
                    break;
                }
                case 2: {
                    fragment = IntroSlideFragment.newInstance(2, R.string.intro_slide_3, R.drawable.welvanex_intro_3a, R.drawable.welvanex_intro_3b, position);
                    break;
                }
                case 3: {
                    fragment = IntroSlideFragment.newInstance(1, R.string.intro_slide_4, R.drawable.welvanex_intro_4, 0, position);
                    break;
                }
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return SLIDE_COUNT;
        }
    }

    /**
     * ViewPager calls this for each attached page as it scrolls. position is the page's offset
     * from the current page: 0 when centered, -1 or 1 when one page away.
     */
    private class PageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View page, float position) {
            // Pages more than one page away are fully transparent.
            if (position < -1.0f || position > 1.0f) {
                page.setAlpha(0.0f);
            } else {
                page.setAlpha(1.0f);
                page.setTranslationX(position);
            }

            // The page's tag is read as its slide index. A missing or non-Integer tag gives -1,
            // which changes no shared views.
            final int pageIndex = (page.getTag() != null && page.getTag() instanceof Integer) ? (int) page.getTag() : -1;

            switch (pageIndex) {
                case 0: {
                    // For slide 0: centered gives 0, halfway off to the left (-0.5) gives 0.5,
                    // fully off to the left (-1 or less) gives 1, and any position right of center
                    // gives 0. So the gray view and dark controls fade in as the user leaves the
                    // first slide.
                    float alpha =
                            (position <= 0.0f && position >= -1.0f) ?
                            (position * -1.0f) :
                            (position > 0.0f) ?
                            (0.0f) :
                            (1.0f);

                    mGrayView.setAlpha(alpha);
                    mDarkControls.setAlpha(alpha);
                    break;
                }
                case 3: {
                    // For slide 3: one page to the right (1) or further gives 1, halfway in (0.5)
                    // gives 0.5, and centered or to the left gives 0. So these controls fade out
                    // as the last slide arrives.
                    float alpha =
                            ((position > 0.0f && position <= 1.0f) ?
                            (position) :
                            (position > 1.0f) ?
                            (1.0f) :
                            (0.0f));

                    mNextButton.setAlpha(alpha);
                    mSkipButton.setAlpha(alpha);
                    mSkipButtonDark.setAlpha(alpha);

                    // The skip buttons accept clicks only when almost fully visible (alpha above
                    // 0.99). Next keeps its click listener at any alpha.
                    mSkipButton.setEnabled(alpha > 0.99f);
                    mSkipButtonDark.setEnabled(alpha > 0.99f);
                    break;
                }
            }
        }
    }
}
