/*
 * Drives each Capacitor plugin the web UI uses through the real bridge of a Robolectric
 * MainActivity, as its JavaScript would, and checks both the JSON reply and the effect on the
 * activity, preferences, files or widget. start builds a fresh activity before each test,
 * installing the keystore stub first. Calls that wait on a user step, such as the contact picker
 * or the biometric prompt, are posted, the step is played through Robolectric shadows, and only
 * then is the reply awaited; all other calls use send, which posts and waits in one go.
 */
package live.openmedia.calendaros;

import static live.openmedia.calendaros.Phone.options;
import static live.openmedia.calendaros.Start.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowContentResolver;

import live.openmedia.calendaros.widget.CalendarWidget;
import stubs.AndroidKeyStoreStub;

/** The plugins the web UI calls, each through the bridge as its JavaScript does. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private MainActivity app;

    @Before
    public void start() {
        // The stub goes in before the activity is built, since setup already loads the plugins.
        AndroidKeyStoreStub.install();
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsWithAllPluginsAndPinnedResources() throws Exception {
        // Each listed id must be registered on the bridge at start.
        for (String id : new String[] {"ContactPicker", "AppChrome", "SecureStore", "FileViewer",
                "SmartFeatures", "Widget", "DeviceLock"}) {
            assertNotNull(id, app.getBridge().getPlugin(id));
        }
        int resolved = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                // Style fields in R use underscores where resource names use dots, so AppTheme_ is
                // turned back into AppTheme. before the lookup.
                int shipped = app.getResources().getIdentifier(
                    field.getName().replace("AppTheme_", "AppTheme."), type.getSimpleName(), app.getPackageName());
                if (shipped == 0) continue; // launcher art, splash and the like are part of no job
                // The compiled R id must equal the id the packaged resources give for the same
                // name.
                assertEquals(field.getName(), field.getInt(null), shipped);
                resolved++;
            }
        }
        // More than 90 matches shows the check reached most resources rather than passing on none.
        assertTrue(resolved > 90);
        // The string takes the amount first and the source second.
        assertEquals("₹1,250.50 debited from HDFC Bank",
            app.getString(R.string.smart_tx_debited_from, "₹1,250.50", "HDFC Bank"));
    }

    @Test
    public void appChromePaintsOrRejects() throws Exception {
        assertTrue(send(app, "AppChrome", "setBackground", options("color", "#112233")).contains("\"success\":true"));
        // The six-digit colour is expected back fully opaque.
        int painted = 0xFF112233;
        assertEquals(painted, ((ColorDrawable) app.getWindow().getDecorView().getBackground()).getColor());
        // Both the window and the WebView's parent must carry the colour.
        View parent = (View) app.getBridge().getWebView().getParent();
        assertEquals(painted, ((ColorDrawable) parent.getBackground()).getColor());
        // An unparsable value and an empty one both get the same rejection.
        assertTrue(send(app, "AppChrome", "setBackground", options("color", "nope")).contains("Not a colour."));
        assertTrue(send(app, "AppChrome", "setBackground", options("color", "")).contains("Not a colour."));
    }

    @Test
    public void contactPickerResolvesTheRowOrCancelled() throws Exception {
        // A fake contacts provider answers any query with one row, whatever the URI.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] projection, String s, String[] a, String o) {
                // Values fill the requested projection in order, so the first two columns the
                // plugin asks for get the name and the number.
                MatrixCursor row = new MatrixCursor(projection);
                row.addRow(new Object[] {"Asha Rao", "+91 98765 43210"});
                return row;
            }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        // Posted rather than sent, because the reply only comes after the picker returns a result.
        String id = Start.post(app, "ContactPicker", "pick", null);
        Start.idleUntil(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(app).receiveResult(picker, Activity.RESULT_OK,
            new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7")));
        String reply = Start.reply(app, id);
        assertTrue(reply, reply.contains("\"name\":\"Asha Rao\"") && reply.contains("\"phone\":\"+91 98765 43210\""));

        id = Start.post(app, "ContactPicker", "pick", null);
        Start.idleUntil(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
        picker = shadowOf(app).getNextStartedActivityForResult().intent;
        // A cancelled pick with no data must resolve with cancelled, not reject.
        shadowOf(app).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(Start.reply(app, id).contains("\"cancelled\":true"));
    }

    @Test
    public void deviceLockFollowsTheLockAndThePrompt() throws Exception {
        // Robolectric's keyguard starts out not secure, so the lock is reported unavailable.
        assertTrue(send(app, "DeviceLock", "status", null).contains("\"available\":false"));
        assertTrue(send(app, "DeviceLock", "authenticate", null).contains("\"reason\":\"unavailable\""));

        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        assertTrue(send(app, "DeviceLock", "status", null).contains("\"available\":true"));
        String id = Start.post(app, "DeviceLock", "authenticate", options("title", "Unlock"));
        Start.idleUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(Start.reply(app, id).contains("\"ok\":true"));

        // The finished prompt is kept so the wait below returns only once a new prompt exists.
        Object first = ShadowBiometricPrompt.getCurrentPrompt();
        id = Start.post(app, "DeviceLock", "authenticate", null);
        Start.idleUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != first);
        // Error code 10 comes back as the string reason "10", with ok false.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelled");
        String reply = Start.reply(app, id);
        assertTrue(reply, reply.contains("\"ok\":false") && reply.contains("\"reason\":\"10\""));
    }

    @Test
    public void fileViewerSharesTheFileThroughTheProvider() throws Exception {
        // A leftover file in the shared folder checks that opening a file clears what was there
        // before.
        File shared = new File(app.getCacheDir(), "shared");
        assertTrue(shared.mkdirs() && new File(shared, "old.pdf").createNewFile());
        String reply = send(app, "FileViewer", "open",
            options("base64", "aGVsbG8=", "mimeType", "text/plain", "name", "../x"));
        assertTrue(reply, reply.contains("\"success\":true"));
        String[] left = shared.list();
        assertEquals(1, left.length);
        assertEquals("file.._x", left[0]);
        assertEquals("hello", new String(Files.readAllBytes(new File(shared, "file.._x").toPath())));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://live.openmedia.calendaros.fileprovider/shared/file.._x", view.getData().toString());
        assertEquals("text/plain", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Without base64 content the call is rejected before any file is written.
        assertTrue(send(app, "FileViewer", "open", options("name", "a.txt")).contains("File too large or missing."));
        // From here a started activity with no handler fails, which the plugin must report as
        // no_viewer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(send(app, "FileViewer", "open", options("base64", "aGk=")).contains("\"code\":\"no_viewer\""));
    }

    @Test
    public void secureStoreRoundTripsAndDropsWhatNoLongerDecrypts() throws Exception {
        assertTrue(send(app, "SecureStore", "set", options("key", "session", "value", "tok-1")).contains("\"success\":true"));
        assertTrue(send(app, "SecureStore", "get", options("key", "session")).contains("\"value\":\"tok-1\""));
        assertEquals("tok-1", SecureStorePlugin.read(app, "session"));
        // A key of this form is rejected, and nothing is stored.
        assertTrue(send(app, "SecureStore", "set", options("key", "Bad:Key", "value", "x")).contains("Bad key or value."));
        send(app, "SecureStore", "remove", options("key", "session"));
        assertEquals(null, SecureStorePlugin.read(app, "session"));

        send(app, "SecureStore", "set", options("key", "pin", "value", "1234"));
        // Overwrites the stored entry with one that is well formed but no longer decrypts; commit
        // makes it visible before the next call.
        app.getSharedPreferences("calendaros.securestore", Context.MODE_PRIVATE).edit()
            .putString("pin", "AAAAAAAAAAAAAAAA:AAAAAAAAAAAAAAAAAAAAAA==").commit();
        assertTrue(send(app, "SecureStore", "get", options("key", "pin")).contains("\"value\":null"));
        // Besides answering null, the get must delete the entry it could not decrypt.
        assertFalse(app.getSharedPreferences("calendaros.securestore", Context.MODE_PRIVATE).contains("pin"));
    }

    @Test
    public void widgetShowsTheUpdateAndHidesUnusedRows() throws Exception {
        // Before any update the widget shows the layout's preview texts.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(CalendarWidget.class, R.layout.widget_calendar);
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        assertEquals(app.getString(R.string.widget_preview_tithi), text(view, R.id.w_tithi));

        // Two events: rows 0 and 1 fill, rows 2 to 4 hide, and the empty message stays hidden.
        JSONArray events = new JSONArray().put(options("title", "Dentist", "when", "10:30"))
            .put(options("title", "Puja", "when", "18:00"));
        send(app, "Widget", "update", options("day", "16", "weekday", "Wednesday", "month", "December 2026",
            "tithi", "Shukla Saptami", "festival", "Gita Jayanti", "events", events));
        view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        assertEquals("16", text(view, R.id.w_daynum));
        assertEquals("Shukla Saptami", text(view, R.id.w_tithi));
        assertEquals("Gita Jayanti", text(view, R.id.w_festival));
        assertEquals(View.VISIBLE, view.findViewById(R.id.w_festival).getVisibility());
        assertEquals("Puja", text(view, R.id.w_title1));
        assertEquals("18:00", text(view, R.id.w_when1));
        for (int row : new int[] {R.id.w_row2, R.id.w_row3, R.id.w_row4}) {
            assertEquals(View.GONE, view.findViewById(row).getVisibility());
        }
        assertEquals(View.GONE, view.findViewById(R.id.w_empty).getVisibility());
        // The click fires the widget's PendingIntent, which must start MainActivity.
        view.findViewById(R.id.w_root).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
            .getNextStartedActivity().getComponent().getClassName());

        // The whole snapshot is replaced, not merged: events default to an empty array and the
        // festival is gone, so both hide and the empty message shows.
        send(app, "Widget", "update", options("day", "17"));
        view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        assertEquals(View.VISIBLE, view.findViewById(R.id.w_empty).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.w_row0).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.w_festival).getVisibility());
    }

    /**
     * Reads a TextView's text by id within the widget's view tree.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
