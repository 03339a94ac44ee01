/*
 * Reads a tapped NFC tag and shows what it reports as rows of a scrolling list. onResume turns on
 * foreground dispatch so each tap reaches onNewIntent, which passes the intent to resolveIntent.
 * resolveIntent writes HTML fragments into seven shared StringBuilder fields (manufacturer,
 * technologies, per-technology details, MIFARE type, NDEF summary, first record, payload), turns
 * each into a TextView, empties the builders, then rebuilds resultList and puts the ListView where
 * the tap placeholder image was. Helper parsers decode Bluetooth handover records (parseBtOob,
 * parseBleOob, isCarrierActivating) and Wi-Fi token records (parse) found in the tag's NDEF
 * message. onCreate must run first, because it creates resultList, the adapter, the vibrator and
 * the NFC adapter that the later callbacks use.
 */
package com.jalmelor.NfcTagData;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcBarcode;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.primitives.Bytes;
import com.jalmelor.NfcTagData.Utils.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Date-time format for the default locale. resolveIntent uses it to stamp each read, and the
     * stamp becomes the first row of the result list.
     */
    private static final DateFormat TIME_FORMAT = SimpleDateFormat.getDateTimeInstance();
    /**
     * sb and the builders below are fields, so their text lasts across taps. resolveIntent appends
     * to them while it reads a tag and deletes their contents once they are turned into TextViews.
     * Any text left in one would show up under the next tag.
     */
    StringBuilder sb = new StringBuilder();
    StringBuilder techl = new StringBuilder();
    StringBuilder Tagi = new StringBuilder();
    StringBuilder tagtype = new StringBuilder();
    StringBuilder ndefsb = new StringBuilder();
    StringBuilder recsb = new StringBuilder();

    /**
     * Holds the decoded payload of the NDEF records. It is filled only inside the Ndef branch of
     * resolveIntent.
     */
    StringBuilder paysb = new StringBuilder();

    NfcManager manager;
    NfcAdapter nfcAdapter;
    /**
     * The tag from the most recent intent. The list-building code reads its tech list again after
     * the builders are cleared.
     */
    Tag tag;
    TextView manufacturerView, technologyView, tagInfoView, tagTypeView, ndefView, recordView, payloadView;
    RelativeLayout resultLayout;
    ImageView img, imageview;
    BluetoothAdapter mBluetoothAdapter;
    Vibrator vibrator;
    RelativeLayout.LayoutParams listParams;
    /**
     * Holds CharSequence rows, both timestamps and Spanned HTML. listAdapter wraps this same list,
     * so the adapter sees any change to it only after notifyDataSetChanged or a new setAdapter.
     */
    ArrayList<CharSequence> resultList;
    RelativeLayout relativelayout;
    public ListView mainListView;
    private ArrayAdapter listAdapter;
    /**
     * Four hex characters that parse looks for in the hex form of a Wi-Fi token payload. The
     * two-byte length field and the SSID bytes follow it.
     */
    private static final String SSID_ID = "1045";
    /**
     * Four hex characters that parse looks for to find the network key's length field and bytes,
     * in the same way as SSID_ID.
     */
    private static final String NETWORK_KEY_ID = "1027";
    /**
     * parse converts a character index in the hex string to a byte index in the raw payload by
     * dividing by this value. For example, hex index 16 is payload byte 8.
     */
    private static final int HEX_CHARS_PER_BYTE = 2;
    /**
     * A length field is two bytes, which is four hex characters. hexStringToInt reads exactly this
     * many characters after an ID.
     */
    private static final int SIZE_FIELD_WIDTH = 4;
    /**
     * parse returns null when the SSID length field holds a value above this cap.
     */
    private static final int MAX_SSID_SIZE_BYTES = 32;
    /**
     * parse returns null when the network key length field holds a value above this cap.
     */
    private static final int MAX_NETWORK_KEY_SIZE_BYTES = 64;
    /**
     * Record type string of a Wi-Fi token record. resolveIntent compares it with the first
     * record's type, and parse compares it with each record's type.
     */
    public static final String NFC_TOKEN_MIME_TYPE = "application/vnd.wfa.wsc";
    /**
     * When parseBleOob meets this LE role value, it returns its result marked invalid at once.
     */
    public static final int BT_HANDOVER_LE_ROLE_CENTRAL_ONLY = 1;
    /**
     * The BR/EDR parser reads a name field with this AD type in every case. The BLE parser skips
     * it as an unknown field.
     */
    private static final int BT_HANDOVER_TYPE_SHORT_LOCAL_NAME = 0x08;
    /**
     * Both parsers read a name field with this AD type. The BR/EDR parser reads it only if no
     * short name came first.
     */
    private static final int BT_HANDOVER_TYPE_LONG_LOCAL_NAME = 0x09;
    /**
     * AD type whose data parseBleOob reads as a six-byte reversed device address followed by one
     * extra byte.
     */
    private static final int BT_HANDOVER_TYPE_MAC = 0x1b;
    /**
     * AD type whose single data byte parseBleOob checks against BT_HANDOVER_LE_ROLE_CENTRAL_ONLY.
     */
    private static final int BT_HANDOVER_TYPE_LE_ROLE = 0x1c;

    /**
     * isCarrierActivating compares this with the low two bits of the first byte of an
     * alternative-carrier payload.
     */
    private static final int CARRIER_POWER_STATE_ACTIVATING = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The licence dialog is shown before the layout is set, so it appears over the main screen
        // on every launch.
        new SimpleEula(this).show();
        setContentView(R.layout.activity_main);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        assert mToolbar != null;
        mToolbar.setLogo(R.drawable.tool40icon);
        // The link image is optional in the layout, so its click handler is set only when the view
        // exists. A tap opens a fixed web address with a browsable VIEW intent.
        img = findViewById(R.id.imglink);
        if (img != null) {
            img.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    i.setData(Uri.parse("http://www.tagvendor.example"));
                    startActivity(i);

                }
            });
        }
        // The placeholder image fills the result area until the first tag is read. resolveIntent
        // removes it with removeAllViews, and the Clear menu item puts a new one back.
        imageview = new ImageView(this);
        relativelayout = findViewById(R.id.re);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageview.setImageResource(R.drawable.android_tap9);
        imageview.setLayoutParams(params);
        assert relativelayout != null;
        relativelayout.addView(imageview);
        // resultList and listAdapter are created once here and reused for every tag. Later code
        // clears and refills the list but never replaces it.
        resultList = new ArrayList<CharSequence>();
        mainListView = new ListView(this);
        listAdapter = new ArrayAdapter<CharSequence>(this, R.layout.simplerow,
                resultList);
        // A null default adapter means the device has no NFC hardware. The dialog below then
        // offers only OK, which closes the activity.
        manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        nfcAdapter = manager.getDefaultAdapter();
        if (nfcAdapter == null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(
                    MainActivity.this);
            String title = getColoredSpanned("NFC TagData ", "#36BBED");
            alert.setTitle(Html.fromHtml(title));
            alert.setIcon(R.drawable.toolicon);
            alert.setMessage("NFC NOT supported on this devices!");
            alert.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            alert.show();
        }
        // NFC is present but switched off. The dialog cannot be dismissed by a back press or an
        // outside tap, so the user must either open settings or close the app.
        if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(
                    MainActivity.this);
            alert.setCancelable(false);
            String title = getColoredSpanned("NFC TagData ", "#36BBED");
            alert.setTitle(Html.fromHtml(title));
            alert.setIcon(R.drawable.toolicon);
            alert.setMessage(getString(R.string.nfcen));
            alert.setPositiveButton("Turn On",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The dedicated NFC settings screen is used on API 16 and above, and
                            // the general wireless settings screen on older releases. When the
                            // user returns, onResume enables dispatch again.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                startActivity(intent);
                            }
                        }
                    });
            alert.setNegativeButton("Close",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            alert.show();
        }

        // resolveIntent vibrates at the start of each read, and onDestroy cancels any vibration
        // still running.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void resolveIntent(Intent intent) throws IOException {
        // Vibrates for 150 ms as soon as the intent arrives, before any parsing that could throw.
        vibrator.vibrate(150);
        String action = intent.getAction();
        // Stays empty when the intent has no EXTRA_NDEF_MESSAGES. Reading element 0 at 543 then
        // throws ArrayIndexOutOfBoundsException, and the catch turns that into readFailed, because
        // ndefMesg is already set by then.
        NdefMessage[] ndefMessages = {};
        // Set only when getNdefMessage returns. While it stays null with ndef set, the final list
        // gets the "No NdefMessage" row instead of the record and payload rows.
        NdefMessage ndefMesg = null;
        // Stays null unless the tag lists the Ndef technology or the NDEF_DISCOVERED manufacturer
        // fallback fetches it. A null value selects the "No ndef data set" layout at 785.
        Ndef ndef = null;
        // New TextViews are made for each read. Their text is moved into resultList as
        // CharSequence values, so the views themselves are never shown.
        resultLayout = findViewById(R.id.re);
        listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        manufacturerView = new TextView(this);
        technologyView = new TextView(this);
        tagInfoView = new TextView(this);
        tagTypeView = new TextView(this);
        ndefView = new TextView(this);
        recordView = new TextView(this);
        payloadView = new TextView(this);
        // Removes the placeholder image or the ListView from the last read. This is why
        // mainListView can be added again at 815 without the error a view with a parent would
        // cause.
        resultLayout.removeAllViews();
        // Built only when the first record is a well-known URI record. The payload loop at 699
        // relies on it having been built.
        BiMap<Byte, String> URI_PREFIX_MAP = null;
        // When true, every row is replaced at the end by a single prompt to tap again.
        boolean readFailed = false;


        // Only the three NFC discovery actions are handled. For any other action the result area
        // stays empty, because removeAllViews has already run.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // Stamped before any tag I/O, so the row shows when the tap arrived rather than when
            // reading ended.
            String time = TIME_FORMAT.format(new Date());
            byte[] id = tag.getId();
            // Looks up a manufacturer label from the first byte of the tag ID. ImmutableBiMap's
            // builder throws IllegalArgumentException at build() if any key or any label appears
            // twice, so every new entry needs its own byte and its own text.
            BiMap<Byte, String> Uid_PREFIX_MAP = ImmutableBiMap
                    .<Byte, String>builder()
                    .put((byte) 0x00, "Not Specified")
                    .put((byte) 0x01, "Sony Felica")
                    .put((byte) 0x02, "ST Microelectronics SA (FR)")
                    .put((byte) 0x03, "Hitachi, Ltd (JP)")
                    .put((byte) 0x04, "NXP Semiconductors(DE)")
                    .put((byte) 0x05, "Infineon Technologies AG(DE)")
                    .put((byte) 0x06, "Cylink(US)")
                    .put((byte) 0x07, "Texas Instruments(FR)")
                    .put((byte) 0x08, "Fujitsu Limited(JP)")
                    .put((byte) 0x09, "Matsushi*ta Electronics Corporation(JP)")
                    .put((byte) 0x0A, "NEC(JP)")
                    .put((byte) 0x0B, "Oki Electric Industry Co. Ltd(JP)")
                    .put((byte) 0x0C, "Toshiba Corp.(JP)")
                    .put((byte) 0x0D, "Mitsubishi Electric Corp.(JP)")
                    .put((byte) 0x0E, "Samsung Electronics Co. Ltd(KR)")
                    .put((byte) 0x0F, "Hyundai Electronics Industries Co. Ltd(KR)")
                    .put((byte) 0x10, "LG-Semiconductors Co. Ltd(KR)")
                    .put((byte) 0x11, "Emosyn-EM Microelectronics(US)")
                    .put((byte) 0x12, "INSIDE Technology(FR)")
                    .put((byte) 0x13, "ORGA Kartensysteme GmbH (DE)")
                    .put((byte) 0x14, "SHARP Corporation(JP)")
                    .put((byte) 0x15, "ATMEL(FR)")
                    .put((byte) 0x16, "EM Microelectronic-Marin SA(CH)")
                    .put((byte) 0x17, "KSW Microtec GmbH(DE)")
                    .put((byte) 0x18, "ZMD AG (DE)")
                    .put((byte) 0x19, "XICOR Inc.(US)")
                    .put((byte) 0x1A, "Sony Corporation (JP)")
                    .put((byte) 0x1B, "Malaysia Microelectronic Solutions Sdn Bhd (MY)")
                    .put((byte) 0x1C, "Emosyn (US)")
                    .put((byte) 0x1D, "Shanghai Fudan Microelectronics Co Ltd (CN)")
                    .put((byte) 0x1E, "Magellan Technology Pty Limited (AU)")
                    .put((byte) 0x1F, "Melexis NV BO (CH)")
                    .put((byte) 0x20, "Renesas Technology Corp (JP)")
                    .put((byte) 0x21, "TAGSYS (FR)")
                    .put((byte) 0x22, "Transcore (US)")
                    .put((byte) 0x23, "Shanghai Belling Corp Ltd (CN)")
                    .put((byte) 0x24, "Masktech Germany GmbH (DE)")
                    .put((byte) 0x25, "Innovision Research and Technology Plc (UK)")
                    .put((byte) 0x26, "Hitachi ULSI Systems Co Ltd (JP)")
                    .put((byte) 0x27, "Cypak AB (SE)")
                    .put((byte) 0x28, "Ricoh (JP)")
                    .put((byte) 0x29, "ASK (FR)")
                    .put((byte) 0x2A, "Unicore Microsystems LLC (RU)")
                    .put((byte) 0x2B, "Dallas semiconductor/Maxim (US)")
                    .put((byte) 0x2C, "Impinj Inc (US)")
                    .put((byte) 0x2D, "RightPlug Alliance (US)")
                    .put((byte) 0x2E, "Broadcom Corporation (US)")
                    .put((byte) 0x2F, "MStar Semiconductor Inc (TW)")
                    .put((byte) 0x30, "BeeDar Technology Inc (US)")
                    .put((byte) 0x31, "RFIDsec (DK)")
                    .put((byte) 0x32, "Schweizer Electronic AG (DE)")
                    .put((byte) 0x33, "AMIC Technology Corp (TW)")
                    .put((byte) 0x34, "Mikron JSC (RU)")
                    .put((byte) 0x35, "Fraunhofer Institute for Photonic Microsystems (DE)")
                    .put((byte) 0x36, "IDS Microship AG (CH)")
                    .put((byte) 0x37, "Kovio (US)")
                    .put((byte) 0x38, "AHMT Microelectronic Ltd (CH)")
                    .put((byte) 0x39, "Silicon Craft Technology (TH)")
                    .put((byte) 0x3A, "Advanced Film Device Inc. (JP)")
                    .put((byte) 0x3B, "Nitecrest Ltd (UK)")
                    .put((byte) 0x3C, "Verayo Inc. (US)")
                    .put((byte) 0x3D, "HID Global (US)")
                    .put((byte) 0x3E, "Productivity Engineering Gmbh (DE)")
                    .put((byte) 0x3F, "Austriamicrosystems AG (reserved) (AT)")
                    .put((byte) 0x40, "Gemalto SA (FR)")
                    .put((byte) 0x41, "Renesas Electronics Corporation (JP)")
                    .put((byte) 0x42, "3Alogics Inc (KR)")
                    .put((byte) 0x43, "Top TroniQ Asia Limited (Hong Kong)")
                    .put((byte) 0x44, "Gentag Inc (USA)")
                    .put((byte) 0x52, "Texas Instruments")
                    .put((byte) 0x92, "Topaz_512")
                    .build();
            // BiMap.get returns null for a first byte that is not in the table, and that null
            // selects the fallbacks below.
            String id_pre = Uid_PREFIX_MAP.get(id[0]);
            sb.append(getColoredSpanned("<b>Manufacturer  </b><br/>", "#36BBED"));
            String manuf = "Unknown Manufacturer ";
            // For an unlisted first byte on an NDEF intent, the Ndef tag type chooses the label. A
            // type outside the five cases keeps "Unknown Manufacturer ". ndef is assigned here as
            // a side effect, so the list layout treats this tag as NDEF even before the tech loop
            // runs.
            if (id_pre == null && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                ndef = Ndef.get(tag);
                switch (ndef.getType()) {
                    case Ndef.MIFARE_CLASSIC:
                        manuf = "NXP Semiconductors ";
                        break;

                    case Ndef.NFC_FORUM_TYPE_1:
                        manuf = "Innovision Topaz ";
                        break;

                    case Ndef.NFC_FORUM_TYPE_2:
                        manuf = "NXP MIFARE Ultralight ";
                        break;

                    case Ndef.NFC_FORUM_TYPE_3:
                        manuf = "Sony Felica";
                        break;

                    case Ndef.NFC_FORUM_TYPE_4:
                        manuf = "NXP MIFARE Desfire ";
                        break;
                }
                sb.append(manuf);
            } else if (id_pre == null && NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))
                sb.append("NXP Semiconductors ");
            else
                sb.append(id_pre);

            // getHex writes the ID bytes from last to first, and the result is upper-cased here.
            // For example, ID {0x04, 0xA1} shows as "A1 : 04".
            techl.append(getColoredSpanned("<b>Technology Supported</b> <br/>", "#36BBED"));
            techl.append(getColoredSpanned("<b>Tag ID : </b><br/>", "#fffff0"));
            techl.append(getHex(id).toUpperCase());
            techl.append("<br/>");
            // The platform prefix is cut from each technology class name, and every name is
            // followed by a comma. Tech list {android.nfc.tech.NfcA, android.nfc.tech.Ndef} prints
            // as "[NfcA,Ndef,]", followed by the two full names, one per line.
            String prefix = "android.nfc.tech.";
            techl.append(getColoredSpanned("<b>Technology : </b>", "#fffff0"));
            techl.append("<br/>[");
            for (String tech : tag.getTechList()) {
                techl.append(tech.substring(prefix.length()));
                techl.append(",");
            }
            techl.append("]");
            techl.append("<br/>");
            for (String tech : tag.getTechList()) {
                techl.append(tech);
                techl.append("<br/>");
            }

            // NfcA and NfcB are each handled in their own pass over the tech list. Their text
            // therefore comes first in Tagi, NfcA before NfcB, ahead of the IsoDep, NfcF, NfcV and
            // barcode text added by the third pass.
            Tagi.append(getColoredSpanned("<b>Tag Information </b><br/>", "#36BBED"));
            for (String tech : tag.getTechList()) {
                if (tech.equals(NfcA.class.getName())) {
                    Tagi.append("Provide access to NFC-A<br/> <b>ISO 14443-3(Type A)</b> propertities");
                    NfcA na = NfcA.get(tag);
                    byte[] atqa = na.getAtqa();
                    Tagi.append(getColoredSpanned("<br/><b>ATQA : </b><br/>", "#fffff0")).append(getHex(atqa).toUpperCase());
                    Tagi.append(getColoredSpanned("<br/><b>SAK : </b><br/>", "#fffff0"));
                    // The SAK is a short, so StringBuilder writes it in decimal.
                    Tagi.append(na.getSak());

                }
            }
            for (String tech : tag.getTechList()) {

                if (tech.equals(NfcB.class.getName())) {
                    Tagi.append("Provides access to NFC-B <br/><b>ISO 14443-3(Type B)</b> properties ");
                    NfcB nb = NfcB.get(tag);
                    byte[] protocolInfo = nb.getProtocolInfo();
                    Tagi.append(getColoredSpanned("<br/><b>Protocal Info : </b>", "#fffff0")).append("<br/> ");
                    for (byte infoByte : protocolInfo) {
                        // The mask stops sign extension, so byte -1 prints as "FF" and not as a
                        // negative number.
                        Tagi.append(String.format("%02X", infoByte & 0xFF))
                                .append(" ");
                    }
                    Tagi.append(getColoredSpanned("<br/><b>Application Data : </b>", "#fffff0")).append("<br/>");
                    // Arrays.toString prints signed decimal values, for example [-112, 0]. This
                    // differs from the hex used for ATQA and protocol info.
                    Tagi.append(Arrays.toString(nb.getApplicationData()));
                    Tagi.append(getColoredSpanned("<br/><b>Maximum Transceive Length : </b>", "#fffff0"));
                    Tagi.append(nb.getMaxTransceiveLength())
                            .append(" bytes");


                }
            }

            // The third pass sends MIFARE Classic and Ultralight details to tagtype, which the
            // list shows only for those two technologies. Every other technology here writes to
            // Tagi.
            for (String tech : tag.getTechList()) {
                if (tech.equals(
                        MifareClassic.class.getName())) {
                    MifareClassic mifareTag = MifareClassic.get(tag);
                    String type = "Unknown";
                    // The TYPE_UNKNOWN and default cases append to "Unknown" rather than replace
                    // it. TYPE_UNKNOWN gives "UnknownMifareClassic.TYPE_UNKNOWN" followed by a
                    // newline.
                    switch (mifareTag.getType()) {
                        case MifareClassic.TYPE_CLASSIC:
                            type = "Mifare Classic Tag";
                            break;
                        case MifareClassic.TYPE_PLUS:
                            type = "Mifare Plus Tag";
                            break;
                        case MifareClassic.TYPE_PRO:
                            type = "Mifare Pro Tag";
                            break;
                        case MifareClassic.TYPE_UNKNOWN:
                            type += "MifareClassic.TYPE_UNKNOWN\n";
                            break;
                        default:
                            type += "unknown...!\n";

                            break;
                    }
                    tagtype.append(getColoredSpanned("<b>Tag Type  </b><br/>", "#36BBED"));
                    tagtype.append(type);
                    tagtype.append(getColoredSpanned("<br/><b>Mifare Size : </b><br/>", "#fffff0"));
                    tagtype.append(mifareTag.getSize()).append(" bytes");
                    tagtype.append(getColoredSpanned("<br/><b>Maximum Transceive Length : </b><br/>", "#fffff0"));
                    tagtype.append(mifareTag.getMaxTransceiveLength()).append(" bytes");
                    tagtype.append(getColoredSpanned("<br/><b>Maximum Transceive Time-out : </b><br/>", "#fffff0"));
                    tagtype.append(mifareTag.getTimeout()).append(" ms");
                    tagtype.append(getColoredSpanned("<br/><b>Memory Size : </b><br/> ", "#fffff0"));
                    String size = "Unknown";
                    // Matches the size in bytes against the four MifareClassic size constants. Any
                    // other size keeps "Unknown".
                    switch (mifareTag.getSize()) {
                        case MifareClassic.SIZE_1K:
                            size = "SIZE_1K<br/>Tag contains 16 sectors<br/> each with 4 blocks<br/> 4 bytes per block.";
                            break;
                        case MifareClassic.SIZE_2K:
                            size = "SIZE_2K<br/>Tag contains 32 sectors<br/> each with 4 blocks<br/> 4 bytes per block.";
                            break;
                        case MifareClassic.SIZE_4K:
                            size = "SIZE_4K<br/>Tag contains 40 sectors<br/> each with 4 blocks<br/> 4 bytes per block.";
                            break;
                        case MifareClassic.SIZE_MINI:
                            size = "SIZE_MINI<br/>Tag contains 5 sectors<br/> each with 4 blocks<br/> 4 bytes per block.";
                            break;
                    }
                    tagtype.append(size);

                } else if (tech.equals(MifareUltralight.class.getName())) {
                    MifareUltralight mifareUlTag = MifareUltralight.get(tag);
                    String type = "Unknown";
                    switch (mifareUlTag.getType()) {
                        case MifareUltralight.TYPE_ULTRALIGHT:
                            type = "Mifare Ultralight";
                            break;
                        case MifareUltralight.TYPE_ULTRALIGHT_C:
                            type = "Mifare Ultralight C";
                            break;
                    }
                    tagtype.append(getColoredSpanned("<b>Tag Type  </b><br/>", "#36BBED"));
                    tagtype.append(type);
                    tagtype.append(getColoredSpanned("<br/><b>Memory Size : </b><br/>", "#fffff0"));
                    // Memory text is written only for the two known Ultralight types. For any
                    // other type the heading is followed directly by the transceive length.
                    if (mifareUlTag.getType() == MifareUltralight.TYPE_ULTRALIGHT)
                        tagtype.append(" 512 bits (64 bytes)<br/> 16 pages, with 4 bytes per page <br/>12 pages for user memory ");
                    else if (mifareUlTag.getType() == MifareUltralight.TYPE_ULTRALIGHT_C)
                        tagtype.append(" 1536 bits (192 bytes)<br/> 48 pages, with 4 bytes per page");

                    tagtype.append(getColoredSpanned("<br/><b>Maximum Transceive Length : </b><br/>", "#fffff0"));
                    tagtype.append(mifareUlTag.getMaxTransceiveLength()).append(" bytes");
                    tagtype.append(getColoredSpanned("<br/><b>Maximum Transceive Time-out : </b><br/>", "#fffff0"));
                    tagtype.append(mifareUlTag.getTimeout()).append(" ms");


                } else if (tech.equals(IsoDep.class.getName())) {
                    IsoDep iso = IsoDep.get(tag);
                    Tagi.append("Provides access to ISO-DEP <br/><b>ISO 14443-4</b> properties <br/>It will enumerate NfcA or NfcB ");
                    Tagi.append(getColoredSpanned("<br/>Higher Layer Response Bytes : <br/>", "#fffff0"))
                            .append(Arrays.toString(iso.getHiLayerResponse()));
                    Tagi.append(getColoredSpanned("<br/>ISO-DEP Historical Bytes : <br/>", "#fffff0"));
                    Tagi.append(Arrays.toString(iso.getHistoricalBytes()));
                    Tagi.append(getColoredSpanned("<br/>IsExtendedLengthApduSupported : <br/>", "#fffff0"));
                    // isExtendedLengthApduSupported exists from API 16. On older releases nothing
                    // follows this heading.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        Tagi.append(iso.isExtendedLengthApduSupported() ?
                                "Extended length APDUs have a 3-byte length field, " +
                                        "allowing 65535 payload bytes. "
                                : "Falues");
                    Tagi.append(getColoredSpanned("<br/><b>Maximum Transceive Length : </b><br/>", "#fffff0"));
                    Tagi.append(iso.getMaxTransceiveLength()).append(" bytes");
                    Tagi.append(getColoredSpanned("<br/><b>Maximum Transceive Time-out : </b><br/>", "#fffff0"));
                    Tagi.append(iso.getTimeout()).append(" ms");

                } else if (tech.equals(NfcF.class.getName())) {
                    Tagi.append("Provides access to NFC-F <br/><b>JIS 6319-4</b> properties. ");
                    NfcF nf = NfcF.get(tag);
                    Tagi.append(getColoredSpanned("<br/><b>NfcF Manufacturer Code : </b><br/>", "#fffff0")).append(Arrays.toString(nf.getManufacturer()));
                    Tagi.append(getColoredSpanned("<br/><b>NfcF System Code : </b><br/>", "#fffff0")).append(Arrays.toString(nf.getSystemCode()));
                    Tagi.append(getColoredSpanned("<br/><b>Maximum Transceive Length : </b><br/>", "#fffff0"));
                    // On releases before API 14 the transceive length heading is left without a
                    // value.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                        Tagi.append(nf.getMaxTransceiveLength()).append(" bytes");
                    Tagi.append(getColoredSpanned("<br/><b>Maximum Transceive Time-out : </b><br/>", "#fffff0"));
                    Tagi.append(nf.getTimeout()).append(" ms");

                } else if (tech.equals(NfcV.class.getName())) {
                    Tagi.append("Provides access to NFC-V <br/><b>ISO 15693</b> properties. ");
                    NfcV nv = NfcV.get(tag);
                    Tagi.append(getColoredSpanned( "<br/><b>DSF ID : </b><br/>", "#fffff0")).append(nv.getDsfId()).append(" bytes");
                    Tagi.append(getColoredSpanned("<br/><b>Response Flags :</b><br/>", "#fffff0")).append(nv.getResponseFlags());
                    Tagi.append(getColoredSpanned("<br/><b>Maximum Transceive Length : </b><br/>", "#fffff0"));
                    Tagi.append(nv.getMaxTransceiveLength()).append(" bytes");

                } else if (tech.equals(NfcBarcode.class.getName())) {
                    Tagi.append("Provides access to tags containing just a <b>barcode</b>. \n ");
                    NfcBarcode barcode = null;
                    // NfcBarcode.get is called only on API 17 and above, where the class exists.
                    // Below that, barcode stays null when the next call is made on it.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        barcode = NfcBarcode.get(tag);
                    Tagi.append(getColoredSpanned("<br/><b>NfcBarcode Type : </b><br/>", "#fffff0"));
                    assert barcode != null;
                    // Compares against the platform's single named barcode type constant. Every
                    // other type is labelled "Unknown Tag".
                    if (barcode.getType() == NfcBarcode.TYPE_KOVIO) Tagi.append("Kovio Tag");
                    else Tagi.append("Unknown Tag");

                    Tagi.append(getColoredSpanned("<br/><b>Barcode :</b><br/>", "#fffff0"))
                            .append(Arrays.toString(barcode.getBarcode())).append("<br/>");

                } else if (tech.equals(Ndef.class.getName())) {
                    // connect and getNdefMessage do I/O with the tag. Any exception up to the
                    // close at 720 goes to the catch below, and the partial text stays in the
                    // builders.
                    try {
                        ndef = Ndef.get(tag);
                        ndef.connect();
                        // There are two sources of data. The live ndefMesg supplies the record
                        // count, the sizes and the Bluetooth and Wi-Fi scans. The intent's
                        // messages supply the single record whose type and payload are described.
                        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                        ndefsb.append(getColoredSpanned("<b>NDEF Details  </b><br/>", "#36BBED"));
                        ndefMesg = ndef.getNdefMessage();
                        // The record count comes from the live message. The word "record" stays
                        // singular for any count.
                        ndefsb.append("NDEF message containing ").append(ndefMesg.getRecords().length).append(" record");
                        ndefsb.append(getColoredSpanned("<br/><b>Type : </b>", "#fffff0"));
                        String type = "Unknown";
                        switch (ndef.getType()) {
                            case Ndef.MIFARE_CLASSIC:
                                type = "MIFARE Classic tag ";
                                break;
                            case Ndef.NFC_FORUM_TYPE_1: // Topaz
                                type = "NFC Forum Type 1 Tag ";
                                break;
                            case Ndef.NFC_FORUM_TYPE_2: // Ultralight
                                type = "NFC Forum Type 2 Tag";
                                break;
                            case Ndef.NFC_FORUM_TYPE_3: // FeliCa
                                type = "NFC Forum Type 3 Tag ";
                                break;
                            case Ndef.NFC_FORUM_TYPE_4: // Desfire
                                type = "NFC Forum Type 4 Tag  ";
                                break;

                        }
                        ndefsb.append("<br/>").append(type);
                        ndefsb.append(getColoredSpanned("<br/><b>NFC Data Set Access : </b>", "#fffff0"));
                        ndefsb.append("<br/>");
                        // isWritable reports whether this NDEF data set can be written now. The
                        // text does not check whether the tag can actually be made read-only.
                        ndefsb.append((ndef.isWritable()) ? "Read & write<br/>Can be made Read_Only" : "Read_only");
                        if (messages != null) {
                            ndefMessages = new NdefMessage[messages.length];
                            for (int i = 0; i < messages.length; i++) {
                                ndefMessages[i] = (NdefMessage) messages[i];

                            }
                        }
                        // Only the first record of the first intent message drives the record and
                        // payload sections below. Later records are reached only through the scans
                        // of ndefMesg.
                        NdefRecord record = ndefMessages[0].getRecords()[0];
                        // getByteArrayLength is the encoded size of the live message. getMaxSize
                        // is the NDEF capacity the tag reports. Both are in bytes.
                        ndefsb.append(getColoredSpanned("<br/><b>Current Message Size : </b><br/>", "#fffff0")).append(ndefMesg.getByteArrayLength()).append(" bytes");
                        ndefsb.append(getColoredSpanned("<br/><b>Maximum Message Size : </b><br/>", "#fffff0")).append(String.valueOf(ndef.getMaxSize())).append("  ").append("Bytes");
                        recsb.append(getColoredSpanned("<b>Record Details  </b><br/>", "#36BBED"));
                        recsb.append(getColoredSpanned("<b>Type Name Format : </b><br/>", "#fffff0"));
                        byte[] payload = record.getPayload();
                        // The TNF value picks both the record description here and the payload
                        // rendering branch at 673.
                        final short tnf = record.getTnf();
                        if (tnf == NdefRecord.TNF_EMPTY)
                            recsb.append("Empty<br/>");
                        else if (tnf == NdefRecord.TNF_WELL_KNOWN) {
                            recsb.append("Nfc Forum Well_Known<br/> ");
                            if (Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                                recsb.append("Text type<br/>");

                            } else if (Arrays.equals(record.getType(), NdefRecord.RTD_URI)) {
                                recsb.append("URI type<br/>");
                                URI_PREFIX_MAP = ImmutableBiMap.<Byte, String>builder()
                                        .put((byte) 0x00, "None")
                                        .put((byte) 0x01, "http://www.")
                                        .put((byte) 0x02, "https://www.")
                                        .put((byte) 0x03, "http://")
                                        .put((byte) 0x04, "https://")
                                        .put((byte) 0x05, "tel:")
                                        .put((byte) 0x06, "mailto:")
                                        .put((byte) 0x07, "ftp://anonymous:anonymous@")
                                        .put((byte) 0x08, "ftp://ftp.")
                                        .put((byte) 0x09, "ftps://")
                                        .put((byte) 0x0A, "sftp://")
                                        .put((byte) 0x0B, "smb://")
                                        .put((byte) 0x0C, "nfs://")
                                        .put((byte) 0x0D, "ftp://")
                                        .put((byte) 0x0E, "dav://")
                                        .put((byte) 0x0F, "news:")
                                        .put((byte) 0x10, "telnet://")
                                        .put((byte) 0x11, "imap:")
                                        .put((byte) 0x12, "rtsp://")
                                        .put((byte) 0x13, "urn:")
                                        .put((byte) 0x14, "pop:")
                                        .put((byte) 0x15, "sip:")
                                        .put((byte) 0x16, "sips:")
                                        .put((byte) 0x17, "tftp:")
                                        .put((byte) 0x18, "btspp://")
                                        .put((byte) 0x19, "btl2cap://")
                                        .put((byte) 0x1A, "btgoep://")
                                        .put((byte) 0x1B, "tcpobex://")
                                        .put((byte) 0x1C, "irdaobex://")
                                        .put((byte) 0x1D, "file://")
                                        .put((byte) 0x1E, "urn:epc:id:")
                                        .put((byte) 0x1F, "urn:epc:tag:")
                                        .put((byte) 0x20, "urn:epc:pat:")
                                        .put((byte) 0x21, "urn:epc:raw:")
                                        .put((byte) 0x22, "urn:epc:")
                                        .put((byte) 0x23, "urn:nfc:")
                                        .build();

                                // Looks up the first payload byte as the prefix code. An unlisted
                                // code has no entry, so get returns null.
                                String pay_pre = URI_PREFIX_MAP.get(payload[0]);
                                recsb.append(getColoredSpanned("<b>Protocal Field : </b><br/>", "#fffff0")).append(pay_pre).append("<br/>");
                                recordView.setAutoLinkMask(Linkify.ALL);
                            } else if (Arrays.equals(record.getType(), NdefRecord.RTD_SMART_POSTER)) {
                                recsb.append("Smart poster type<br/>");
                            }
                        } else if (tnf == NdefRecord.TNF_MIME_MEDIA) {
                            recsb.append("Mime media type<br/>");
                            byte[] TYPE_BT_OOB = "application/vnd.bluetooth.ep.oob".
                                    getBytes(Charset.forName("UTF-8"));
                            byte[] TYPE_BLE_OOB = "application/vnd.bluetooth.le.oob".
                                    getBytes(Charset.forName("UTF-8"));

                            // Both OOB parsers call getRemoteDevice on this adapter, so it must be
                            // assigned before they run.
                            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                            // Every record in the live message is checked, not only the first.
                            // Each BR/EDR or BLE OOB record adds its own Bluetooth section.
                            for (NdefRecord oob : ndefMesg.getRecords()) {
                                if (oob.getTnf() == NdefRecord.TNF_MIME_MEDIA &&
                                        Arrays.equals(oob.getType(), TYPE_BT_OOB)) {
                                    recsb.append(getColoredSpanned("<b>Bluetooth Specification : </b><br/>", "#fffff0"));
                                    recsb.append("BR/EDR (Classic Bluetooth)");
                                    BluetoothHandoverData data = parseBtOob(ByteBuffer.wrap(oob.getPayload()));
                                    // The message's first record is passed as the handover record
                                    // that lists alternative carriers, and this OOB record's ID is
                                    // the reference searched for. The carrierActivating flag is
                                    // set but not shown anywhere.
                                    if (data != null && isCarrierActivating(ndefMesg.getRecords()[0], oob.getId())) {
                                        data.carrierActivating = true;
                                    }
                                    // The name and address are shown only when a device address
                                    // was parsed. Without a name field, the parsers set the name
                                    // to the empty string.
                                    if (data.device != null) {
                                        recsb.append(getColoredSpanned("<br/><b>Bluetooth Name : </b><br/>", "#fffff0"));
                                        recsb.append("''").append(escapeHtml(data.name)).append("''");
                                        recsb.append(getColoredSpanned("<br/><b>Bluetooth MAC Address : </b><br/>", "#fffff0"));
                                        recsb.append(data.device.getAddress()).append("<br/>");
                                    }
                                }
                                if (oob.getTnf() == NdefRecord.TNF_MIME_MEDIA &&
                                        Arrays.equals(oob.getType(), TYPE_BLE_OOB)) {
                                    recsb.append(getColoredSpanned("<b>Bluetooth Specification : </b><br/>", "#fffff0"));
                                    recsb.append("BLE (Bluetooth Low Energy)");
                                    BluetoothHandoverData data = parseBleOob(ByteBuffer.wrap(oob.getPayload()));
                                    if (data != null && isCarrierActivating(ndefMesg.getRecords()[0], oob.getId())) {
                                        data.carrierActivating = true;
                                    }
                                    if (data.device != null) {
                                        recsb.append(getColoredSpanned("<br/><b>Bluetooth Name : </b><br/>", "#fffff0"));
                                        recsb.append("''").append(escapeHtml(data.name)).append("''");
                                        recsb.append(getColoredSpanned("<br/><b>Bluetooth MAC Address : </b><br/>", "#fffff0"));
                                        recsb.append(data.device.getAddress()).append("<br/>");
                                    }


                                }
                            }
                            // The Wi-Fi section appears only when the first intent record has the
                            // token type. parse then searches all records of the live message and
                            // uses the first matching record.
                            byte[] nfcTokenMimeType = NFC_TOKEN_MIME_TYPE.getBytes(Charset.forName("UTF-8"));
                            if (Arrays.equals(record.getType(), nfcTokenMimeType)) {
                                recsb.append(getColoredSpanned("<b>WIFI Details  </b><br/>", "#fffff0"));
                                WifiConfiguration wifiConfiguration = parse(ndefMesg);
                                if (wifiConfiguration != null) {
                                    recsb.append(getColoredSpanned("<b>SSID :</b><br/>", "#fffff0")).append(escapeHtml(wifiConfiguration.SSID));
                                    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                                    // This is the MAC address of the phone's own Wi-Fi connection
                                    // from WifiManager. It is not read from the tag.
                                    String macAddress = wifiManager.getConnectionInfo().getMacAddress();
                                    recsb.append(getColoredSpanned("<br/><b>MAC Address  : </b><br/>", "#fffff0")).append(macAddress.toUpperCase());
                                    recsb.append(getColoredSpanned("<br/><b>Network Key : </b><br/>", "#fffff0")).append(escapeHtml(wifiConfiguration.preSharedKey)).append("<br/>");
                                }
                            }
                        } else if (tnf == NdefRecord.TNF_ABSOLUTE_URI)
                            recsb.append("Absolute URI<br/>");
                        else if (tnf == NdefRecord.TNF_EXTERNAL_TYPE) {
                            recsb.append("Nfc Forum External Type<br/>");
                        } else if (tnf == NdefRecord.TNF_UNKNOWN)
                            recsb.append("Unknown<br/>");
                        else if (tnf == NdefRecord.TNF_UNCHANGED)
                            recsb.append("Unchanged Type<br/>");
                        else if (tnf == NdefRecord.TNF_RESERVED)
                            recsb.append("Reserved<br/>");
                        // The record type bytes are shown as ASCII, HTML-escaped and wrapped in
                        // doubled single quotes.
                        recsb.append(getColoredSpanned("<b>Record Type : </b><br/>", "#fffff0")).append("''").append(escapeHtml(StringUtils.convertByteArrayToASCIIString(record.getType()))).append("''");
                        recsb.append(getColoredSpanned("<br/><b>Payload Length : </b><br/>", "#fffff0")).append(payload.length).append(" bytes");
                        // Decodes the raw payload with the platform default charset. Only the
                        // final else branch uses this value unchanged.
                        String text = new String(payload);
                        paysb.append(getColoredSpanned("<b>Payload Data  </b><br/>", "#36BBED"));
                        if (tnf == NdefRecord.TNF_UNKNOWN) {
                            paysb.append("Unknown data<br/>");
                        } else if (tnf == NdefRecord.TNF_WELL_KNOWN) {
                            // For a well-known first record, every record of the live message is
                            // checked. Each text record and each URI record appends its decoded
                            // value, one after another with no separator.
                            NdefRecord[] records = ndefMesg.getRecords();
                            for (NdefRecord ndefRecord : records) {
                                byte[] recordPayload = ndefRecord.getPayload();
                                if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN &&
                                        Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
                                    try {
                                        // Get the Text Encoding
                                        String textEncoding = ((recordPayload[0] & 128) == 0) ? "UTF-8" : "UTF-16";

                                        // Get the length of the Language Code, e.g. "en"
                                        int languageCodeLength = recordPayload[0] & 0x3F;

                                        // Get the Text
                                        text = new String(recordPayload, languageCodeLength + 1, recordPayload.length - languageCodeLength - 1, textEncoding);
                                        paysb.append(escapeHtml(text));
                                    } catch (UnsupportedEncodingException e) {
                                        // Unsupported encoding; the text is skipped.
                                    }
                                }
                                if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN &&
                                        Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_URI)) {
                                    // This check guarantees that URI_PREFIX_MAP was built, which
                                    // happens only when the first intent record is a URI. If only
                                    // a later record is a URI, IllegalArgumentException reaches
                                    // the outer catch and readFailed becomes true.
                                    Preconditions.checkArgument(Arrays.equals(record.getType(),
                                            NdefRecord.RTD_URI));
                                    String uriPrefix = URI_PREFIX_MAP.get(recordPayload[0]);
                                    byte[] fullUri = Bytes.concat(
                                            uriPrefix.getBytes(Charset.forName("UTF-8")),
                                            Arrays.copyOfRange(recordPayload, 1, recordPayload.length));
                                    Uri uri = Uri.parse(new String(fullUri, Charset.forName("UTF-8")));
                                    paysb.append(escapeHtml(uri));

                                }

                            }
                        } else if (tnf == NdefRecord.TNF_ABSOLUTE_URI) {
                            // An absolute URI record carries the whole URI in its payload, so no
                            // prefix code is read.
                            Uri uri = Uri.parse(new String(payload, Charset.forName("UTF-8")));
                            paysb.append(escapeHtml(uri));
                        } else if (tnf == NdefRecord.TNF_EMPTY)
                            paysb.append("Empty<br/>");
                        else if (tnf == NdefRecord.TNF_RESERVED)
                            paysb.append("Reserved data<br/>");
                        else if (tnf == NdefRecord.TNF_UNCHANGED)
                            paysb.append("Unchanged Data<br/>");
                        else
                            paysb.append(escapeHtml(text) + "<br/>");
                        ndef.close();
                    } catch (Exception e) {
                        // An empty tag (no message to read) keeps the "No NdefMessage" layout;
                        // any other failure asks for another tap once the list is rebuilt below.
                        readFailed = ndefMesg != null || !(e instanceof NullPointerException);
                        try {
                            if (ndef != null) ndef.close();
                        } catch (IOException ignored) {
                            // The tag is gone; there is no connection left to close.
                        }
                    }
                }
            }
            // The builders are rendered and then emptied at this point. Only the Spanned text goes
            // on to resultList, so the builders start clean for the next tap.
            manufacturerView.setText(Html.fromHtml(sb.toString()));
            technologyView.setText(Html.fromHtml(techl.toString()));
            tagInfoView.setText(Html.fromHtml(Tagi.toString()));
            tagTypeView.setText(Html.fromHtml(tagtype.toString()));
            ndefView.setText(Html.fromHtml(ndefsb.toString()));
            recordView.setText(Html.fromHtml(recsb.toString()));
            recordView.setAutoLinkMask(Linkify.ALL);
            payloadView.setText(Html.fromHtml(paysb.toString()));
            payloadView.setAutoLinkMask(Linkify.ALL);
            sb.delete(0, sb.length());
            techl.delete(0, techl.length());
            tagtype.delete(0, tagtype.length());
            ndefsb.delete(0, ndefsb.length());
            Tagi.delete(0, Tagi.length());
            recsb.delete(0, recsb.length());
            paysb.delete(0, paysb.length());

            // Three layouts are possible. An NDEF tag with a message gets all sections. An NDEF
            // tag without a message ends with "No NdefMessage". Any other tag ends with "No ndef
            // data set". For example, a plain NfcA tag gives time, manufacturer, technology, info
            // and that last row.
            if (ndef != null) {
                if (ndefMesg == null) {
                    resultList.clear();
                    resultList.add(time);
                    resultList.add(manufacturerView.getText());
                    resultList.add(technologyView.getText());
                    resultList.add(tagInfoView.getText());
                    String[] techList = tag.getTechList();
                    // The tag type row is added once for each MIFARE Classic or Ultralight entry
                    // in the tech list. A tag that lists both entries shows the row twice.
                    for (int i = 0; i < techList.length; i++) {
                        if (techList[i].equals(MifareClassic.class.getName()) ||
                                techList[i].equals(MifareUltralight.class.getName())) {
                            resultList.add(tagTypeView.getText());
                        }
                    }
                    StringBuilder noNdefText = new StringBuilder();
                    noNdefText.append(getColoredSpanned("<b>NDEF Details  </b><br/>", "#36BBED"));
                    noNdefText.append("</br>No NdefMessage in the tag");
                    resultList.add(Html.fromHtml(noNdefText.toString()));
                } else {
                    resultList.clear();
                    resultList.add(time);
                    resultList.add(manufacturerView.getText());
                    resultList.add(technologyView.getText());
                    resultList.add(tagInfoView.getText());
                    String[] techList = tag.getTechList();
                    for (int i = 0; i < techList.length; i++) {
                        if (techList[i].equals(MifareClassic.class.getName()) ||
                                techList[i].equals(MifareUltralight.class.getName())) {
                            resultList.add(tagTypeView.getText());
                        }
                    }
                    resultList.add(ndefView.getText());
                    resultList.add(recordView.getText());
                    resultList.add(payloadView.getText());
                }
            } else {
                resultList.clear();
                resultList.add(time);
                resultList.add(manufacturerView.getText());
                resultList.add(technologyView.getText());
                resultList.add(tagInfoView.getText());
                String[] techList = tag.getTechList();
                for (int i = 0; i < techList.length; i++) {
                    if (techList[i].equals(MifareClassic.class.getName()) ||
                            techList[i].equals(MifareUltralight.class.getName())) {
                        resultList.add(tagTypeView.getText());
                    }
                }

                StringBuilder noNdefText = new StringBuilder();
                noNdefText.append(getColoredSpanned("<b>NDEF Details  </b><br/>", "#36BBED"));
                noNdefText.append("</br>No ndef data set available on the Tag !");
                resultList.add(Html.fromHtml(noNdefText.toString()));

            }
            // When the read fails, all the rows built above are dropped and only the retry prompt
            // is shown.
            if (readFailed) {
                resultList.clear();
                resultList.add(Html.fromHtml(getColoredSpanned("<b>Please tap your tag again </b><br/>", "#36BBED")));
            }
            // The ListView is attached only here, after the placeholder has been removed.
            // notifyDataSetChanged is needed because resultList backs the adapter directly.
            mainListView.setLayoutParams(listParams);
            assert resultLayout != null;
            listAdapter.notifyDataSetChanged();
            mainListView.setAdapter(listAdapter);
            // This is the only place the ListView is added. The removeAllViews call at 212 has
            // already detached any earlier copy.
            resultLayout.addView(mainListView);


        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SINGLE_TOP sends a dispatched tag to this running instance through onNewIntent rather
        // than starting a new copy of the activity.
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        IntentFilter[] intentFilters = new IntentFilter[]{};
        if (nfcAdapter != null) {
            // Dispatch is enabled only while the activity is in the foreground. onPause must
            // disable it again, as the platform requires.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters,
                    null);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a vibration that may still be running from the last tap.
        vibrator.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            // The platform requires foreground dispatch to be disabled before the activity pauses.
            // This pairs with the enable call in onResume.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this tag intent. An IOException from resolveIntent is
        // only printed, so the screen shows whatever was built before the failure.
        setIntent(intent);
        try {
            resolveIntent(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up button simply closes this activity.
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    @Override

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Clear empties the shared list and calls setAdapter again, so the ListView rereads it
            // without notifyDataSetChanged. It then puts back a placeholder image, which here
            // fills the full height, whereas onCreate's image only wraps its content.
            case R.id.Clear:
                resultList.clear();
                mainListView.setAdapter(listAdapter);
                RelativeLayout relativelayout = findViewById(R.id.re);
                relativelayout.removeAllViews();
                imageview = new ImageView(this);
                assert relativelayout != null;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                imageview.setImageResource(R.drawable.android_tap9);
                imageview.setLayoutParams(params);
                relativelayout.addView(imageview);
                return true;

            case R.id.About:
                Intent i = new Intent(this, AboutActivity.class);
                startActivity(i);
                return true;
            case R.id.Help:
                Intent h = new Intent(this, HelpActivity.class);
                startActivity(h);
                return true;
            case R.id.userguide:
                Intent u = new Intent(this, UserguideActivity.class);
                startActivity(u);
                return true;
            // In the exit dialog the positive button is labelled "No" and does nothing but
            // dismiss. The negative button, labelled "Yes", finishes the activity.
            case R.id.exit:

                AlertDialog.Builder alert = new AlertDialog.Builder(
                        MainActivity.this);
                String title = getColoredSpanned("NFC TagData ", "#36BBED");
                alert.setTitle(Html.fromHtml(title));
                alert.setIcon(R.drawable.toolicon);
                alert.setMessage("Do you want to really exit?");
                alert.setPositiveButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        });
                alert.setNegativeButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finish();
                            }
                        });

                alert.show();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the first record of the Wi-Fi token type and searches its payload, turned into a
     * lowercase hex string, for the SSID and key IDs. The four hex characters after each ID are
     * read as a byte count, and the hex index after that is halved to locate the raw bytes. For
     * example, an ID found at hex index 8 puts its length at indexes 12 to 15; "0004" means 4
     * bytes starting at payload byte 8.
     */
    private static WifiConfiguration parse(NdefMessage message) {
        NdefRecord[] records = message.getRecords();
        for (NdefRecord record : records) {
            if (new String(record.getType()).equals(NFC_TOKEN_MIME_TYPE)) {
                String hexStringPayload = bytesToHex(record.getPayload());
                int ssidStringIndex = hexStringPayload.indexOf(SSID_ID);
                // A match at index 0 counts as not found, as well as -1. An ID must come after the
                // start of the payload.
                if (ssidStringIndex > 0) {
                    int networkKeyStringIndex = hexStringPayload.indexOf(NETWORK_KEY_ID);
                    if (networkKeyStringIndex > 0) {
                        ssidStringIndex = ssidStringIndex + SSID_ID.length();
                        networkKeyStringIndex = networkKeyStringIndex + NETWORK_KEY_ID.length();

                        String ssidSize;
                        try {
                            // A payload that ends before the four length characters causes
                            // substring to throw, and the method returns null instead of failing.
                            ssidSize = hexStringPayload.substring(ssidStringIndex, ssidStringIndex + SIZE_FIELD_WIDTH);
                        } catch (IndexOutOfBoundsException e) {
                            return null;
                        }
                        int ssidSizeBytes = hexStringToInt(ssidSize);
                        if (ssidSizeBytes > MAX_SSID_SIZE_BYTES) {
                            return null;
                        }

                        String networkKeySize;
                        try {
                            networkKeySize = hexStringPayload.substring(networkKeyStringIndex, networkKeyStringIndex + SIZE_FIELD_WIDTH);
                        } catch (IndexOutOfBoundsException e) {
                            return null;
                        }

                        int networkKeySizeBytes = hexStringToInt(networkKeySize);
                        if (networkKeySizeBytes > MAX_NETWORK_KEY_SIZE_BYTES) {
                            return null;
                        }

                        String ssid;
                        String networkKey;
                        ssidStringIndex = ssidStringIndex + SIZE_FIELD_WIDTH;
                        networkKeyStringIndex = networkKeyStringIndex + SIZE_FIELD_WIDTH;
                        try {
                            // The hex index is divided by HEX_CHARS_PER_BYTE to get the byte
                            // offset. Arrays.copyOfRange throws ArrayIndexOutOfBoundsException
                            // only for a start beyond the array. An end past the array pads the
                            // result with zero bytes.
                            ssid = new String(Arrays.copyOfRange(record.getPayload(), ssidStringIndex / HEX_CHARS_PER_BYTE, (ssidStringIndex / HEX_CHARS_PER_BYTE) + ssidSizeBytes));
                            networkKey = new String(Arrays.copyOfRange(record.getPayload(), networkKeyStringIndex / HEX_CHARS_PER_BYTE, (networkKeyStringIndex / HEX_CHARS_PER_BYTE) + networkKeySizeBytes));
                        } catch (ArrayIndexOutOfBoundsException e) {
                            return null;
                        }

                        WifiConfiguration wifiConfiguration = new WifiConfiguration();

                        // WifiConfiguration expects the SSID and the pre-shared key in double
                        // quotes, so both are wrapped here. The screen later shows them with the
                        // quotes.
                        wifiConfiguration.preSharedKey = '\"' + networkKey + '\"';
                        wifiConfiguration.SSID = '\"' + ssid + '\"';
                        wifiConfiguration.status = WifiConfiguration.Status.ENABLED;

                        return wifiConfiguration;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads hex digits from most to least significant. Each digit is ORed into the low four bits,
     * and the value is shifted left after every digit except the last. For example, "0120" becomes
     * 0x120, which is 288. Four digits are at most 65535, so an int cannot overflow.
     */
    private static int hexStringToInt(String bigEndianHexString) {
        int val = 0;
        for (int i = 0; i < bigEndianHexString.length(); i++) {
            val = val | Character.digit(bigEndianHexString.charAt(i), 16);
            if (i < bigEndianHexString.length() - 1) {
                val = val << 4;
            }
        }
        return val;
    }

    /**
     * Writes two hex characters per byte, high nibble first. Character.forDigit gives lowercase
     * letters, so {0x0A, 0xFF} becomes "0aff". The IDs that parse searches for must therefore be
     * written in lowercase.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * HEX_CHARS_PER_BYTE];
        for (int j = 0; j < bytes.length; j++) {
            int value = bytes[j] & 0xFF;
            hexChars[j * HEX_CHARS_PER_BYTE] = Character.forDigit(value >>> 4, 16);
            hexChars[j * HEX_CHARS_PER_BYTE + 1] = Character.forDigit(value & 0x0F, 16);
        }
        return new String(hexChars);
    }

    /**
     * Wraps text in a font tag for Html.fromHtml. The color string is inserted without quotes, so
     * ("Hi", "#fffff0") gives <font color=#fffff0>Hi</font>.
     */
    private String getColoredSpanned(String text, String color) {
        return "<font color=" + color + ">" + text + "</font>";
    }

    /**
     * String.valueOf turns null into the text "null". htmlEncode escapes angle brackets,
     * ampersands and quotes, so text from the tag shows literally instead of being read as markup
     * by Html.fromHtml.
     */
    private static String escapeHtml(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }


    /**
     * Writes the bytes last to first, each as two lowercase hex digits joined by " : ". For
     * example, {0x04, 0xA1, 0x0B} gives "0b : a1 : 04". An empty array gives "".
     */
    public String getHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = bytes.length - 1; i >= 0; --i) {
            int b = bytes[i] & 0xff;
            if (b < 0x10) sb.append('0');
            sb.append(Integer.toHexString(b));
            if (i > 0) {
                sb.append(" : ");
            }
        }
        return sb.toString();
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    BluetoothHandoverData parseBtOob(ByteBuffer payload) {
        BluetoothHandoverData result = new BluetoothHandoverData();

        result.valid = false;

        try {
            // Skip the first two bytes, which contain the length.
            payload.position(2);

            // The device address follows the length field.
            byte[] address = parseMacFromBluetoothRecord(payload);

            // getRemoteDevice throws IllegalArgumentException for an address it rejects. The catch
            // below shows a Toast, and valid stays false.
            result.device = mBluetoothAdapter.getRemoteDevice(address);
            result.valid = true;

            while (payload.remaining() > 0) {
                // Length and type are read as signed bytes. The length counts the type byte, so a
                // field [0x05, 0x09, 'a', 'b', 'c', 'd'] is a long name with four name bytes.
                int len = payload.get();
                int type = payload.get();

                switch (type) {
                    case BT_HANDOVER_TYPE_SHORT_LOCAL_NAME:
                        // Every short name field sets the name, and a later short name replaces an
                        // earlier one.
                        byte[] nameBytes = new byte[len - 1];
                        payload.get(nameBytes);
                        result.name = new String(nameBytes, Charset.forName("UTF-8"));
                        break;

                    case BT_HANDOVER_TYPE_LONG_LOCAL_NAME:
                        // Long local name is used only if no name was set yet.
                        if (result.name == null) {
                            nameBytes = new byte[len - 1];
                            payload.get(nameBytes);
                            result.name = new String(nameBytes, Charset.forName("UTF-8"));
                        }
                        break;

                    default:
                        // Unknown AD field type, ignore contents
                        payload.position(payload.position() + len - 1);
                        break;
                }
            }
        } catch (IllegalArgumentException e) {
            Toast.makeText(MainActivity.this, "BT OOB: invalid BT address",
                    Toast.LENGTH_LONG).show();
        } catch (BufferUnderflowException e) {
            // A field that claims more bytes than remain throws BufferUnderflowException. The
            // device and valid flag set before the failure are kept.
            Toast.makeText(MainActivity.this, "BT OOB: payload shorter than expected",
                    Toast.LENGTH_LONG).show();
        }

        // A missing name becomes an empty string only for a valid result, so a result with an
        // address is never left with a null name.
        if (result.valid && result.name == null) {
            // No name field present; treat as unnamed
            result.name = "";
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    BluetoothHandoverData parseBleOob(ByteBuffer payload) {
        BluetoothHandoverData result = new BluetoothHandoverData();

        result.valid = false;
        result.transport = BluetoothDevice.TRANSPORT_LE;

        try {
            while (payload.remaining() > 0) {
                int len = payload.get();
                int type = payload.get();

                switch (type) {
                    case BT_HANDOVER_TYPE_LONG_LOCAL_NAME:
                        byte[] nameBytes = new byte[len - 1];
                        payload.get(nameBytes);
                        result.name = new String(nameBytes, Charset.forName("UTF-8"));
                        break;

                    case BT_HANDOVER_TYPE_MAC:
                        // Reads six address bytes and reverses them. The skip that follows assumes
                        // the field holds exactly one more byte after the address.
                        byte[] address = parseMacFromBluetoothRecord(payload);

                        // Skip one byte after the address
                        payload.position(payload.position() + 1);

                        result.device = mBluetoothAdapter.getRemoteDevice(address);
                        result.valid = true;
                        break;

                    case BT_HANDOVER_TYPE_LE_ROLE:
                        byte role = payload.get();
                        // A central-only role ends parsing at once with valid set to false, even
                        // if an address was already read. The fields after it are never read.
                        if (role == BT_HANDOVER_LE_ROLE_CENTRAL_ONLY) {
                            // A central-only role is treated as invalid.
                            result.valid = false;
                            return result;
                        }
                        break;

                    default:
                        // Unknown AD field type, ignore contents
                        payload.position(payload.position() + len - 1);
                        break;
                }
            }
        } catch (IllegalArgumentException | BufferUnderflowException e) {
            // One message covers both exceptions. A payload that is too short also reports an
            // invalid address.
            Toast.makeText(MainActivity.this, "BT OOB: invalid BT address",
                    Toast.LENGTH_LONG).show();
        }

        if (result.valid && result.name == null) {
            // No name field present; treat as unnamed
            result.name = "";
        }

        return result;
    }

    /**
     * Drops the first byte of the handover record's payload and parses the rest as an embedded
     * NDEF message. Each embedded record's payload is read as a power-state byte (low two bits), a
     * reference length, then the reference bytes. An empty or unparsable payload gives false.
     */
    boolean isCarrierActivating(NdefRecord handoverRec, byte[] carrierId) {
        // Looks up the Alternative Carrier (AC) record referencing this carrier
        // and checks its Carrier Power State for Activating (0x2).
        byte[] payload = handoverRec.getPayload();
        if (payload == null || payload.length <= 1) {
            // Embedded NDEF message is not present
            return false;
        }

        byte[] payloadNdef = new byte[payload.length - 1];
        System.arraycopy(payload, 1, payloadNdef, 0, payload.length - 1);
        NdefMessage msg;
        try {
            msg = new NdefMessage(payloadNdef);
        } catch (FormatException e) {
            return false;
        }

        for (NdefRecord alt : msg.getRecords()) {
            byte[] acPayload = alt.getPayload();
            if (acPayload != null) {
                ByteBuffer buf = ByteBuffer.wrap(acPayload);
                int cps = buf.get() & 0x03;
                int carrierRefLength = buf.get() & 0xff;
                // The loop stops with false at the first record whose reference length differs
                // from the carrier ID's length. Records after it are not checked.
                if (carrierRefLength != carrierId.length) {
                    // Wrong AC record
                    return false;
                }
                byte[] carrierRefId = new byte[carrierRefLength];
                buf.get(carrierRefId);
                if (Arrays.equals(carrierRefId, carrierId)) {
                    // For example, AC payload [0x02, 0x01, 'b'] with carrier ID {'b'} has power
                    // state 2, so the method returns true.
                    return (cps == CARRIER_POWER_STATE_ACTIVATING);
                }
            }
        }
        // Reached when every record had a null payload or a reference of the right length but
        // different bytes. In that case the carrier is reported as activating.
        return true;
    }

    /**
     * Reads six bytes, moving the buffer's position past them, and reverses them in place by
     * swapping indexes i and 5 - i for i from 0 to 2. For example, [1, 2, 3, 4, 5, 6] becomes [6,
     * 5, 4, 3, 2, 1]. With fewer than six bytes left the read throws BufferUnderflowException,
     * which both callers catch.
     */
    private byte[] parseMacFromBluetoothRecord(ByteBuffer payload) {
        byte[] address = new byte[6];

        payload.get(address);

        // BT handover record has reversed byte ordering compared to
        // the canonical format used in BluetoothDevice.getRemoteDevice().
        for (int i = 0; i < 3; i++) {
            byte temp = address[i];
            address[i] = address[5 - i];
            address[5 - i] = temp;
        }
        return address;
    }


    /**
     * Holds the result of one OOB parse. valid is true only after getRemoteDevice returns and no
     * central-only role has rejected the record. name stays null until a name field is read, or it
     * becomes "" for a valid result without one. transport stays AUTO for BR/EDR and is LE for
     * BLE. resolveIntent alone sets carrierActivating.
     */
    static class BluetoothHandoverData {
        public BluetoothDevice device;
        public String name;
        public boolean valid = false;
        public boolean carrierActivating = false;
        public int transport = BluetoothDevice.TRANSPORT_AUTO;
    }

}
