/*
 * Bottom sheet offering up to six actions on a feed entry: share, copy link, follow, unfollow,
 * edit and delete. Callers set a listener for each action they want before the sheet's view is
 * created. onCreateView then wires up and makes visible only the buttons that have a non-null
 * listener. A click runs the matching listener by view id, then closes the sheet if it is showing.
 */
package com.welvanex.SportsTrekker.bottomsheet;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvanex.SportsTrekker.R;

public class FeedOptionsBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {
	private static final String TAG = "FeedOptionsBottomSheet";

	/**
	 * Callback with no arguments. Each action gets its own instance, so the callback needs no
	 * context.
	 */
	public interface OnButtonPressedListener {
		void onButtonPressed();
	}

	/**
	 * A null field means its button is neither given a click handler nor made visible in
	 * onCreateView.
	 */
	private OnButtonPressedListener mSharePressedListener;
	private OnButtonPressedListener mFollowPressedListener;
	private OnButtonPressedListener mUnfollowPressedListener;
	private OnButtonPressedListener mCopyLinkPressedListener;
	private OnButtonPressedListener mEditPressedListener;
	private OnButtonPressedListener mDeletePressedListener;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the dialog fragment adds the returned view itself.
		View v = inflater.inflate(R.layout.bottom_sheet_event, container, false);

		// Each button is shown and wired only when its listener exists. A listener set after this
		// point has no button until the view is created again.
		if (mSharePressedListener != null) {
			v.findViewById(R.id.bottom_sheet_event_share).setOnClickListener(this);
			v.findViewById(R.id.bottom_sheet_event_share).setVisibility(View.VISIBLE);
		}

		if (mCopyLinkPressedListener != null) {
			v.findViewById(R.id.bottom_sheet_event_copy_link).setOnClickListener(this);
			v.findViewById(R.id.bottom_sheet_event_copy_link).setVisibility(View.VISIBLE);
		}

		if (mFollowPressedListener != null) {
			v.findViewById(R.id.bottom_sheet_event_follow).setOnClickListener(this);
			v.findViewById(R.id.bottom_sheet_event_follow).setVisibility(View.VISIBLE);
		}

		if (mUnfollowPressedListener != null) {
			v.findViewById(R.id.bottom_sheet_event_unfollow).setOnClickListener(this);
			v.findViewById(R.id.bottom_sheet_event_unfollow).setVisibility(View.VISIBLE);
		}

		if (mEditPressedListener != null) {
			v.findViewById(R.id.bottom_sheet_event_edit).setOnClickListener(this);
			v.findViewById(R.id.bottom_sheet_event_edit).setVisibility(View.VISIBLE);
		}

		if (mDeletePressedListener != null) {
			v.findViewById(R.id.bottom_sheet_event_delete).setOnClickListener(this);
			v.findViewById(R.id.bottom_sheet_event_delete).setVisibility(View.VISIBLE);
		}

		return v;
	}

	@Override public void onClick(View v) {
		// Dispatch goes by the clicked view's id. An id with no matching case runs no listener but
		// still reaches the dismiss below.
		switch (v.getId()) {
			case R.id.bottom_sheet_event_share:
				// The listener is checked again because a setter may have cleared it after the
				// button was wired. In that case the click only closes the sheet.
				if (mSharePressedListener != null) {
					mSharePressedListener.onButtonPressed();
				}
				break;
			case R.id.bottom_sheet_event_follow:
				if (mFollowPressedListener != null) {
					mFollowPressedListener.onButtonPressed();
				}
				break;
			case R.id.bottom_sheet_event_unfollow:
				if (mUnfollowPressedListener != null) {
					mUnfollowPressedListener.onButtonPressed();
				}
				break;
			case R.id.bottom_sheet_event_copy_link:
				if (mCopyLinkPressedListener != null) {
					mCopyLinkPressedListener.onButtonPressed();
				}
				break;
			case R.id.bottom_sheet_event_edit:
				if (mEditPressedListener != null) {
					mEditPressedListener.onButtonPressed();
				}
				break;
			case R.id.bottom_sheet_event_delete:
				if (mDeletePressedListener != null) {
					mDeletePressedListener.onButtonPressed();
				}
				break;
		}

		// The listener has already run by this point. dismiss is called only while the sheet is
		// showing.
		if (isVisible()) {
			dismiss();
		}
	}

	/**
	 * This and the other setters take effect on the buttons only if called before onCreateView.
	 */
	public void setShareButtonListened(OnButtonPressedListener mSharePressedListener) {
		this.mSharePressedListener = mSharePressedListener;
	}

	public void setFollowButtonListener(OnButtonPressedListener mFollowPressedListener) {
		this.mFollowPressedListener = mFollowPressedListener;
	}

	public void setUnfollowButtonListener(OnButtonPressedListener mUnfollowPressedListener) {
		this.mUnfollowPressedListener = mUnfollowPressedListener;
	}

	public void setCopyLinkButtonListener(OnButtonPressedListener mCopyLinkPressedListener) {
		this.mCopyLinkPressedListener = mCopyLinkPressedListener;
	}

	public void setEditButtonListened(OnButtonPressedListener mEditPressedListener) {
		this.mEditPressedListener = mEditPressedListener;
	}

	public void setDeleteButtonListened(OnButtonPressedListener mDeletePressedListener) {
		this.mDeletePressedListener = mDeletePressedListener;
	}

}
