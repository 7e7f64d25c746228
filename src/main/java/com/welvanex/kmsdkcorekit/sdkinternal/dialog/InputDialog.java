/*
 * Shows a borderless chat text-entry dialog pinned to the bottom of the screen, with the
 * keyboard's action set to send. Content and an editor-action listener can be set before or after
 * the dialog is created. Values set before onCreate are stored and applied there; values set
 * afterwards go straight to the existing EditText.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.welvanex.kmsdkcorekit.R;

public class InputDialog extends Dialog {
    private Context mContext;
    private EditText mEditText;
    private TextView.OnEditorActionListener mListener;
    private String mContent;

    public InputDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_chat_input);
        setCancelable(true);
        mEditText = findViewById(R.id.dialog_chat_input_text);
        mEditText.requestFocus();
        mEditText.setMinLines(1);
        mEditText.setMaxLines(4);
        // The character limit comes from an integer resource, so it can be changed without
        // touching this code.
        mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mContext.getResources().getInteger(R.integer.chat_input_max_character)) });
        mEditText.setHorizontallyScrolling(false);
        mEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // Applies a listener registered before the view existed; setOnEditorActionListener covers
        // the case after creation.
        if (mListener != null) {
            mEditText.setOnEditorActionListener(mListener);
        }
        if (!TextUtils.isEmpty(mContent)) {
            mEditText.setText(mContent);
            // Places the cursor after the prefilled text rather than at its start.
            mEditText.setSelection(mEditText.length());
        }
        // A ColorDrawable with colour 0 is fully transparent, so only the inflated layout is
        // drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Anchors the window to the bottom edge and stretches it to full width.
        lp.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
    }

    public void setContent(String content) {
        // Null or empty content is stored as "", so onCreate's isEmpty check skips prefilling in
        // both cases.
        mContent = TextUtils.isEmpty(content) ? "" : content;
        if (mEditText != null) {
            mEditText.setText(content);
        }
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        mListener = listener;
        if (mEditText != null) {
            mEditText.setOnEditorActionListener(mListener);
        }
    }
}
