// Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves: a plain
// Activity whose support action bar is the framework's.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

/**
 * Extends plain Activity, whereas androidx's AppCompatActivity builds on FragmentActivity.
 */
public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
