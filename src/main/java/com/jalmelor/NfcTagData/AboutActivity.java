/*
 * Builds the screen in code as one TextView with 32-pixel padding that holds a string resource.
 * Subclasses override only textId, which onCreate calls, to swap the text.
 */
package com.jalmelor.NfcTagData;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/** The about screen: its text, opened from the main menu. Help and User guide show theirs alike. */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText(textId());
        setContentView(text);
    }

    protected int textId() {
        return R.string.about_text;
    }
}
