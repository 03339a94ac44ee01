/*
 * Inherits AboutActivity's onCreate; only the string resource id returned here differs.
 */
package com.jalmelor.NfcTagData;

/** The user guide screen: its text, opened from the main menu. */
public class UserguideActivity extends AboutActivity {

    @Override
    protected int textId() {
        return R.string.userguide_text;
    }
}
