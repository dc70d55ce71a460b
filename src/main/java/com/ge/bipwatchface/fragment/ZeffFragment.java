package com.ge.bipwatchface.fragment;

/**
 * The model's watch faces of one category, newest first.
 */
public class ZeffFragment extends WatchFaceListFragment {
    public ZeffFragment() {
    }

    public ZeffFragment(String model, int category) {
        super("model=" + model + "&sort=recent&cat=" + category);
    }
}
