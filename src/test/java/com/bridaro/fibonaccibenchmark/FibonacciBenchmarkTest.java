/*
 * Robolectric tests that drive MainActivity, ListActivity and ConsentActivity against a local
 * BenchmarkServer started in the same JVM. AsyncTasks run inline on the calling thread, but their
 * onPostExecute waits until idle() drains the main looper, so a test can check the
 * "Calculating..." state before the result lands. serve() writes list lines to a temporary file,
 * starts the server on a free port and points the app at it through the benchmark.server property.
 * open() builds MainActivity with fibonacciFactor lowered to 25, so a run reports 0 seconds, and
 * rows() and nextStarted() turn rows and started intents into strings to compare.
 */
package com.bridaro.fibonaccibenchmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FibonacciBenchmarkTest {
    /**
     * Manufacturer and model, upper-cased, as the asserts expect them in the info text, the list
     * rows and the uploaded line.
     */
    static final String NAME = (Build.MANUFACTURER + " " + Build.MODEL).toUpperCase();
    /**
     * Toast text expected when the list menu or a row is used while a benchmark is still running.
     */
    static final String WAIT = "Wait for the test to finish!";

    /**
     * Gives each test fresh list files, deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * The executor override is static, so a no-op executor set by one test would leak into later
     * ones; resetting it before each test restores inline running.
     */
    @Before
    public void setUp() {
        // tasks run at once on this thread; their results wait for idle()
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the OS choose an unused port, and closing the socket when the try
        // block ends frees it for the server to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // starts the stand-in server over a list file of these lines and points the app at it
    Path serve(String... lines) throws Exception {
        Path file = folder.newFile().toPath();
        Files.write(file, Arrays.asList(lines));
        int port = freePort();
        // The server class sits in the default package, which a packaged class can't import, so it
        // is loaded by name; its main returns once the server is listening, and the server keeps
        // handling requests on its own thread.
        Class.forName("BenchmarkServer").getMethod("main", String[].class).invoke(null, (Object) new String[] {"" + port, file.toString()});
        // The app's requests go to this base URL; the property stays set for later tests in the
        // same JVM until another test overwrites it.
        System.setProperty("benchmark.server", "http://127.0.0.1:" + port);
        return file;
    }

    void open() {
        // setup() drives create, start, resume and visible, so the layout, toolbar menu and views
        // exist before the asserts.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Set after creation and before any click, so the next run uses the small factor and
        // finishes within the same second.
        activity.fibonacciFactor = 25;
    }

    static void idle() {
        // Runs everything posted to the paused main looper, including the onPostExecute calls
        // queued by inline tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Passing no recycled view makes the adapter inflate and bind each row anew; two rows
            // give, for example, "1. X 0 seconds|2. Y 3 seconds|".
            View row = list.getAdapter().getView(i, null, list);
            sb.append(((TextView) row.findViewById(R.id.tv_name)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.tv_seconds)).getText()).append('|');
        }
        return sb.toString();
    }

    static String nextStarted(Activity from) {
        // Takes the next started intent: an explicit intent gives its class name, an implicit one
        // its action and data URI joined by a space.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent.getComponent() == null ? intent.getAction() + " " + intent.getDataString() : intent.getComponent().getClassName();
    }

    @Test
    public void benchmarkRunsAndWithoutNetworkNoListIsShown() {
        open();
        // Clearing the active network after open and before the click makes the run end without
        // showing the list.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertNotNull(((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.menu_help));
        // Only these four flags are masked out, so any further flags the activity sets do not fail
        // the check.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);
        assertEquals(NAME + "\nReady to test!", activity.tv_info.getText().toString());

        // The task's background work runs inline, but its result waits for idle(), so the running
        // state can be checked here.
        activity.iv_start.performClick();
        assertEquals(NAME + "\nCalculating...", activity.tv_info.getText().toString());
        assertEquals(View.VISIBLE, activity.iv_loading.getVisibility());
        assertNotNull(activity.iv_loading.getAnimation());
        assertFalse(activity.iv_start.isEnabled());

        // Delivering the result stops the animation and re-enables start, and with no network the
        // list stays invisible.
        idle();
        assertEquals(NAME + "\n0 seconds", activity.tv_info.getText().toString());
        assertEquals(View.INVISIBLE, activity.iv_loading.getVisibility());
        assertNull(activity.iv_loading.getAnimation());
        assertTrue(activity.iv_start.isEnabled());
        assertEquals(View.INVISIBLE, activity.listView.getVisibility());
    }

    @Test
    public void resultIsMergedShownUploadedAndARowSearchesTheDevice() throws Exception {
        // The duplicate B line collapses to one row, and ties at equal seconds sort by name: the
        // device before ZZ at 0 seconds, and B before MR. A at 3 seconds.
        Path file = serve("ZZ -- 0 seconds,", "MR. A -- 3 seconds,", "B -- 3 seconds,", "B -- 3 seconds,", "C -- 9 seconds,");
        open();
        activity.iv_start.performClick();
        idle();
        assertEquals("1. " + NAME + " 0 seconds|2. ZZ 0 seconds|3. B 3 seconds|4. MR. A 3 seconds|5. C 9 seconds|", rows(activity.listView));
        // The new result is appended as the last line, in the same "NAME -- n seconds," form that
        // the server serves.
        List<String> lines = Files.readAllLines(file);
        assertEquals(NAME + " -- 0 seconds,", lines.get(lines.size() - 1));

        // Position 3 is the fourth row, MR. A; the search uses the bare name without its rank
        // prefix.
        activity.listView.performItemClick(null, 3, 0);
        assertEquals(Intent.ACTION_VIEW + " https://www.google.com/search?q=MR. A", nextStarted(activity));

        // From here on tasks never run, so the next click leaves a benchmark in progress for the
        // rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        activity.iv_start.performClick();
        activity.listView.performItemClick(null, 3, 0);
        assertEquals(WAIT, ShadowToast.getTextOfLatestToast());
        // A row click during a run only toasts and starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noUploadWhenListedAlready() throws Exception {
        // The device is already listed with this result, so the run leaves the file at its single
        // line.
        Path file = serve(NAME + " -- 0 seconds,");
        open();
        activity.iv_start.performClick();
        idle();
        assertEquals("1. " + NAME + " 0 seconds|", rows(activity.listView));
        assertEquals(1, Files.readAllLines(file).size());
    }

    @Test
    public void noUploadAfterAPause() throws Exception {
        Path file = serve();
        open();
        activity.iv_start.performClick();
        // Pausing before the result is delivered still lets the list show the device, but nothing
        // is sent, so the empty file stays at zero bytes.
        controller.pause();
        idle();
        assertEquals("1. " + NAME + " 0 seconds|", rows(activity.listView));
        assertEquals(0, Files.size(file));
    }

    @Test
    public void helpShowsTheHelpText() {
        open();
        shadowOf(activity).clickMenuItem(R.id.menu_help);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The help dialog is built through the AlertDialog class shown here, which creates a
        // framework dialog that ShadowAlertDialog records.
        assertEquals(activity.getString(R.string.text_help), shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void listOpensTheRankedList() throws Exception {
        // The duplicate A collapses, C at 1 second ranks first, and A and B tie at 3 seconds in
        // name order.
        serve("B -- 3 seconds,", "A -- 3 seconds,", "A -- 3 seconds,", "C -- 1 seconds,");
        open();
        shadowOf(activity).clickMenuItem(R.id.menu_list);
        assertEquals(ListActivity.class.getName(), nextStarted(activity));
        // Robolectric only records the started intent, so the list activity is built separately to
        // check what it shows.
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        idle();
        assertEquals("1. C 1 seconds|2. A 3 seconds|3. B 3 seconds|", rows(list.listView));
    }

    @Test
    public void listIsEmptyWhenNothingCanBeFetched() throws Exception {
        // A free port with no server on it makes the download fail, which leaves the list empty.
        System.setProperty("benchmark.server", "http://127.0.0.1:" + freePort());
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        idle();
        assertEquals(0, list.listView.getCount());
    }

    @Test
    public void consentIsAskedOnceAndAgainFromTheMenu() {
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        consent.findViewById(R.id.btn_refuse).performClick();
        // Preferences are opened from the same file, so later writes by other activities show
        // through this object.
        SharedPreferences preferences = consent.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        assertEquals("non_personalized", preferences.getString("consent", null));
        assertTrue(consent.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(consent));

        // A second launch with consent stored forwards at once and finishes without showing the
        // buttons.
        consent = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        assertTrue(consent.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(consent));

        // The consent menu item resets the value to "none" and goes back to ConsentActivity, which
        // then asks again.
        open();
        shadowOf(activity).clickMenuItem(R.id.menu_consent);
        assertEquals("none", preferences.getString("consent", null));
        assertTrue(activity.isFinishing());
        assertEquals(ConsentActivity.class.getName(), nextStarted(activity));
        consent = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        consent.findViewById(R.id.btn_allow).performClick();
        assertEquals("personalized", preferences.getString("consent", null));
        assertEquals(MainActivity.class.getName(), nextStarted(consent));
    }

    @Test
    public void privacyOpensThePolicyPage() {
        open();
        shadowOf(activity).clickMenuItem(R.id.menu_policy);
        // Compared against MainActivity.server() rather than a fixed URL, so the check holds for
        // whichever base URL is in effect.
        assertEquals(Intent.ACTION_VIEW + " " + MainActivity.server() + "/Documents/privacy.html", nextStarted(activity));
    }

    @Test
    public void backFinishes() {
        open();
        // With no benchmark running, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void whileATestRunsMenuAndBackWait() {
        // The no-op executor is set before open, so the click leaves a run in progress; the list
        // menu then only toasts and back is ignored.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        open();
        activity.iv_start.performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_list);
        assertEquals(WAIT, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }
}
