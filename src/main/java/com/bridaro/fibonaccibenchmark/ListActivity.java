/*
 * Sets up its ListView and then downloads the list text in the background through MainActivity.
 * When the text reaches the main thread it is deduplicated, sorted and turned into Items for the
 * adapter.
 */
package com.bridaro.fibonaccibenchmark;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Shows the shared list from the server, ranked as MainActivity ranks it after a test.
 */
public class ListActivity extends AppCompatActivity {
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        listView = findViewById(R.id.listView);
        new DownloadOperation().execute();
    }

    private class DownloadOperation extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return MainActivity.downloadText();
        }

        @Override
        protected void onPostExecute(String text) {
            // Empty text, which the tests get when no server listens, gives an empty list without
            // parsing; otherwise the order is by seconds, with ties by name, e.g. C 1, A 3, B 3.
            listView.setAdapter(new CustomListViewAdapter(ListActivity.this, R.layout.items, text.isEmpty() ? new ArrayList<Items>()
                    : MainActivity.toList(MainActivity.sortItems(MainActivity.removeDuplicates(text)))));
        }
    }
}
