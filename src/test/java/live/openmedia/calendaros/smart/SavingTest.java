/*
 * Robolectric tests of saving from the quick-add sheet and of auto-save, against the Backend from
 * the test stubs listening on 127.0.0.1. Each test gets a fresh activity whose apiBase points at
 * that server and whose SecureStore session is tok-good, the token the server was built with. The
 * server is stopped after every test. Sheets are built from a notification's saved intent or from
 * TransactionNotifier.extras, edited through tagged fields and saved with the Save button. The
 * tests then wait for a toast or visible text and look up what the server stored by route and
 * idempotency key.
 */
package live.openmedia.calendaros.smart;

import static live.openmedia.calendaros.Phone.options;
import static live.openmedia.calendaros.Phone.posted;
import static live.openmedia.calendaros.Phone.sms;
import static live.openmedia.calendaros.Phone.text;
import static live.openmedia.calendaros.Phone.title;
import static live.openmedia.calendaros.Start.send;
import static live.openmedia.calendaros.smart.DetectionTest.clickButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import live.openmedia.calendaros.MainActivity;
import live.openmedia.calendaros.Start;
import stubs.AndroidKeyStoreStub;
import stubs.Backend;

/** Quick-add Save and auto-save, against the backend's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SavingTest {
    private MainActivity app;
    private Backend backend;

    @Before
    public void start() throws Exception {
        AndroidKeyStoreStub.install();
        backend = new Backend(0, "tok-good");
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The base ends in a slash here; a later test swaps in "/v0" to reach a route the server
        // lacks.
        send(app, "SmartFeatures", "configure", options("apiBase", "http://127.0.0.1:" + backend.port() + "/"));
        // Must match the token the Backend was built with, or saves are refused as signed out.
        send(app, "SecureStore", "set", options("key", "session", "value", "tok-good"));
    }

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * The last sheet built, kept so a test can check that Save finished it.
     */
    private QuickAddActivity shown;

    private View sheet(Intent intent) {
        shown = Robolectric.buildActivity(QuickAddActivity.class, intent).setup().get();
        return shown.getWindow().getDecorView();
    }

    /**
     * Wraps bare extras in an empty Intent, as a notification tap would carry them.
     */
    private View sheet(Bundle extras) {
        return sheet(new Intent().putExtras(extras));
    }

    private static void type(View sheet, String field, String value) {
        ((EditText) sheet.findViewWithTag(field)).setText(value);
    }

    /**
     * Only the first match is checked for visibility, and matching is by contained text, ignoring
     * case.
     */
    private static boolean shows(View sheet, String text) {
        ArrayList<View> found = new ArrayList<>();
        sheet.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty() && found.get(0).getVisibility() == View.VISIBLE;
    }

    /** Taps Save and runs the app until the sheet reports the outcome. */
    private static void save(View sheet, String outcome) throws Exception {
        // Clearing old toasts keeps an earlier message from ending the wait early; the outcome may
        // show as a toast or as text on the sheet.
        ShadowToast.reset();
        clickButton(sheet, "Save");
        Start.idleUntil(() -> outcome.equals(ShadowToast.getTextOfLatestToast()) || shows(sheet, outcome));
    }

    private static Bundle extras(String sms, String bank, String key) {
        // Parses the SMS and builds the same extras a posted notification carries, with the given
        // bank name and key.
        return TransactionNotifier.extras(TransactionParser.parse(sms).transaction, bank, key, 0, null);
    }

    @Test
    public void quickAddSavesTheEditedExpenseAndRemembersIt() throws Exception {
        // Auto-save is on, but this app is not trusted yet, so the payment is posted as a
        // notification for review.
        send(app, "SmartFeatures", "configure", options("upiDetection", true, "autoSave", true));
        Notification n = new Notification.Builder(app, "x").setContentTitle("Paid ₹250 to Ramesh Kumar").build();
        Robolectric.buildService(UpiNotificationListener.class).create().get().onNotificationPosted(
            new StatusBarNotification("com.phonepe.app", "com.phonepe.app", 5, null, Process.myUid(), 0, 0, n,
                UserHandle.getUserHandleForUid(Process.myUid()), System.currentTimeMillis()));
        Intent tap = shadowOf(posted(app, TransactionNotifier.CHANNEL).get(0).contentIntent).getSavedIntent();

        View sheet = sheet(tap);
        // The sheet offers to trust the source from now on.
        assertTrue(shows(sheet, "Always save payments from PhonePe automatically"));
        type(sheet, "amount", "260");
        type(sheet, "what", "Lunch");
        clickButton(sheet, "Food");
        save(sheet, "Expense saved");

        Bundle x = tap.getExtras();
        // The server stores under an idempotency key built from the detection key, the edited
        // 26000, the date, merchant and source label.
        JSONObject stored = backend.entry("/api/money/expenses",
            QuickAdd.idempotencyKey(x.getString("key"), 26000, x.getString("date"), "Ramesh Kumar", "PhonePe"));
        assertEquals(26000, stored.getLong("amountMinor"));
        assertEquals("Ramesh Kumar", stored.getString("description"));
        assertEquals("Lunch", stored.getString("notes"));
        assertEquals("food", stored.getString("category"));
        // A successful save removes the notification, finishes the sheet and marks the source as
        // trusted.
        assertTrue(posted(app, TransactionNotifier.CHANNEL).isEmpty());
        assertTrue(shown.isFinishing());
        assertTrue(SmartPrefs.isTrusted(app, "upi:com.phonepe.app"));

        // The next sheet for the same place and band is prefilled; another band's is not.
        x.putLong("amountMinor", 48000);
        View again = sheet(x);
        assertEquals("Lunch", ((EditText) again.findViewWithTag("what")).getText().toString());
        ArrayList<View> food = new ArrayList<>();
        again.findViewsWithText(food, "Food", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(0xFFFFFFFF, ((TextView) food.get(0)).getCurrentTextColor());
        x.putLong("amountMinor", 4800);
        assertEquals("", ((EditText) sheet(x).findViewWithTag("what")).getText().toString());
    }

    @Test
    public void quickAddSendsIncomeToItsRoute() throws Exception {
        save(sheet(extras("Rs.5,000.00 credited to A/c XX1234 by NEFT from ACME PAYROLL", "HDFC Bank", "k1")),
            "Income saved");
        JSONObject stored = backend.entry("/api/money/income", "det-k100");
        assertEquals(500000, stored.getLong("amountMinor"));
        assertEquals("ACME PAYROLL", stored.getString("description"));
        // Income goes to its own route with no category field.
        assertFalse(stored.has("category"));
    }

    @Test
    public void quickAddRefusesBadAmountsMissingSessionsAndServerErrors() throws Exception {
        Bundle debit = extras("Rs.75.00 debited from A/c XX1234 to VPA chai@okaxis", null, "k2");
        View sheet = sheet(debit);
        type(sheet, "amount", "0");
        // Zero and empty amounts are both refused on the sheet, and the server never sees a
        // request.
        save(sheet, "Enter an amount above zero.");
        type(sheet, "amount", "");
        save(sheet, "Enter an amount above zero.");
        assertNull(backend.entry("/api/money/expenses", "det-k200"));

        // A stale token and a missing session give the same sign-in message.
        send(app, "SecureStore", "set", options("key", "session", "value", "tok-stale"));
        save(sheet(debit), "Sign in to the app to save entries.");
        send(app, "SecureStore", "remove", options("key", "session"));
        save(sheet(debit), "Sign in to the app to save entries.");

        send(app, "SecureStore", "set", options("key", "session", "value", "tok-good"));
        // "/v0" points at a route the server does not serve, so it answers with an error.
        send(app, "SmartFeatures", "configure", options("apiBase", "http://127.0.0.1:" + backend.port() + "/v0"));
        sheet = sheet(debit);
        save(sheet, "No such route.");
        ArrayList<View> saveButton = new ArrayList<>();
        sheet.findViewsWithText(saveButton, "Save", View.FIND_VIEWS_WITH_TEXT);
        // Save is enabled again after a failure, so the user can retry.
        assertTrue(saveButton.get(0).isEnabled());
        assertNull(backend.entry("/api/money/expenses", "det-k200"));
    }

    @Test
    public void autoSaveStoresKnownBanksAndSaysWhenPending() throws Exception {
        send(app, "SmartFeatures", "configure", options("smsDetection", true, "autoSave", true));
        sms(app, "AD-HDFCBK-S", DetectionTest.CAFE);
        // Auto-save runs in the background, so the test waits for its notification.
        Start.idleUntil(() -> !posted(app, TransactionNotifier.CHANNEL).isEmpty());
        Notification saved = posted(app, TransactionNotifier.CHANNEL).get(0);
        assertEquals("Expense saved automatically", title(saved));
        assertEquals("₹1,250.50 · Corner Cafe · HDFC Bank", text(saved));
        String key = SmartPrefs.messageKey("AD-HDFCBK-S", DetectionTest.CAFE, null);
        // A known-bank message is stored under its messageKey on the detected route, and then
        // leaves the local queue.
        assertEquals(125050, backend.entry("/api/money/detected", key).getLong("amountMinor"));
        assertEquals(0, SmartPrefs.detected(app).length());

        // With the server down, the save fails; the user is told it is not saved yet and the item
        // stays queued.
        backend.stop();
        sms(app, "AD-HDFCBK-S", "Rs.640.00 debited from A/c XX1234 to VPA books@okaxis");
        Start.idleUntil(() -> posted(app, TransactionNotifier.CHANNEL).size() == 2);
        assertTrue(posted(app, TransactionNotifier.CHANNEL).stream()
            .anyMatch(p -> title(p).equals("Transaction not saved yet")));
        assertEquals(1, SmartPrefs.detected(app).length());
    }
}
