package com.welvanex.kmsdkcorekit.sdkinternal.jswidget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.welvanex.kmsdkcorekit.sdkinternal.fragment.WelvanexWebViewFragment;
import com.welvanex.kmsdkcorekit.widget.WelvanexWidgetListener;

import java.util.List;

/*

The PagerAdapter that serves up the WelvanexWebViewFragments for the tab widgets.

NOTE: FragmentPagerAdapter.finishUpdate() can throw a NullPointerException,
      which is caught in finishUpdate() below.

*/

public class TabWidgetsPagerAdapter extends FragmentPagerAdapter {
    private final static String TAG = "TabWidgetsPagerAdapter";

    private List<WelvanexWebViewFragment> mWelvanexWebViewFragmentList;
    private WelvanexWidgetListener mWelvanexWidgetListener;

    // NOTE: the setWidgetListener() method should be called by the owner of the ViewPager, and is
    // used to give this PagerAdapter instance a copy of whatever object implements the
    // WelvanexWidgetListener interface, which it then sets via calls to WelvanexWebViewFragment.setWidgetListener().

    public TabWidgetsPagerAdapter(FragmentManager fm, List<WelvanexWebViewFragment> welvanexWebViewFragmentList) {
        super(fm);
        this.mWelvanexWebViewFragmentList = welvanexWebViewFragmentList;
    }

    public Fragment getItem(int position) {
        Fragment fragment = null;

        if (mWelvanexWebViewFragmentList != null) {
            fragment = mWelvanexWebViewFragmentList.get(position);
            ((WelvanexWebViewFragment)fragment).setWidgetListener(mWelvanexWidgetListener);
        }

        return fragment;
    }

    public int getCount() {
        return mWelvanexWebViewFragmentList != null ? mWelvanexWebViewFragmentList.size() : 0;
    }


    public CharSequence getPageTitle(int position) {
        return null;
    }

    public void setWidgetListener(WelvanexWidgetListener listener) {
        mWelvanexWidgetListener = listener;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        try{
            super.finishUpdate(container); //is where the potential NPE's are thrown
        } catch (NullPointerException nullPointerException) {
            System.out.println("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
        }
    }
}
