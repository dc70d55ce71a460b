package com.ge.bipwatchface.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The watch faces DownActivity saved as a JSON array under a key of the "amazbip" preferences.
 */
public class DownFragment extends WatchFaceListFragment {
    public static DownFragment newInstance(String key) {
        DownFragment fragment = new DownFragment();
        Bundle args = new Bundle();
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        String saved = requireContext().getSharedPreferences("amazbip", Context.MODE_PRIVATE)
                .getString(getArguments().getString("key"), "[]");
        try {
            show(new JSONArray(saved));
        } catch (JSONException e) {
            show(null);
        }
        return view;
    }
}
