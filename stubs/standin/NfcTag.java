// Stand-in for a device (an NFC tag and the phone's NFC service): see the class comment and README.md.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an NFC tag and the phone's NFC service, which are a device and are not rebuilt
 * here. It holds one tag as a device presents it: its id, its technologies with their values
 * (the extras that android.nfc.tech.* read, an NDEF message among Ndef's), and answers from them
 * the tag-service calls that android.nfc.tech.* make. {@link #tap} hands the activity that has
 * foreground dispatch on the intent that the NFC service hands it.
 */
public class NfcTag extends INfcTag.Default {

    private static final long COOKIE = 1;
    private static final int SERVICE_HANDLE = 1;
    private final byte[] id;
    private final int maxTransceiveLength;
    private final int timeout;
    private final boolean extendedLengthApdus;
    private final List<Integer> techs = new ArrayList<>();
    private final List<Bundle> extras = new ArrayList<>();
    private boolean present = true;

    public NfcTag(byte[] id, int maxTransceiveLength, int timeout, boolean extendedLengthApdus) {
        this.id = id;
        this.maxTransceiveLength = maxTransceiveLength;
        this.timeout = timeout;
        this.extendedLengthApdus = extendedLengthApdus;
    }

    /** Adds a technology (a TagTechnology code) with its values, given as key, value, ... */
    public NfcTag with(int tech, Object... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putObject((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        techs.add(tech);
        extras.add(bundle);
        return this;
    }

    /** Takes the tag away after it is discovered and before the app reads it. */
    public NfcTag takeAway() {
        present = false;
        return this;
    }

    /**
     * Holds the tag to the phone: the activity that foreground dispatch is on for gets the tag
     * intent with the given action (ACTION_TAG_DISCOVERED is what dispatch with no filters
     * delivers), as Android hands it a new intent. Nothing is delivered without dispatch.
     */
    public void tap(ActivityController<? extends Activity> controller, String action) {
        Activity activity = controller.get();
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        if (adapter.getEnabledActivity() != activity) {
            return;
        }
        int[] techList = new int[techs.size()];
        for (int i = 0; i < techList.length; i++) {
            techList[i] = techs.get(i);
        }
        Tag tag = new Tag(id, techList, extras.toArray(new Bundle[0]), SERVICE_HANDLE, COOKIE, this);
        if (isNdef(SERVICE_HANDLE)) {
            // Robolectric's connect() leaves the tag unconnected; a device marks it connected.
            tag.setConnectedTechnology(TagTechnology.NDEF);
        }
        Intent intent = new Intent(shadowOf(adapter.getIntent()).getSavedIntent())
                .setAction(action)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, id);
        NdefMessage message = message();
        if (message != null) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
        }
        controller.newIntent(intent);
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return cookie == COOKIE;
    }

    @Override
    public boolean isPresent(int handle) {
        // This answers for any handle, unlike Android's NFC service, which looks the handle up and
        // answers false for an unknown one. Here only takeAway makes it false.
        return present;
    }

    @Override
    public boolean isNdef(int handle) {
        return techs.contains(TagTechnology.NDEF);
    }

    @Override
    public NdefMessage ndefRead(int handle) {
        return present ? message() : null;
    }

    private NdefMessage message() {
        return isNdef(SERVICE_HANDLE)
                ? extras.get(techs.indexOf(TagTechnology.NDEF)).getParcelable(Ndef.EXTRA_NDEF_MSG)
                : null;
    }

    @Override
    public int getMaxTransceiveLength(int tech) {
        // This gives one length for every technology; Android's NFC service looks the limit up per
        // technology.
        return maxTransceiveLength;
    }

    @Override
    public int getTimeout(int tech) {
        // This gives one time-out for every technology, unlike Android's NFC service, which keeps
        // a time-out per technology.
        return timeout;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return extendedLengthApdus;
    }
}
