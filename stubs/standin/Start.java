// Stand-in for the Android host's part in the start: see the class comment and README.md.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.jalmelor.NfcTagData.MainActivity;
import com.jalmelor.NfcTagData.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, Android's part played by Robolectric: on a phone with NFC switched on it launches
 * MainActivity, accepts the licence agreement with its Accept button, holds one stand-in tag with
 * an NDEF URI record to the phone and prints each row that the screen's list then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        NdefMessage message = new NdefMessage(NdefRecord.createUri("https://nfc.example/tag"));
        new NfcTag(new byte[]{0x04, 0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC}, 253, 618, false)
                .with(TagTechnology.NFC_A, NfcA.EXTRA_ATQA, new byte[]{0x44, 0x00}, NfcA.EXTRA_SAK, (short) 0)
                .with(TagTechnology.NDEF, Ndef.EXTRA_NDEF_MSG, message, Ndef.EXTRA_NDEF_MAXLENGTH, 137,
                        Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE, Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
                .tap(controller, NfcAdapter.ACTION_TAG_DISCOVERED);

        RelativeLayout screen = controller.get().findViewById(R.id.re);
        ListView list = (ListView) screen.getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println(list.getAdapter().getItem(i));
            System.out.println();
        }
    }
}
