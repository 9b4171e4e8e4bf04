/*
 * Reads the stored consent on every start and either forwards straight to MainActivity or shows
 * two buttons. The buttons share one listener that records the choice and then forwards. Either
 * way this activity finishes, so back never returns to it.
 */
package com.bridaro.fibonaccibenchmark;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher. Asks once whether ads may be personalised, stores the answer under "consent" and
 * goes on to MainActivity; "none" or no answer asks again.
 */
public class ConsentActivity extends AppCompatActivity {
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        // Any stored value other than the "none" default skips the screen; the test shows
        // MainActivity's consent menu writing "none" back to bring the buttons up again.
        if (!sharedPreferences.getString("consent", "none").equals("none")) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_consent);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The id decides the value, so any button other than btn_allow (here btn_refuse)
                // stores "non_personalized"; apply() updates the in-memory preferences at once, so
                // the value is readable before openMain runs.
                sharedPreferences.edit().putString("consent", view.getId() == R.id.btn_allow ? "personalized" : "non_personalized").apply();
                openMain();
            }
        };
        findViewById(R.id.btn_allow).setOnClickListener(listener);
        findViewById(R.id.btn_refuse).setOnClickListener(listener);
    }

    private void openMain() {
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        // Finishing removes this activity from the back stack, so back from MainActivity leaves
        // the app instead of coming here.
        finish();
    }
}
