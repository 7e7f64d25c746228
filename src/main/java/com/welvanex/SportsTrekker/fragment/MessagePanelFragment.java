/*
 * Base for fragments that show a message panel made of an image and a text. Subclasses supply the
 * panel view, and the protected helpers fill it and show or hide it. Each setter acts only on the
 * current view, so calls made before the view exists, or after it is destroyed, have no effect.
 */
package com.welvanex.SportsTrekker.fragment;

import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvanex.SportsTrekker.R;

public abstract class MessagePanelFragment extends Fragment {

    public MessagePanelFragment() { }

    /**
     * May return null, and setMessagePanelVisible then does nothing.
     */
    protected abstract View getMessagePanel();

    /**
     * A resource id of 0 clears the image. Any other id is loaded with the current context theme,
     * so themed attributes in the drawable resolve.
     */
    protected void setMessagePanelDrawable(@DrawableRes int resId) {
        if(resId == 0) {
            setMessagePanelDrawable((Drawable) null);
        } else {
            setMessagePanelDrawable(ResourcesCompat.getDrawable(getResources(), resId, getContext().getTheme()));
        }
    }

    protected void setMessagePanelDrawable(Drawable drawable) {
        if(getView() != null) {
            ImageView image = (ImageView) getView().findViewById(R.id.messagePanel_image);
            image.setImageDrawable(drawable);
        }
    }

    protected void setMessagePanelText(@StringRes int resId) {
        if(resId == 0) {
            setMessagePanelText((String) null);
        } else {
            setMessagePanelText(getString(resId));
        }
    }

    protected void setMessagePanelText(String string) {
        if(getView() != null) {
            String text = string;
            // A null string clears the text by setting it to empty.
            text = (text == null) ? "" : text;

            TextView textView = (TextView) getView().findViewById(R.id.messagePanel_text);
            textView.setText(text);
        }
    }

    protected void setMessagePanelVisible(boolean visible) {
        View messagePanel = getMessagePanel();
        if(messagePanel == null) {
            return;
        }

        if(visible) {
            messagePanel.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the panel from the layout, so the surrounding views take up its space.
            messagePanel.setVisibility(View.GONE);
        }
    }
}
