/*
 * Opens the system picker limited to phone entries. The activity callback then queries the
 * returned URI for the display name and number and resolves {name, phone}. Cancelling or getting
 * no matching row resolves {cancelled: true} instead of rejecting, and only a failure while
 * querying rejects.
 */
package live.openmedia.calendaros;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Lets the user pick a phone number from the system contacts picker. Returns
 * the display name and the number of the chosen entry.
 */
@CapacitorPlugin(name = "ContactPicker")
public class ContactPickerPlugin extends Plugin {
    @PluginMethod
    public void pick(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_PICK,
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        // The string names the @ActivityCallback method below; Capacitor keeps the call and hands
        // it back to picked along with the result.
        startActivityForResult(call, intent, "picked");
    }

    @ActivityCallback
    private void picked(PluginCall call, ActivityResult result) {
        // The saved call may no longer be available, and with nothing to answer the result is
        // dropped.
        if (call == null) return;
        JSObject out = new JSObject();
        Uri uri = result.getData() != null ? result.getData().getData() : null;
        if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
            out.put("cancelled", true);
            call.resolve(out);
            return;
        }
        String[] projection = {
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        try (Cursor cursor = getContext().getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                out.put("cancelled", true);
                call.resolve(out);
                return;
            }
            // Column indexes follow the projection order: 0 is the display name and 1 is the
            // number.
            out.put("name", cursor.getString(0));
            out.put("phone", cursor.getString(1));
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Could not read the chosen contact.");
        }
    }
}
