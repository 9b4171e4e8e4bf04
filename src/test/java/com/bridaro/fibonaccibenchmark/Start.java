/*
 * Resolves the launcher activity from the manifest with a MAIN/LAUNCHER intent limited to the
 * app's own package and builds it through Robolectric's full setup. It then walks the decor view
 * tree depth-first, printing the text of each TextView that is on screen under the activity's
 * class name.
 */
package com.bridaro.fibonaccibenchmark;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: launches the manifest's launcher activity under Robolectric and prints what its
 * screen shows. Run it with mvn test -Dtest=Start (the plain test run skips it).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity gives null when the package declares no launcher, which would end the
        // run with a NullPointerException here.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // The class is loaded by name and narrowed with asSubclass, so a non-Activity fails here;
        // the intent is passed on so the activity sees a launcher start.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        System.out.println(name + " shows:");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown() skips views that are hidden themselves or under a hidden ancestor; buttons are
        // TextViews, so their labels print too.
        if (view instanceof TextView && view.isShown())
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
