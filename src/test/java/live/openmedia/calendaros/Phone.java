/*
 * Builds what the tests feed the app: plugin options from alternating key and value arguments, SMS
 * broadcasts in the raw PDU form the system sends, and readers for posted notifications. sms idles
 * the main looper before returning, so the receiving code has already run when the test checks its
 * results.
 */
package live.openmedia.calendaros;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** What the tests hand the app as the phone and the web UI would. */
public final class Phone {
    private Phone() {}

    /**
     * Arguments must come in name, value pairs with String names; a missing last value throws.
     */
    public static JSONObject options(Object... pairs) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        return o;
    }

    /** Delivers an SMS as the system does: SMS_RECEIVED with a GSM SMS-DELIVER PDU. */
    public static void sms(Context context, String sender, String body) throws Exception {
        byte[] address = GsmAlphabet.stringToGsm7BitPacked(sender);
        byte[] text = GsmAlphabet.stringToGsm7BitPacked(body);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        // An all-digit sender is sent as a phone number, anything else as an alphanumeric address.
        if (sender.matches("\\d+")) {
            // For a number the length field counts digits, not bytes.
            pdu.write(sender.length());
            pdu.write(0x81);
            String digits = sender.length() % 2 == 0 ? sender : sender + "F";
            for (int i = 0; i < digits.length(); i += 2) {
                // Each byte holds two digits in swapped order, padded with F: "98765" becomes
                // "98765F" and gives 0x89, 0x67, 0xF5.
                pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
            }
        } else {
            // Alphanumeric length is in half-bytes: septets times 7 bits over 4, rounded up; 6
            // characters give (42 + 3) / 4 = 11.
            pdu.write((address[0] * 7 + 3) / 4);
            pdu.write(0xD0); // alphanumeric
            // Skips the packed array's leading count byte, since the length was already written
            // above.
            pdu.write(address, 1, address.length - 1);
        }
        pdu.write(0); // protocol
        pdu.write(0); // GSM 7-bit
        pdu.write(new byte[] {0x42, 0x10, 0x51, 0x21, 0x43, 0, 0});
        // The body keeps its leading count byte, which stands as the message's length field.
        pdu.write(text);
        context.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp"));
        // Runs the broadcast's receivers before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<Notification> posted(Context context, String channel) {
        List<Notification> out = new ArrayList<>();
        for (Notification n : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (n.getChannelId().equals(channel)) out.add(n);
        }
        return out;
    }

    public static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    public static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
