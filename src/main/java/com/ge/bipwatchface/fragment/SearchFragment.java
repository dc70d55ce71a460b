package com.ge.bipwatchface.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.ge.bipwatchface.R;

/**
 * The model's watch faces whose name or tags hold a text. The text is kept in the "searchtext"
 * preference, so it stays while tabs change; MainActivity clears it at launch.
 */
public class SearchFragment extends WatchFaceListFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        SharedPreferences sharedpreferences = requireContext().getSharedPreferences("amazbip", Context.MODE_PRIVATE);
        EditText searchtext = view.findViewById(R.id.searchtext);
        view.findViewById(R.id.searchbar).setVisibility(View.VISIBLE);
        searchtext.setText(sharedpreferences.getString("searchtext", ""));
        view.findViewById(R.id.btnsearch).setOnClickListener(v -> {
            String text = searchtext.getText().toString().trim();
            if (text.isEmpty()) {
                Toast.makeText(requireContext(), R.string.txtsearchempty, Toast.LENGTH_SHORT).show();
                return;
            }
            sharedpreferences.edit().putString("searchtext", text).apply();
            search(sharedpreferences);
        });
        search(sharedpreferences);
        return view;
    }

    private void search(SharedPreferences sharedpreferences) {
        String text = sharedpreferences.getString("searchtext", "");
        if (!text.isEmpty()) {
            load("model=" + sharedpreferences.getString("model", "bip") + "&sort=recent&q=" + Uri.encode(text));
        }
    }
}
