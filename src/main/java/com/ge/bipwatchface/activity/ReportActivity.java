package com.ge.bipwatchface.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ge.bipwatchface.R;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends the server a report of what is wrong with a watch face (the fileid and postkey extras).
 */
public class ReportActivity extends AppCompatActivity {
    private String fileid, postkey;
    EditText txtreport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        fileid = getIntent().getStringExtra("fileid");
        postkey = getIntent().getStringExtra("postkey");
        txtreport = findViewById(R.id.txtreport);
        findViewById(R.id.btnsend).setOnClickListener(v -> send());
    }

    private void send() {
        String text = txtreport.getText().toString().trim();
        if (text.isEmpty()) {
            Toast.makeText(this, R.string.txtreportempty, Toast.LENGTH_SHORT).show();
            return;
        }
        String form = "fileid=" + Uri.encode(fileid) + "&postkey=" + Uri.encode(postkey) + "&text=" + Uri.encode(text);
        String url = getString(R.string.server_url) + "api/report";
        new AsyncTaskExecutorService<String, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(String params) {
                HttpsURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpsURLConnection) new URL(url).openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = urlConnection.getOutputStream()) {
                        out.write(form.getBytes(StandardCharsets.UTF_8));
                    }
                    return urlConnection.getResponseCode() == 200;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    if (urlConnection != null) urlConnection.disconnect();
                }
            }

            @Override
            protected void onPostExecute(Boolean sent) {
                if (sent) {
                    Toast.makeText(ReportActivity.this, R.string.txtreportsent, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(ReportActivity.this, R.string.txtreportfail, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
