package com.ge.bipwatchface.fragment;

/**
 * The model's watch faces in a random order.
 */
public class RandomFragment extends WatchFaceListFragment {
    public RandomFragment() {
    }

    public RandomFragment(String model) {
        super("model=" + model + "&sort=random");
    }
}
