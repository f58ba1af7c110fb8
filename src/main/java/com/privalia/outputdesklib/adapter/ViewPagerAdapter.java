/*
 * Supplies the pages of a tabbed pager. Every page that getCount exposes is a Fragment_TicketList
 * that differs only by the status code in its arguments: three pages (O, P, H) in operator mode,
 * otherwise two (O, C). instantiateItem records each fragment's tag by position. Later getItem
 * calls for that position return the fragment the FragmentManager holds under that tag instead of
 * creating a new one. Page titles come from a ViewPagerCallback, which must be set before any
 * title is asked for.
 */
package com.privalia.outputdesklib.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.privalia.outputdesklib.Fragment_TicketList;
import com.privalia.outputdesklib.callback.ViewPagerCallback;
import com.privalia.outputdesklib.database.models.Ticket;
import com.privalia.srimaxutility.MyFragmentPagerAdapter;

import java.util.HashMap;
import java.util.Map;

public class ViewPagerAdapter extends MyFragmentPagerAdapter {

    /**
     * Position-to-tag map, filled only in instantiateItem.
     */
    private Map<Integer, String> _fragmentsTags = null;
    private FragmentManager fragmentManager = null;
    private Context myContext = null;

    private ViewPagerCallback viewPagerCallback = null;

    private boolean operator = false;

    /**
     * Fixed at construction: 3 in operator mode, 2 otherwise.
     */
    private short count;

    public ViewPagerAdapter(Context context, FragmentManager fm, boolean operator) {
        super(fm);
        myContext = context;
        fragmentManager = fm;
        _fragmentsTags = new HashMap<Integer, String>();
        this.operator = operator;

        if (operator) {
            count = 3;
        } else {
            count = 2;
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Once a tag is recorded for this position, the existing fragment is looked up by tag
        // instead of being instantiated again.
        if (_fragmentsTags.containsKey(position)) {
            return fragmentManager.findFragmentByTag(_fragmentsTags.get(position));
        } else {

            if (operator) {
                if (position == 0) {
                    Bundle args = new Bundle();
                    // The status code is stored under the Ticket.C_STATUS key; this value is the
                    // only difference between the list pages.
                    args.putString(Ticket.C_STATUS, "O");
                    return Fragment.instantiate(myContext, Fragment_TicketList.class.getName(), args);

                } else if (position == 1) {
                    Bundle args = new Bundle();
                    args.putString(Ticket.C_STATUS, "P");
                    return Fragment.instantiate(myContext, Fragment_TicketList.class.getName(), args);

                } else if (position == 2) {
                    Bundle args = new Bundle();
                    args.putString(Ticket.C_STATUS, "H");
                    return Fragment.instantiate(myContext, Fragment_TicketList.class.getName(), args);

                } else if (position == 3) {
                    return Fragment.instantiate(myContext, FragmentTwo.class.getName());

                } else if (position == 4) {
                    return Fragment.instantiate(myContext, FragmentOne.class.getName());
                }

            } else {
                if (position == 0) {
                    Bundle args = new Bundle();
                    args.putString(Ticket.C_STATUS, "O");
                    return Fragment.instantiate(myContext, Fragment_TicketList.class.getName(), args);

                } else if (position == 1) {
                    Bundle args = new Bundle();
                    args.putString(Ticket.C_STATUS, "C");
                    return Fragment.instantiate(myContext, Fragment_TicketList.class.getName(), args);

                }
            }
        }
        // Reached for any position the branches above do not handle.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles come entirely from the callback; none are stored here.
        return viewPagerCallback.getTitle(position);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Records the tag of the fragment returned by the superclass, so a later getItem for this
        // position finds it through the FragmentManager.
        _fragmentsTags.put(position, fragment.getTag());
        return fragment;
    }

    public void setViewPagerCallback(ViewPagerCallback callback) {
        viewPagerCallback = callback;
    }

    /**
     * A plain fragment whose whole content is a single blue view.
     */
    public static class FragmentTwo extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = new View(getActivity());
            view.setBackgroundColor(Color.BLUE);
            return view;
        }
    }

    /**
     * The same as FragmentTwo, but the view is red.
     */
    public static class FragmentOne extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = new View(getActivity());
            view.setBackgroundColor(Color.RED);
            return view;
        }
    }

}
