/*
 * Shows the app's name string, looked up through the imported R class, in a single text view built
 * in code with no layout file.
 */
package com.zalralor.app_2474;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.R;

/** The launcher screen. */
public class Main extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.app_name);
        setContentView(text);
    }
}
