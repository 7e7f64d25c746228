// Stand-in for MaterialSearchView (com.miguelcatalan.materialsearchview): a search box built in code, a query field over a suggestions list, hidden until showSearch.
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Typing tells the OnQueryTextListener of each change; the search key, or a suggestion tap with
 * submit on click, submits the query. Showing and closing tell the SearchViewListener.
 */
public class MaterialSearchView extends FrameLayout {
    private final EditText mQueryField;
    private final ListView mSuggestionList;

    private OnQueryTextListener mOnQueryTextListener;
    private SearchViewListener mSearchViewListener;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private boolean mSubmitOnClick;
    private boolean mIsSearchOpen;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    /**
     * In this stub only FrameLayout reads attrs. The library's MaterialSearchView also reads its
     * own styled attributes, such as the search background and hint, from them.
     */
    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);

        // The box holds only the query field and the suggestion list. The library's view also has
        // back, clear and voice buttons.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        mQueryField = new EditText(context);
        mQueryField.setSingleLine();
        mQueryField.setTextColor(Color.BLACK);
        mQueryField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mQueryField.setHint(android.R.string.search_go);
        mQueryField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mOnQueryTextListener != null) {
                    mOnQueryTextListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mQueryField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submitQuery();
                return true;
            }
        });
        layout.addView(mQueryField, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        mSuggestionList = new ListView(context);
        mSuggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(parent, view, position, id);
                } else {
                    setQuery(String.valueOf(parent.getItemAtPosition(position)), mSubmitOnClick);
                }
            }
        });
        layout.addView(mSuggestionList, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
    }

    public void setAdapter(ListAdapter adapter) {
        mSuggestionList.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        mOnQueryTextListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        mSearchViewListener = listener;
    }

    /**
     * Whether a tapped suggestion is submitted, when no item click listener is set.
     */
    public void setSubmitOnClick(boolean submit) {
        mSubmitOnClick = submit;
    }

    /**
     * Whether a long query is cut off with an ellipsis at its end.
     */
    public void setEllipsize(boolean ellipsize) {
        mQueryField.setEllipsize(ellipsize ? TextUtils.TruncateAt.END : null);
    }

    /**
     * Puts the text (null for none) in the query field, submitting it if asked and not empty.
     */
    public void setQuery(CharSequence query, boolean submit) {
        mQueryField.setText(query);
        mQueryField.setSelection(mQueryField.length());
        if (submit) {
            submitQuery();
        }
    }

    public boolean isSearchOpen() {
        return mIsSearchOpen;
    }

    /**
     * Shows the box with the query field focused; the listener is told the current text, so the
     * suggestions for it show. There is no animation to run.
     */
    public void showSearch(boolean animate) {
        setVisibility(VISIBLE);
        mQueryField.requestFocus();
        if (!mIsSearchOpen) {
            mIsSearchOpen = true;
            if (mSearchViewListener != null) {
                mSearchViewListener.onSearchViewShown();
            }
        }
        if (mOnQueryTextListener != null) {
            mOnQueryTextListener.onQueryTextChange(mQueryField.getText().toString());
        }
    }

    public void closeSearch() {
        if (mIsSearchOpen) {
            mIsSearchOpen = false;
            mQueryField.clearFocus();
            setVisibility(GONE);
            if (mSearchViewListener != null) {
                mSearchViewListener.onSearchViewClosed();
            }
        }
    }

    private void submitQuery() {
        String query = mQueryField.getText().toString();
        if (!TextUtils.isEmpty(query.trim())) {
            if (mOnQueryTextListener == null || !mOnQueryTextListener.onQueryTextSubmit(query)) {
                closeSearch();
            }
        }
    }

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }
}
