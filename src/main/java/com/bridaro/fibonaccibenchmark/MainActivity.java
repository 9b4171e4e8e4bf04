/*
 * Runs a single-threaded CPU benchmark: tapping the start image computes the 46th Fibonacci number
 * by naive recursion on an AsyncTask, times it, and shows the device name with the elapsed whole
 * seconds. When ConnectionDetector reports a connection, a second task downloads the shared
 * results text and merges in this device's entry. It then removes exact duplicates, sorts by
 * seconds and then name, and shows the list ranked. A third task uploads the entry only if the
 * download lacked it and the activity was not paused during the run. The running and minimized
 * flags, set by the tasks and lifecycle callbacks, gate navigation, menu actions and the upload.
 */
package com.bridaro.fibonaccibenchmark;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    // set fibonacci factor
    int fibonacciFactor = 46;
    TextView tv_info;
    ImageView iv_start;
    ImageView iv_loading;
    Animation animation;
    ListView listView;
    CustomListViewAdapter adapter;
    List<Items> items;

    /**
     * Upper-cased manufacturer and model, shown in tv_info and used as the name in this device's
     * result entry.
     */
    String name;
    long startTime;
    long endTime;
    /**
     * Elapsed time in whole seconds; integer division truncates, so 46999 ms becomes 46.
     */
    long seconds;
    double result;

    /**
     * Results travel as comma-separated entries of the form "NAME -- N seconds"; text holds the
     * merged list, originalText the raw download and deviceInfo this run's entry.
     */
    String text = "";
    String originalText = "";
    String deviceInfo = "";
    static String fileName = "list.txt";

    /**
     * running is true from onPreExecute until onPostExecute of the benchmark; minimized is reset
     * at each start and set by onPause.
     */
    boolean running = false;
    boolean minimized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // The light navigation bar flag is added only outside night mode, so dark icons stay
            // readable on the transparent bar.
            if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }

            getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    RelativeLayout rl_main=findViewById(R.id.content_frame);
                    rl_main.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
                    // The top system inset pads the whole layout and the bottom inset, plus 20 px,
                    // pads only the list, so its last rows scroll clear of the navigation bar.
                    listView.setPadding(0, 0, 0, insets.getSystemWindowInsetBottom()+20);
                    return insets.consumeSystemWindowInsets();
                }
            });
        }

        // Initialize Mobile Ads SDK
        MobileAds.initialize(this);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        listView=findViewById(R.id.listView);
        listView.setVisibility(View.INVISIBLE);

        // get UI elements
        iv_start= findViewById(R.id.iv_start);
        iv_loading=findViewById(R.id.iv_loading);
        tv_info =findViewById(R.id.tv_info);
        animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
        name=Build.MANUFACTURER + " " + Build.MODEL;
        name=name.toUpperCase();
        tv_info.setText(name + "\nReady to test!");
        iv_loading.setVisibility(View.INVISIBLE);
        iv_start.setEnabled(true);
        iv_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // The button is disabled until onPostExecute re-enables it, so only one benchmark
               // runs at a time.
               new LongOperation().execute();
               iv_start.setEnabled(false);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // get device name and go to google search
                if (!running) {
                    // Strips the rank prefix added by toList: for "2. PIXEL 7", indexOf(". ") is
                    // 1, so the substring from index 3 gives "PIXEL 7" as the search query.
                    Uri address = Uri.parse("https://www.google.com/search?q=" + items.get(position).getName().substring(items.get(position).getName().indexOf(". ") + 2));
                    Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, address);
                    startActivity(openLinkIntent);
                }
                else
                    Toast.makeText(MainActivity.this, "Wait for the test to finish!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // server address, "benchmark.server" in the system properties, or the default
    static String server() {
        return System.getProperty("benchmark.server", "https://benchmark-server.example");
    }

    // run fibonacci calculation
    private double fibonacci(double n) {
        // Naive recursion makes an exponential number of calls, which gives the measured workload;
        // for 46 it returns 1836311903.
        if (n == 1 || n == 2) {
                return 1;
        }
        else {
                return fibonacci(n - 1) + fibonacci(n - 2);
        }
    }

    /**
     * Runs the timed Fibonacci computation off the UI thread and updates the UI before and after
     * it.
     */
    private class LongOperation extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // change UI and start calculation
            running=true;
            // Cleared at each start so that only an onPause during this run blocks the later
            // upload.
            minimized=false;
            startTime=System.currentTimeMillis();
            tv_info.setText(name + "\nCalculating...");
            iv_loading.setVisibility(View.VISIBLE);
            iv_loading.startAnimation(animation);
        }

        @Override
        protected String doInBackground(String... params) {
            // Stores into the outer double field; onPostExecute's String parameter shadows it and
            // is always null.
            result=fibonacci(fibonacciFactor);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // end calculation and stop animation
            running=false;
            endTime=System.currentTimeMillis();
            // Timing spans onPreExecute to onPostExecute, so it includes scheduling of the
            // background task as well as the calculation.
            seconds=(endTime - startTime) / 1000;
            tv_info.setText(name + "\n" + seconds + " seconds");
            iv_loading.setVisibility(View.INVISIBLE);
            iv_loading.clearAnimation();
            iv_start.setEnabled(true);

            // check if connected to internet
            ConnectionDetector connectionDetector=new ConnectionDetector(getApplicationContext());
            // The list is downloaded and shown only when a connection is reported; otherwise it
            // stays invisible.
            if (connectionDetector.isConnectingToInternet()) {
                // get full list from server
                new DownloadOperation().execute();
            }

        }

    }

    // make list from text
    static List<Items> toList(String text) {
        List<Items> items = new ArrayList<>();
        // Each entry must contain "--" and "seconds"; the name is the trimmed text before "--" and
        // the seconds are the integer between them.
        String[] items_split=text.split(",");
        for (int i=0; i<items_split.length; i++)
            items.add(new Items(String.valueOf(i+1) + ". " + items_split[i].substring(0,items_split[i].indexOf("--")).trim(), Integer.parseInt(items_split[i].substring(items_split[i].indexOf("--")+2,items_split[i].indexOf("seconds")).trim())));
        return items;
    }

    static String sortItems(String text) {
        List<String> strings=new ArrayList<>();
        String[] items_split=text.split(",");
        for (int i=0; i<items_split.length; i++)
            strings.add(items_split[i]);

        // make arraylist from string array
        ArrayList<Items> list = new ArrayList<>();
        for(int i = 0 ; i < strings.size() ; i++)
        {
            list.add(new Items(strings.get(i).substring(0,strings.get(i).indexOf("--")).trim(), Integer.parseInt(strings.get(i).substring(strings.get(i).indexOf("--")+2,strings.get(i).indexOf("seconds")).trim())));
        }

        // sort list
        Collections.sort(list, new NamesComparator());
        // Collections.sort is stable, so sorting by name first and then by seconds leaves entries
        // ordered by seconds with ties alphabetical: "B -- 3 seconds,A -- 3 seconds,C -- 1
        // seconds" becomes "C -- 1 seconds,A -- 3 seconds,B -- 3 seconds,".
        Collections.sort(list, new SecondsComparator());

        // rebuild the text
        StringBuilder sb=new StringBuilder();
        // Every rebuilt entry ends with a comma, including the last.
        for(int i = 0 ; i < list.size() ; i++)
            sb.append(list.get(i).getName() + " -- " + list.get(i).getSeconds() + " seconds" + ",");

        return sb.toString();
    }

    // remove duplicates
    static String removeDuplicates(String text) {
        List<String> items_unique=new ArrayList<>();
        String[] items_split=text.split(",");
        StringBuilder sb=new StringBuilder();
        for (int i=0; i<items_split.length; i++) {
            // Only exact string matches count as duplicates, so the same device with a different
            // time is kept twice.
            if (!items_unique.contains(items_split[i])) {
                items_unique.add(items_split[i]);
                sb.append(items_split[i] + ",");
            }
        }

        // The downloaded text starts with a comma, so the first split element is empty and adds a
        // leading comma, removed here: ",A -- 5 seconds,A -- 5 seconds," gives "A -- 5 seconds,".
        if (sb.substring(0,1).equals(","))
            return sb.substring(1);
        else
            return sb.toString();
    }

    private class DownloadOperation extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // On any failure downloadText returns what it had read so far, possibly an empty
            // string, and the list is still built with this device's entry.
            originalText=downloadText();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // merge this device's result into the list, sort it and show it
            deviceInfo=name + " -- " + seconds + " seconds,";
            // Appending this device's entry lets the download and the new result be deduplicated
            // and sorted together.
            text=originalText+deviceInfo;
            text=removeDuplicates(text);
            text=sortItems(text);
            items=toList(text);
            adapter=new CustomListViewAdapter(MainActivity.this, R.layout.items, items);
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);

            // The exact entry with its trailing comma is checked, so a repeated identical result
            // is not uploaded again.
            if (!originalText.contains(deviceInfo) && !minimized)
                new UploadOperation().execute();
        }
    }

    static String downloadText() {
        // get content of file from server
        String text="";
        try {
            // Builds the results file address from the server base and the static fileName.
            String dataUrl=server()+"/FibonacciBenchmark/"+fileName;
            String inputLine;
            URL url=new URL(dataUrl);
            try (BufferedReader in=new BufferedReader(new InputStreamReader(url.openStream()))) {
                while ((inputLine=in.readLine())!=null) {
                    // A comma is placed before every line, including the first, which
                    // removeDuplicates later strips.
                    text=text + "," + inputLine;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    private class UploadOperation extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            uploadFile(deviceInfo);
            return null;
        }

    }

    private void uploadFile(String value) {
        // An empty value sends no request.
        if (!value.equals("")) {

            // replace spaces in the url
            String data=value.replace(" ","%20");

            // upload to server
            HttpURLConnection http=null;
            try {
                // Only spaces are percent-encoded; the rest of the entry is placed into the query
                // string as is.
                String dataUrl=server()+"/FibonacciBenchmark/upload.php?value="+data;
                URL url=new URL(dataUrl);
                http=(HttpURLConnection)url.openConnection();
                http.setRequestMethod("GET");
                // The response body is read and logged only on HTTP 200; other status codes are
                // logged alone.
                int statusCode = http.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String inputLine;
                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream()))) {
                        while ((inputLine = in.readLine()) != null) {
                            sb.append(inputLine);
                        }
                    }
                    Log.d("response", sb.toString());
                } else {
                    Log.d("responseCode", "" + statusCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (http != null)
                    http.disconnect();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate menu
        MenuInflater menuInflater=getMenuInflater();
        menuInflater.inflate(R.menu.menu,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // setup Alert Dialog builder
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        // get item id
        int id=item.getItemId();
        switch (id) {
            case R.id.menu_consent:
                // go to consent activity
                SharedPreferences sharedPreferences=getSharedPreferences("PREFS", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor=sharedPreferences.edit();
                // Resets the stored consent to "none" before opening ConsentActivity, and finish()
                // removes this activity from the back stack.
                editor.putString("consent", "none");
                editor.apply();
                startActivity(new Intent(getApplicationContext(),ConsentActivity.class));
                finish();
                return true;
            case R.id.menu_help:
                // show help dialog
                if (!running) {
                    // Help and the list screen are blocked while the benchmark runs; the privacy
                    // link is not.
                    builder.setMessage(getString(R.string.text_help)).setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else
                    Toast.makeText(this, "Wait for the test to finish!", Toast.LENGTH_SHORT).show();
                return true;
            case R.id.menu_list:
                // go to list activity
                if (!running) {
                    startActivity(new Intent(getApplicationContext(),ListActivity.class));
                }
                else
                    Toast.makeText(this, "Wait for the test to finish!", Toast.LENGTH_SHORT).show();
                return true;
            case R.id.menu_policy:
                // open privacy policy
                Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(server()+"/Documents/privacy.html"));
                startActivity(openLinkIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the activity as paused so a download finishing afterwards skips the upload.
        minimized=true;
    }

    @Override
    public void onBackPressed() {
        // Back press is ignored while the benchmark runs, with a toast instead.
        if (!running)
            finish();
        else
            Toast.makeText(this, "Wait for the test to finish!", Toast.LENGTH_SHORT).show();
    }

}
