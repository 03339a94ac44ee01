/*
 * Drives MainActivity end to end under Robolectric. start or launch builds the activity on a
 * shadowed phone, and press and menu click through dialogs and the toolbar. tap hands an NfcTag to
 * the activity and returns the list rows as strings. The tests read fixed row positions: 0 time, 1
 * maker, 2 id and technologies, 3 technology details, 4 tag type or NDEF details, 5 record, 6
 * payload. Bluetooth and Wi-Fi payloads are assembled byte by byte with bytes, and the Bluetooth
 * parsers are also called directly on the activity.
 */
package com.jalmelor.NfcTagData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcBarcode;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.NfcTag;

/**
 * Every test begins with start or launch and expects the agreement as dialog 0, so each one relies
 * on Robolectric giving it a fresh application, fresh preferences and fresh shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Tag id used by most tests; identification is expected to print it reversed, as 03 : B2 : A1
     * : 04, with a fixed maker row.
     */
    private static final byte[] NXP_ID = {0x04, (byte) 0xA1, (byte) 0xB2, 0x03};
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Starts the app on a phone with NFC hardware, switched on or off; the agreement shows. */
    private void start(boolean nfcOn) {
        // Set before launch so that onCreate and onResume already see NFC present and in the
        // requested state.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(nfcOn);
        launch();
    }

    private void launch() {
        // setup runs create, start, post-create, resume and visible, so foreground dispatch and
        // the agreement are already in place when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static AlertDialog dialog(int index) {
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        // A negative index counts from the end: -1 is the dialog shown last, for example the NFC
        // alert that follows the agreement.
        return (AlertDialog) shown.get(index < 0 ? shown.size() + index : index);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work posted by the click, such as dismissing the dialog
        // or starting an activity, before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts with NFC on and accepts the agreement, as every job after the first begins. */
    private void startAccepted() {
        start(true);
        press(dialog(0), DialogInterface.BUTTON_POSITIVE);
    }

    private void menu(int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction returns true only when some handler took the item, so an
        // unhandled menu id fails here.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NfcTag nfcA(byte[] id, int sak) {
        // The 253 and 618 passed to NfcTag are printed as the maximum transceive length and
        // time-out, and ATQA 0x44, 0x00 comes out as 00 : 44.
        return new NfcTag(id, 253, 618, true)
                .with(TagTechnology.NFC_A, NfcA.EXTRA_ATQA, new byte[]{0x44, 0x00}, NfcA.EXTRA_SAK, (short) sak);
    }

    private static NfcTag ndefTag(NdefRecord... records) {
        // An empty record list puts a null message into the Ndef extras, which the screen reports
        // as No NdefMessage in the tag. 137 is printed as the maximum message size.
        return nfcA(NXP_ID, 0).with(TagTechnology.NDEF,
                Ndef.EXTRA_NDEF_MSG, records.length == 0 ? null : new NdefMessage(records),
                Ndef.EXTRA_NDEF_MAXLENGTH, 137, Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE,
                Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
    }

    private List<String> tap(NfcTag tag, String action) {
        // tap returns without delivering anything while foreground dispatch is off. After a
        // delivered tag the layout's first child is the ListView; before any tap it is the tap
        // picture, an ImageView.
        tag.tap(controller, action);
        RelativeLayout screen = activity.findViewById(R.id.re);
        ListAdapter list = ((ListView) screen.getChildAt(0)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItem(i).toString());
        }
        return rows;
    }

    private List<String> tapNdef(NdefRecord... records) {
        return tap(ndefTag(records), NfcAdapter.ACTION_NDEF_DISCOVERED);
    }

    private static String last(List<String> rows) {
        return rows.get(rows.size() - 1);
    }

    private static void assertContains(String row, String text) {
        assertTrue("[" + row + "] lacks [" + text + "]", row.contains(text));
    }

    // Job 1: start and licence agreement.
    @Test
    public void agreementComesFirstCannotBeCancelledAndAcceptIsRemembered() {
        start(true);
        AlertDialog eula = dialog(0);
        assertEquals(app.getString(R.string.eula), message(eula));
        eula.onBackPressed();
        assertTrue(eula.isShowing());
        press(eula, DialogInterface.BUTTON_POSITIVE);
        assertFalse(eula.isShowing());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getLogo());
        RelativeLayout screen = activity.findViewById(R.id.re);
        assertTrue(screen.getChildAt(0) instanceof ImageView);
        assertNotNull(((ImageView) activity.findViewById(R.id.imglink)).getDrawable());

        // A second launch in the same test must show no new dialog: the stored acceptance skips
        // the agreement, and NFC is on, so there is no NFC alert either.
        int shown = ShadowDialog.getShownDialogs().size();
        launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void declineClosesAndIsAskedAgainNextTime() {
        start(true);
        press(dialog(0), DialogInterface.BUTTON_NEGATIVE);
        // Decline only finishes the activity and stores nothing, so the relaunch's latest dialog
        // is the agreement again.
        assertTrue(activity.isFinishing());
        launch();
        assertEquals(app.getString(R.string.eula), message(dialog(-1)));
    }

    // Job 2: NFC availability.
    @Test
    public void withoutNfcHardwareSaysNotSupportedAndOkCloses() {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        launch();
        press(dialog(0), DialogInterface.BUTTON_POSITIVE);
        AlertDialog alert = dialog(-1);
        assertEquals("NFC NOT supported on this devices!", message(alert));
        press(alert, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nfcSwitchedOffOffersTheSettingsOrCloses() {
        start(false);
        press(dialog(0), DialogInterface.BUTTON_POSITIVE);
        AlertDialog alert = dialog(-1);
        assertEquals(app.getString(R.string.nfcen), message(alert));
        press(alert, DialogInterface.BUTTON_POSITIVE);
        // Positive starts the system NFC settings screen and leaves this activity running.
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.isFinishing());

        // NFC is still off for the relaunch, and the agreement is already accepted, so the latest
        // dialog is the NFC alert; its negative button finishes the activity.
        launch();
        press(dialog(-1), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    // Job 3: receive tags while open.
    @Test
    public void foregroundDispatchIsOnWhileResumedAndATagReachesTheList() {
        startAccepted();
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        // onResume enables foreground dispatch for this activity and onPause disables it;
        // NfcTag.tap delivers only while dispatch is enabled.
        assertEquals(activity, adapter.getEnabledActivity());
        // A plain NfcA tag without NDEF gives five rows: time, maker, id, technology details and
        // the no-NDEF note.
        assertEquals(5, tap(nfcA(NXP_ID, 0), NfcAdapter.ACTION_TAG_DISCOVERED).size());
        controller.pause();
        assertEquals(activity, adapter.getDisabledActivity());
    }

    // Job 4: identify a tag.
    @Test
    public void identifiesTimeMakerIdAndTechnologiesAndVibrates() throws Exception {
        startAccepted();
        List<String> rows = tap(nfcA(NXP_ID, 0), NfcAdapter.ACTION_TAG_DISCOVERED);
        // Row 0 must parse with the default date-time format; otherwise parse throws and the test
        // fails.
        DateFormat.getDateTimeInstance().parse(rows.get(0));
        assertTrue(rows.get(1).endsWith("NXP Semiconductors(DE)"));
        // Id bytes print in reverse order, as upper-case hex joined by " : ".
        assertContains(rows.get(2), "03 : B2 : A1 : 04");
        assertContains(rows.get(2), "[NfcA,]\nandroid.nfc.tech.NfcA");
        assertEquals(150, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void unknownMakerFallsBackByIntentAndNdefType() {
        startAccepted();
        byte[] unknown = {0x7F, 0x01};
        // For an id the app does not recognise, the maker falls back by intent and NDEF type:
        // tag-discovered, NDEF type 1 and any other NDEF type each give their own name. Each ends
        // in a trailing space instead of a country.
        assertTrue(tap(nfcA(unknown, 0), NfcAdapter.ACTION_TAG_DISCOVERED).get(1).endsWith("NXP Semiconductors "));
        NfcTag topaz = nfcA(unknown, 0).with(TagTechnology.NDEF, Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_1);
        assertTrue(tap(topaz, NfcAdapter.ACTION_NDEF_DISCOVERED).get(1).endsWith("Innovision Topaz "));
        NfcTag other = nfcA(unknown, 0).with(TagTechnology.NDEF, Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_OTHER);
        assertTrue(tap(other, NfcAdapter.ACTION_NDEF_DISCOVERED).get(1).endsWith("Unknown Manufacturer "));
    }

    // Job 5: technology details.
    @Test
    public void technologySectionsAndMifareClassicTagType() {
        startAccepted();
        // SAK 0x08 together with MIFARE_CLASSIC is expected to size the tag at 1024 bytes, 16
        // sectors of 4 blocks.
        NfcTag tag = nfcA(NXP_ID, 0x08)
                .with(TagTechnology.MIFARE_CLASSIC)
                .with(TagTechnology.NFC_B, NfcB.EXTRA_APPDATA, new byte[]{1, 2},
                        NfcB.EXTRA_PROTINFO, new byte[]{0x00, (byte) 0x81})
                .with(TagTechnology.ISO_DEP)
                .with(TagTechnology.NFC_F, NfcF.EXTRA_SC, new byte[]{0x12, (byte) 0xFC},
                        NfcF.EXTRA_PMM, new byte[8])
                .with(TagTechnology.NFC_V, NfcV.EXTRA_RESP_FLAGS, (byte) 0, NfcV.EXTRA_DSFID, (byte) 5)
                .with(TagTechnology.NFC_BARCODE, NfcBarcode.EXTRA_BARCODE_TYPE, NfcBarcode.TYPE_KOVIO);
        List<String> rows = tap(tag, NfcAdapter.ACTION_TECH_DISCOVERED);
        String info = rows.get(3);
        assertTrue(info.startsWith("Tag Information \nProvide access to NFC-A"));
        assertContains(info, "ATQA : \n00 : 44\nSAK : \n8");
        // Protocol info prints as spaced hex, 00 81, while application data prints as signed
        // decimals, [1, 2].
        assertContains(info, "Protocal Info : \n00 81 \nApplication Data : \n[1, 2]");
        // Robolectric's own IsoDep shadow answers IsoDep's values, not the tag.
        assertContains(info, "ISO-DEP \nISO 14443-4 properties \nIt will enumerate NfcA or NfcB");
        // The system code prints as signed bytes: 0x12 is 18 and 0xFC is -4.
        assertContains(info, "NfcF System Code : \n[18, -4]");
        assertContains(info, "DSF ID : \n5 bytes");
        // The barcode section prints the tag id as signed bytes: 0xA1 is -95 and 0xB2 is -78.
        assertContains(info, "Kovio Tag\nBarcode :\n[4, -95, -78, 3]");
        assertContains(info, "Maximum Transceive Length : \n253 bytes\nMaximum Transceive Time-out : \n618 ms");
        assertTrue(rows.get(4).startsWith("Tag Type \nMifare Classic Tag\nMifare Size : \n1024 bytes"));
        assertTrue(rows.get(4).endsWith("SIZE_1K\nTag contains 16 sectors\neach with 4 blocks\n4 bytes per block."));

        // EXTRA_IS_UL_C set to true gives the 1536-bit memory text, which is 192 bytes.
        NfcTag ultralightC = nfcA(NXP_ID, 0).with(TagTechnology.MIFARE_ULTRALIGHT, MifareUltralight.EXTRA_IS_UL_C, true);
        assertTrue(tap(ultralightC, NfcAdapter.ACTION_TECH_DISCOVERED).get(4)
                .startsWith("Tag Type \nMifare Ultralight C\nMemory Size : \n1536 bits (192 bytes)"));
    }

    // Job 6: NDEF message and record.
    @Test
    public void textRecordShowsDetailsAndSkipsTheLanguageCode() {
        startAccepted();
        // Payload length 14 is the status byte, the two-byte language code and the 11 text bytes:
        // 1 + 2 + 11.
        List<String> rows = tapNdef(NdefRecord.createTextRecord("en", "Hello <tag>"));
        assertEquals(7, rows.size());
        assertTrue(rows.get(4).startsWith("NDEF Details \nNDEF message containing 1 record\nType : \nNFC Forum Type 2 Tag\n"
                + "NFC Data Set Access : \nRead & write"));
        assertTrue(rows.get(4).endsWith("Maximum Message Size : \n137 Bytes"));
        assertContains(rows.get(5), "Nfc Forum Well_Known\nText type\nRecord Type : \n''T''\nPayload Length : \n14 bytes");
        assertEquals("Payload Data \nHello <tag>", rows.get(6));
        // The payloads of several records are joined with no separator, and the text record's
        // language code is dropped there too: tel:1, one, tel:2.
        assertEquals("Payload Data \ntel:1onetel:2", last(tapNdef(NdefRecord.createUri("tel:1"),
                NdefRecord.createTextRecord("en", "one"), NdefRecord.createUri("tel:2"))));
    }

    @Test
    public void uriAbsoluteUriAndOtherRecordPayloads() {
        startAccepted();
        List<String> uri = tapNdef(NdefRecord.createUri("tel:123"));
        // createUri stores tel: as an abbreviation code. The screen shows that prefix as the
        // protocol field, and the payload row rebuilds the full tel:123.
        assertContains(uri.get(5), "URI type\nProtocal Field : \ntel:");
        assertEquals("Payload Data \ntel:123", last(uri));

        NdefRecord absolute = new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI, "http://a.example/x".getBytes(UTF8), null,
                "http://a.example/x".getBytes(UTF8));
        List<String> rows = tapNdef(absolute);
        assertContains(rows.get(5), "Absolute URI");
        assertEquals("Payload Data \nhttp://a.example/x", last(rows));

        rows = tapNdef(NdefRecord.createMime("text/plain", "plain words".getBytes(UTF8)));
        assertContains(rows.get(5), "Mime media type\nRecord Type : \n''text/plain''");
        assertEquals("Payload Data \nplain words", last(rows).trim());
    }

    @Test
    public void threeListLayoutsAndAFailedReadAsksToTapAgain() {
        startAccepted();
        // Three endings, one per tag kind: no NDEF technology, NDEF with a null message, and NDEF
        // with a record, whose last row is the payload.
        assertTrue(last(tap(nfcA(NXP_ID, 0), NfcAdapter.ACTION_TAG_DISCOVERED))
                .endsWith("No ndef data set available on the Tag !"));
        assertTrue(last(tapNdef()).endsWith("No NdefMessage in the tag"));
        assertTrue(last(tapNdef(NdefRecord.createUri("https://a.example"))).startsWith("Payload Data"));
        // takeAway makes isPresent false and ndefRead null, so the read fails after delivery and
        // the whole list becomes one prompt row.
        NfcTag lost = ndefTag(NdefRecord.createUri("https://a.example")).takeAway();
        assertEquals(Arrays.asList("Please tap your tag again \n"), tap(lost, NfcAdapter.ACTION_NDEF_DISCOVERED));
    }

    // Job 7: Bluetooth pairing record.
    private static final byte[] BT_ADDRESS = {0x55, 0x44, 0x33, 0x22, 0x11, 0x00};

    /**
     * Concatenates parts into one payload: byte arrays as they are, strings as UTF-8, and each
     * Integer as a single byte. Any other type fails the cast.
     */
    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof byte[]) {
                out.write((byte[]) part, 0, ((byte[]) part).length);
            } else if (part instanceof String) {
                byte[] text = ((String) part).getBytes(UTF8);
                out.write(text, 0, text.length);
            } else {
                // write(int) keeps only the low 8 bits, so 0x1b and 255 fit, but 256 would write
                // 0.
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void bluetoothRecordsShowNameAndAddress() {
        startAccepted();
        // The leading 17, 0 equals the payload's size: 2 + 6 address bytes + 1 + 1 + 7 name bytes.
        // The 8 is 1 plus the 7 bytes of Speaker.
        NdefRecord brEdr = NdefRecord.createMime("application/vnd.bluetooth.ep.oob",
                bytes(17, 0, BT_ADDRESS, 8, 0x09, "Speaker"));
        // The 8 before 0x1b counts 0x1b, the six address bytes and the 0 after them; 5 covers 0x09
        // and the four bytes of Band.
        NdefRecord ble = NdefRecord.createMime("application/vnd.bluetooth.le.oob",
                bytes(8, 0x1b, BT_ADDRESS, 0, 5, 0x09, "Band", 2, 0x1c, 0));
        String record = tapNdef(brEdr, ble).get(5);
        // The address prints in reverse byte order, so 55 44 33 22 11 00 becomes
        // 00:11:22:33:44:55.
        assertContains(record, "BR/EDR (Classic Bluetooth)\nBluetooth Name : \n''Speaker''\n"
                + "Bluetooth MAC Address : \n00:11:22:33:44:55");
        assertContains(record, "BLE (Bluetooth Low Energy)\nBluetooth Name : \n''Band''\n"
                + "Bluetooth MAC Address : \n00:11:22:33:44:55");
    }

    @Test
    public void bluetoothParsersNameRulesRolesAndShortPayloads() {
        startAccepted();
        // The parsers are called directly, outside a tap, after the adapter field has been filled
        // by hand.
        activity.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        MainActivity.BluetoothHandoverData data = activity.parseBtOob(ByteBuffer.wrap(
                bytes(0, 0, BT_ADDRESS, 5, 0x09, "Long", 6, 0x08, "Short")));
        assertEquals("Short", data.name);

        // Length 9 asks for the type byte plus 8 name bytes, but only the 3 bytes of cut follow.
        // The data stays valid, with an empty name and a toast.
        data = activity.parseBtOob(ByteBuffer.wrap(bytes(0, 0, BT_ADDRESS, 9, 0x09, "cut")));
        assertTrue(data.valid);
        assertEquals("", data.name);
        assertEquals("BT OOB: payload shorter than expected", ShadowToast.getTextOfLatestToast());

        // This BLE payload, with 1 after 0x1c and no name entry, is expected to be invalid.
        assertFalse(activity.parseBleOob(ByteBuffer.wrap(bytes(8, 0x1b, BT_ADDRESS, 0, 2, 0x1c, 1))).valid);
        // Only two of the six address bytes follow 0x1b, so the address check fails and shows a
        // toast.
        data = activity.parseBleOob(ByteBuffer.wrap(bytes(8, 0x1b, 0x55, 0x44)));
        assertFalse(data.valid);
        assertEquals("BT OOB: invalid BT address", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void carrierActivatingFollowsTheMatchingAlternativeCarrier() {
        startAccepted();
        byte[] carrier = "b".getBytes(UTF8);
        // handover builds an Hs record whose nested ac record names carrier reference b. Power
        // state 2 with a matching reference counts, and 1 does not. A reference of bc does not
        // match b. An Hs payload of only 0x12 holds no alternatives at all.
        assertTrue(activity.isCarrierActivating(handover(2, 1, 'b'), carrier));
        assertFalse(activity.isCarrierActivating(handover(1, 1, 'b'), carrier));
        assertFalse(activity.isCarrierActivating(handover(2, 2, 'b', 'c'), carrier));
        assertFalse(activity.isCarrierActivating(new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
                "Hs".getBytes(UTF8), null, new byte[]{0x12}), carrier));
    }

    private static NdefRecord handover(int powerState, int referenceLength, char... reference) {
        byte[] ac = bytes(powerState, referenceLength, new String(reference), 0);
        NdefMessage alternatives = new NdefMessage(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, "ac".getBytes(UTF8), null, ac));
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, "Hs".getBytes(UTF8), null, bytes(0x12, alternatives.toByteArray()));
    }

    // Job 8: Wi-Fi record.
    private static NdefRecord wifi(String ssid, String key) {
        // Each entry is a two-byte id, a two-byte length and the value. Each length's high byte is
        // 0 and its low byte is the string's length(), so only ASCII strings under 256 characters
        // are encoded correctly.
        return NdefRecord.createMime(MainActivity.NFC_TOKEN_MIME_TYPE, bytes(0x10, 0x0e, 0, 0,
                0x10, 0x45, 0, ssid.length(), ssid, 0x10, 0x27, 0, key.length(), key));
    }

    @Test
    public void wifiRecordShowsSsidPhoneMacAndKey() {
        startAccepted();
        String record = tapNdef(wifi("home", "secret key")).get(5);
        // The MAC row shows the phone's own Wi-Fi MAC, upper-cased, since the payload carries
        // none.
        String mac = activity.getSystemService(android.net.wifi.WifiManager.class).getConnectionInfo().getMacAddress();
        assertContains(record, "WIFI Details \nSSID :\n\"home\"\nMAC Address : \n" + mac.toUpperCase()
                + "\nNetwork Key : \n\"secret key\"\n");
    }

    @Test
    public void wifiSizesOverTheLimitsShowNoCredentials() {
        startAccepted();
        String longest = new String(new char[64]).replace('\0', 'k');
        // longest is 64 k characters; a 32-character SSID with a 64-character key still shows the
        // credentials.
        assertContains(tapNdef(wifi(longest.substring(32), longest)).get(5), "\"" + longest + "\"");
        // A 33-character SSID falls back to the record type and payload rows, and so does a
        // 65-character key below.
        List<String> rows = tapNdef(wifi(longest.substring(31), "k"));
        assertContains(rows.get(5), "WIFI Details \nRecord Type : ");
        assertTrue(last(rows).startsWith("Payload Data"));
        assertContains(tapNdef(wifi("home", longest + "k")).get(5), "WIFI Details \nRecord Type : ");
    }

    // Job 9: clear.
    @Test
    public void clearEmptiesTheListAndShowsTheTapPicture() {
        startAccepted();
        tap(nfcA(NXP_ID, 0), NfcAdapter.ACTION_TAG_DISCOVERED);
        menu(R.id.Clear);
        RelativeLayout screen = activity.findViewById(R.id.re);
        assertEquals(1, screen.getChildCount());
        assertTrue(screen.getChildAt(0) instanceof ImageView);
        assertEquals(0, activity.mainListView.getAdapter().getCount());
    }

    // Job 10: about, help and user guide.
    @Test
    public void menuOpensAboutHelpAndUserGuideWithTheirTexts() {
        startAccepted();
        int[] items = {R.id.About, R.id.Help, R.id.userguide};
        Class<?>[] screens = {AboutActivity.class, HelpActivity.class, UserguideActivity.class};
        int[] texts = {R.string.about_text, R.string.help_text, R.string.userguide_text};
        for (int i = 0; i < items.length; i++) {
            menu(items[i]);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Each started screen is built from its intent; AboutActivity sets a TextView as the
            // content view, so it is the content frame's first child.
            ViewGroup content = Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), intent)
                    .setup().get().findViewById(android.R.id.content);
            assertEquals(app.getString(texts[i]), ((TextView) content.getChildAt(0)).getText().toString());
        }
    }

    // Job 11: exit.
    @Test
    public void exitAsksFirstNoStaysYesCloses() {
        startAccepted();
        menu(R.id.exit);
        // The positive button is the one that keeps the app open; the negative one finishes it.
        press(dialog(-1), DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());
        menu(R.id.exit);
        assertEquals("Do you want to really exit?", message(dialog(-1)));
        press(dialog(-1), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    // Job 12: vendor link.
    @Test
    public void vendorLinkOpensTheVendorPageInABrowser() {
        startAccepted();
        activity.findViewById(R.id.imglink).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse("http://www.tagvendor.example"), intent.getData());
    }
}
