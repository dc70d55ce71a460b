package com.ge.bipwatchface.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ge.bipwatchface.R;
import com.ge.bipwatchface.activity.AsyncTaskExecutorService;
import com.ge.bipwatchface.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The list every tab shows: watch faces (name and author) from the server's list request, or from
 * a saved JSON array. A tapped row opens the face through MainActivity.showAds.
 */
public class WatchFaceListFragment extends Fragment {
    ListView listView;
    TextView txtempty;

    public WatchFaceListFragment() {
    }

    /**
     * query is what the server's api/list request is asked, e.g. "model=bip&sort=recent".
     */
    WatchFaceListFragment(String query) {
        Bundle args = new Bundle();
        args.putString("query", query);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        listView = view.findViewById(R.id.list);
        txtempty = view.findViewById(R.id.txtempty);
        if (getArguments() != null && getArguments().getString("query") != null) {
            load(getArguments().getString("query"));
        }
        return view;
    }

    void load(String query) {
        String url = getString(R.string.server_url) + "api/list?" + query;
        new AsyncTaskExecutorService<String, Integer, JSONArray>() {
            @Override
            protected JSONArray doInBackground(String params) {
                try (InputStream in = new URL(url).openStream()) {
                    return new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONArray rows) {
                // The tab may have been left while the list loaded.
                if (isAdded()) show(rows);
            }
        }.execute();
    }

    /**
     * Shows the rows, or says why there are none; null means the list could not be loaded.
     */
    void show(JSONArray rows) {
        ((MainActivity) requireActivity()).setVisib(true);
        txtempty.setText(rows == null ? R.string.txtloadfail : R.string.txtnowf);
        txtempty.setVisibility(rows == null || rows.length() == 0 ? View.VISIBLE : View.GONE);
        List<Map<String, String>> data = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.length(); i++) {
            Map<String, String> row = new HashMap<>();
            row.put("name", rows.optJSONObject(i).optString("name"));
            row.put("author", rows.optJSONObject(i).optString("author"));
            data.add(row);
        }
        listView.setAdapter(new SimpleAdapter(requireContext(), data, android.R.layout.simple_list_item_2,
                new String[]{"name", "author"}, new int[]{android.R.id.text1, android.R.id.text2}));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject face = rows.optJSONObject(position);
            ((MainActivity) requireActivity()).showAds(face.optInt("id"), face.optString("desc"), face.optString("tags"),
                    face.optString("author"), face.optString("name"), face.optString("postkey"));
        });
    }
}
