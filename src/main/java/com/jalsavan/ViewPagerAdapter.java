package com.jalsavan;

import android.app.Activity;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    int Numboftabs =1;

    CharSequence Titles[]; // titles of the tabs
    Activity act = null;
    SparseArray<Fragment> registeredFragments;



    // Build a Constructor and assign the passed Values
    // to appropriate values in the class
    public ViewPagerAdapter(FragmentManager fm, Activity a, CharSequence mTitles[]) {

        super(fm);

        this.act = a;
        this.Titles = mTitles;
        this.Numboftabs = mTitles.length;

        registeredFragments = new SparseArray<Fragment>();

    }

    // This method return the fragment for the every position in the View Pager
    @Override
    public Fragment getItem(int position) {
        L.debug("position getItem "+position);
        switch (position) {
            case 1:
                return new SS3GamesTabActivity(position);
            case 0:
                return new SS3GamesTabActivity(position);
            case 2:
                return new SS3GamesTabActivity(position);
            case 3:
                return new SS3GamesTabActivity(position);
            case 4:
                return new SS3GamesTabActivity(position);
            default:
                return new SS3GamesTabActivity(position);
        }
    }

    // This method return the titles for the Tabs in the Tab Strip
    @Override
    public CharSequence getPageTitle(int position) {
        return Titles[position];
    }

    // This method return the Number of tabs for the tabs Strip
    @Override
    public int getCount() {
        return Numboftabs;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

}
