/*
 * Lets the user pick at most one category from a list loaded by a CategoryProvider and returns it
 * to the caller as a result extra under KEY_CATEGORY. onCreate seeds the selection from saved
 * state or, on first launch, from the starting intent, then requests the list and disables the
 * select button behind a progress bar. Provider callbacks rebuild the flexbox of CategoryTextView
 * chips, each tap toggles a chip through onCategorySelected, and the select button returns the
 * chosen category or, with none chosen, the list's default category.
 */
package com.welvanex.SportsTrekker.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.android.flexbox.FlexboxLayout;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.data.Category;
import com.welvanex.SportsTrekker.provider.CategoryProvider;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.widget.CategoryTextView;

import java.util.ArrayList;
import java.util.List;

public class SelectCategoryActivity
        extends AppCompatActivity
        implements CategoryProvider.Subscriber, CategoryTextView.OnCategorySelectedListener,
        View.OnClickListener {

    /**
     * Data category key.
     */
    public static final String KEY_CATEGORY = "select_category_category";

    /**
     * Minimum categories required to be selected.
     */
    private static final int MIN_SELECTABLE_CATEGORIES = 0;

    /**
     * Maximum categories to be selected.
     */
    private static final int MAX_SELECTABLE_CATEGORIES = 1;

    // Selected and default categories
    private ArrayList<Category> mCategoriesSelected;
    /**
     * Set by buildCategoryList from the category flagged as default and used by saveAndExit when
     * nothing is selected; it stays null until such a list has been built.
     */
    private Category mDefaultCategory;

    // Extra components
    private FlexboxLayout mFlexboxLayout;

    // Feedback components
    private ProgressBar mProgressBar;
    private Button mSelectButton;

    // Logging tag
    private static final String TAG = "EditChannelActivity";

    @Override
    protected void onCreate(Bundle args) {
        super.onCreate(args);
        AppLog.d(TAG, "(onCreate) called");

        // Initialize stuff
        mCategoriesSelected = new ArrayList<Category>();

        // Set layout
        setContentView(R.layout.activity_select_category);

        // Set action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Retrieve components
        mFlexboxLayout = (FlexboxLayout) findViewById(R.id.selectCategory_flexbox);
        mProgressBar = (ProgressBar) findViewById(R.id.selectCategory_progressBar);
        mSelectButton = (Button) findViewById(R.id.selectCategory_saveButton);
        mSelectButton.setOnClickListener(this);

        // Retrieve current category from orientation state
        if (args != null) {
            // Saved state is read first so a rotation keeps the user's latest pick rather than the
            // one the screen was opened with.
            Category category = args.getParcelable(KEY_CATEGORY);
            if (category != null) {
                mCategoriesSelected.add(category);
            }
        }

        // Add from intent configuration
        Intent intent = getIntent();
        // The intent supplies the initial entry only when there is no saved state.
        if (args == null && intent != null && intent.hasExtra(KEY_CATEGORY)) {
            Category category = intent.getParcelableExtra(KEY_CATEGORY);
            mCategoriesSelected.add(category);
        }

        // Create provider to request category list
        CategoryProvider provider = new CategoryProvider(this);
        provider.setSubscriber(this);
        // The selection is filled before the list is requested, so buildCategoryList can mark
        // chips that are already chosen when the callback arrives.
        provider.obtainAll();

        // Provide feedback during loading
        displayLoadingFeedback();
    }

    @Override
    protected void onResume() {
        AppLog.d(TAG, "(onResume) called");
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!mCategoriesSelected.isEmpty()) {
            // Only the first entry is saved; the list never holds more than one entry, because
            // onCreate adds at most one and taps keep it within MAX_SELECTABLE_CATEGORIES.
            outState.putParcelable(KEY_CATEGORY, mCategoriesSelected.get(0));
        }
    }

    @Override
    protected void onDestroy() {
        AppLog.d(TAG, "(onDestroy) called");
        // Nulling the layout marks the screen as destroyed; each provider callback tests it and
        // skips building views for a finished activity.
        mFlexboxLayout = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Close this screen
            case android.R.id.home:
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onClick(View clicked) {
        switch (clicked.getId()) {
            // Save category selected
            case R.id.selectCategory_saveButton:
                saveAndExit();
                break;
        }
    }

    @Override
    public void onCategoriesObtained(List<Category> categories) {
        // Check if activity has not been destroyed
        if (mFlexboxLayout != null) {
            buildCategoryList(categories);
        }
    }

    @Override
    public void onCategoriesInvalidated(List<Category> categories) {
        // Check if activity has not been destroyed
        if (mFlexboxLayout != null) {
            buildCategoryList(categories);
        }
    }

    @Override
    public void onCategoriesCleared() {
        if (mFlexboxLayout != null) {
            buildCategoryList(new ArrayList<Category>());
        }
    }

    @Override
    public void onFailure(Exception exception) {
        AppLog.d(TAG, "(onFailure) " + exception);
        // Hiding the feedback re-enables the select button even though no chips were built, so
        // saveAndExit then falls back to mDefaultCategory, which is null unless an earlier list
        // supplied a default.
        hideLoadingFeedback();
    }

    @Override
    public void onCategorySelected(CategoryTextView view, Category category) {
        // Unselect previous tag
        if (mCategoriesSelected.contains(category) && mCategoriesSelected.size() >= MIN_SELECTABLE_CATEGORIES) {
            // With MIN_SELECTABLE_CATEGORIES at zero the size test always passes, so tapping a
            // chosen chip always unselects it and the selection can become empty.
            view.setDefaultBackground();
            mCategoriesSelected.remove(category);
        }
        // Verify maximum marks
        else {
            // If maximum marks reached, unselect previous categories
            if (mCategoriesSelected.size() == MAX_SELECTABLE_CATEGORIES) {
                // At the limit of one, every chip is reset instead of tracking which view was
                // chosen; the cast holds because buildCategoryList adds only CategoryTextView
                // children. Example: with [A] chosen, tapping B resets all chips, clears the list,
                // highlights B and stores [B]; tapping B again takes the first branch and leaves
                // [].
                for (int i = 0; i < mFlexboxLayout.getChildCount(); ++i) {
                    CategoryTextView categoryView = (CategoryTextView) mFlexboxLayout.getChildAt(i);
                    categoryView.setDefaultBackground();
                }
                mCategoriesSelected.clear();
            }

            // Set chosen category background
            view.setCategoryBackground();

            // Collect marked category
            mCategoriesSelected.add(category);
        }
    }

    private void buildCategoryList(List<Category> categories) {
        // Clear previous categories
        mFlexboxLayout.removeAllViews();

        // Hide loading feedback
        hideLoadingFeedback();

        // Every category is checked for the default flag, but only user-selectable, non-default
        // ones get a chip; the last constructor argument is true when the category is not in the
        // current selection. Example: for Run (selectable), Other (default) and Admin (not
        // selectable), only Run gets a chip and Other becomes mDefaultCategory; if several are
        // default, the last one wins.
        for (Category category : categories) {
            // Skip any non user selectable category
            if (category.getIsUserSelectable() && category.getIsDefault() == false) {
                // Create category view
                CategoryTextView categoryView = new CategoryTextView(this, this, category,
                        !mCategoriesSelected.contains(category));
                mFlexboxLayout.addView(categoryView);
            }

            // Store default category to use it as default
            if (category.getIsDefault()) {
                mDefaultCategory = category;
            }
        }
    }

    private void saveAndExit() {
        // Retrieve the first category chosen or the default if no selection was done
        Category category = mCategoriesSelected.isEmpty() ? mDefaultCategory
                : mCategoriesSelected.get(0);

        // Exit with result
        Intent intent = new Intent();
        // RESULT_OK is sent whether the value came from a tap or from the default fallback, so the
        // result code alone does not tell the caller which.
        intent.putExtra(KEY_CATEGORY, category);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void displayLoadingFeedback() {
        // Keeps the button disabled until a list or a failure arrives, so saveAndExit is not
        // reached before mDefaultCategory can be set.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        if (mSelectButton != null) {
            mSelectButton.setEnabled(false);
            mSelectButton.setClickable(false);
        }
    }

    private void hideLoadingFeedback() {
        // Runs on every rebuild and on failure, undoing displayLoadingFeedback.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        if (mSelectButton != null) {
            mSelectButton.setEnabled(true);
            mSelectButton.setClickable(true);
        }
    }
}
