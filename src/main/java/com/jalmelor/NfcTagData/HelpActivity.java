/*
 * Reuses AboutActivity's padded text view, swapping only the string resource.
 */
package com.jalmelor.NfcTagData;

/** The help screen: its text, opened from the main menu. */
public class HelpActivity extends AboutActivity {

    @Override
    protected int textId() {
        return R.string.help_text;
    }
}
