package com.ge.bipwatchface.fragment;

/**
 * The model's watch faces, newest first.
 */
public class RecentFragment extends WatchFaceListFragment {
    public RecentFragment() {
    }

    public RecentFragment(String model) {
        super("model=" + model + "&sort=recent");
    }
}
