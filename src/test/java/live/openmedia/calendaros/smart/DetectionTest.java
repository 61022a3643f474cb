/*
 * Robolectric tests that drive transaction detection end to end through a fresh MainActivity. Bank
 * messages enter through the Phone helpers and payment-app notifications through
 * UpiNotificationListener. Toggles and queries go to the SmartFeatures plugin through Start.send,
 * and results are read back from posted notifications, the detected queue in SmartPrefs,
 * window-manager overlays and scheduled alarms. The first test shows that an SMS posts nothing
 * until configure sets the toggles, so each test configures before it sends anything. The last two
 * tests feed a live schedule and check the panel notification, its next alarm and its off action.
 */
package live.openmedia.calendaros.smart;

import static live.openmedia.calendaros.Phone.options;
import static live.openmedia.calendaros.Phone.posted;
import static live.openmedia.calendaros.Phone.sms;
import static live.openmedia.calendaros.Phone.text;
import static live.openmedia.calendaros.Phone.title;
import static live.openmedia.calendaros.Start.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import live.openmedia.calendaros.MainActivity;
import live.openmedia.calendaros.Start;
import stubs.AndroidKeyStoreStub;

/** Detection as Android delivers it, with the toggles set through the SmartFeatures plugin. */
@RunWith(RobolectricTestRunner.class)
public class DetectionTest {
    /**
     * Known-bank sender used by every SMS test here; swapping its suffix for -P, as one test does,
     * turns it into a promotional sender that posts nothing.
     */
    static final String HDFC = "AD-HDFCBK-S";
    /**
     * Message shared with RulesTest and SavingTest. Parsed, it gives 125050 minor units (1,250.50
     * × 100), merchant corner.cafe@okaxis, date 2024-01-05, account XX1234, ref 412345678901 and
     * method upi.
     */
    static final String CAFE = "Rs.1,250.50 debited from A/c XX1234 on 05-Jan-24 to VPA corner.cafe@okaxis UPI Ref 412345678901";

    /**
     * Kept so a test can pause, destroy or resume the activity and deliver new intents to it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity app;

    @Before
    public void start() {
        // Installed before buildActivity, because setup() runs the activity's whole start-up at
        // once.
        AndroidKeyStoreStub.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
    }

    /**
     * Turns alternating name/value arguments such as ("smsDetection", true) into one options
     * object for SmartFeatures.configure, and returns the raw bridge reply.
     */
    private String configure(Object... toggles) throws Exception {
        return send(app, "SmartFeatures", "configure", options(toggles));
    }

    private List<Notification> transactions() {
        return posted(app, TransactionNotifier.CHANNEL);
    }

    /**
     * Returns the first transaction notification whose text starts with the given amount, such as
     * "₹410". get() throws when none matches, which fails the test.
     */
    private Notification transaction(String amount) {
        return transactions().stream().filter(n -> text(n).startsWith(amount)).findFirst().get();
    }

    /**
     * Builds a notification with only a title on channel "x" and wraps it as if package pkg had
     * posted it with this id, under this process's uid and user. It then hands it straight to the
     * listener and returns the transaction count afterwards, so callers can assert whether one was
     * added.
     */
    private int upi(UpiNotificationListener listener, String pkg, int id, String title) {
        Notification n = new Notification.Builder(app, "x").setContentTitle(title).build();
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, 0, n,
            UserHandle.getUserHandleForUid(Process.myUid()), System.currentTimeMillis()));
        return transactions().size();
    }

    @Test
    public void bankSmsPostsTheTransactionAndQueuesIt() throws Exception {
        sms(app, HDFC, CAFE);
        // Detection toggles start off, so the same message posts nothing before configure.
        assertTrue(transactions().isEmpty());

        configure("smsDetection", true, "txNotifications", true);
        sms(app, HDFC, CAFE);
        Notification n = transactions().get(0);
        assertEquals("New transaction", title(n));
        assertEquals("₹1,250.50 debited from HDFC Bank", text(n));
        assertEquals("Add expense", n.actions[0].title.toString());
        assertEquals("Ignore", n.actions[1].title.toString());
        // The reply is wrapped as fromNative(...); the regex strips the wrapper to leave the JSON,
        // whose data.items is the detected queue.
        JSONArray items = new JSONObject(send(app, "SmartFeatures", "getDetected", null)
            .replaceAll("^window.Capacitor.fromNative\\((.*)\\)$", "$1")).getJSONObject("data").getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals(125050, items.getJSONObject(0).getLong("amountMinor"));
        assertEquals("corner.cafe@okaxis", items.getJSONObject(0).getString("merchant"));

        // Removing by the item's key must empty the stored queue, not just the plugin's copy.
        send(app, "SmartFeatures", "removeDetected", options("keys", new JSONArray().put(items.getJSONObject(0).getString("key"))));
        assertEquals(0, SmartPrefs.detected(app).length());
    }

    @Test
    public void smsFromPeopleAndPromotionsAndOtpsPostsNothing() throws Exception {
        configure("smsDetection", true, "txNotifications", true);
        // A message from the known bank sender is still dropped when it carries an OTP.
        sms(app, HDFC, "Your OTP is 482913 for a payment of Rs.999.00 from A/c XX1234");
        // A plain phone-number sender counts as a person, and the -P suffix marks a promotional
        // sender.
        sms(app, "9876543210", "Rs.310.00 debited from A/c XX1234 to VPA a@okaxis");
        sms(app, "AD-HDFCBK-P", "Rs.320.00 debited from A/c XX1234 to VPA a@okaxis");
        // From an unknown business, this message posts nothing while the next one posts. The
        // difference in the inputs is that the next one names card XX9876.
        sms(app, "VM-SHOPZY-S", "Rs.330.00 paid to Shopzy. Thank you for shopping");
        assertTrue(transactions().isEmpty());
        sms(app, "VM-SHOPZY-S", "Rs.340.00 paid by card XX9876 at Shopzy");
        // No bank name follows, because the sender is an unknown business, and 340.00 is shown as
        // ₹340 without the zero paise.
        assertEquals("₹340 debited", text(transactions().get(0)));
    }

    @Test
    public void oneNotificationPerPaymentAcrossRepeatsAndSources() throws Exception {
        configure("smsDetection", true, "txNotifications", true, "upiDetection", true);
        sms(app, HDFC, CAFE);
        // A new activity and plugin: the history is read back from storage.
        controller.pause().stop().destroy();
        // Rebuilding through start() gives a new activity and plugin, so the repeated message can
        // only be caught from the stored history. The count staying at 1 proves this.
        start();
        sms(app, HDFC, CAFE);
        assertEquals(1, transactions().size());

        UpiNotificationListener listener = Robolectric.buildService(UpiNotificationListener.class).create().get();
        sms(app, HDFC, "Rs.250.00 debited from A/c XX1234 to VPA ramesh@ybl UPI Ref 512345678901");
        // The SMS and the payments-app notification both show 250, so the total becomes 2 and not
        // 3. The notification counts as the same payment as the SMS.
        assertEquals(2, upi(listener, "com.phonepe.app", 1, "Paid ₹250 to Ramesh Kumar"));
    }

    @Test
    public void upiNotificationsFromKnownAppsOnly() throws Exception {
        configure("upiDetection", true, "txNotifications", true);
        UpiNotificationListener listener = Robolectric.buildService(UpiNotificationListener.class).create().get();
        // An unrecognised package is ignored even with UPI detection on.
        assertEquals(0, upi(listener, "com.example.chat", 1, "Paid ₹250 to Ramesh Kumar"));
        assertEquals(1, upi(listener, "com.phonepe.app", 2, "Paid ₹250 to Ramesh Kumar"));
        assertEquals("₹250 debited from PhonePe", text(transactions().get(0)));
        // Reposting the same package, id and title adds nothing.
        assertEquals(1, upi(listener, "com.phonepe.app", 2, "Paid ₹250 to Ramesh Kumar"));
    }

    @Test
    public void notificationActionsIgnoreOrOpenTheSheet() throws Exception {
        configure("smsDetection", true, "txNotifications", true);
        sms(app, HDFC, CAFE);
        Notification n = transactions().get(0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(QuickAddActivity.class.getName(), tap.getComponent().getClassName());
        // The "Add expense" action reuses the tap's PendingIntent, so both open the same sheet.
        assertEquals(n.contentIntent, n.actions[0].actionIntent);

        QuickAddActivity sheet = Robolectric.buildActivity(QuickAddActivity.class, tap).setup().get();
        View card = sheet.getWindow().getDecorView();
        // The sheet shows major units, so 125050 becomes "1250.50", and the VPA is made readable
        // as in RulesTest.
        assertEquals("1250.50", ((EditText) card.findViewWithTag("amount")).getText().toString());
        assertEquals("Corner Cafe", ((EditText) card.findViewWithTag("title")).getText().toString());

        // Ignore is a PendingIntent sent asynchronously; idling the main looper lets it run before
        // the notification is checked.
        n.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(transactions().isEmpty());
    }

    @Test
    public void overlayShowsWithPermissionAndTheSheetReplacesIt() throws Exception {
        WindowManager windows = app.getApplicationContext().getSystemService(WindowManager.class);
        configure("smsDetection", true, "txNotifications", true, "autoPopup", true);
        sms(app, HDFC, "Rs.410.00 debited from A/c XX1234 to VPA a@okaxis");
        // Overlay permission is not granted yet, so no floating window should be added; the
        // current count is the baseline.
        int windowsBefore = overlays(windows).size();
        // Without a floating card the notification alerts normally.
        assertEquals(Notification.GROUP_ALERT_ALL, transaction("₹410").getGroupAlertBehavior());

        // Once overlays are allowed, status reports canFloat and the next detection adds exactly
        // one window.
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(send(app, "SmartFeatures", "status", null).contains("\"canFloat\":true"));
        sms(app, HDFC, "Rs.420.00 debited from A/c XX1234 to VPA b@okaxis");
        List<View> shown = overlays(windows);
        assertEquals(windowsBefore + 1, shown.size());
        View floating = shown.get(shown.size() - 1);
        Notification silent = transaction("₹420");
        // With the card showing, the notification switches to GROUP_ALERT_SUMMARY. For a
        // notification that is not a group summary, this keeps it from alerting.
        assertEquals(Notification.GROUP_ALERT_SUMMARY, silent.getGroupAlertBehavior());

        QuickAddActivity sheet = Robolectric.buildActivity(QuickAddActivity.class,
            shadowOf(silent.contentIntent).getSavedIntent()).setup().get();
        // Opening the sheet removes the floating card, so the same payment is not shown twice.
        assertFalse(overlays(windows).contains(floating));
        clickButton(sheet.getWindow().getDecorView(), "Ignore");
        assertTrue(sheet.isFinishing());
        // Two notifications were posted (₹410 and ₹420); after Ignore in the sheet only one
        // remains.
        assertEquals(1, transactions().size());
    }

    @Test
    public void webUiGetsDetectionsWhileOpenAndTheSheetsMore() throws Exception {
        configure("smsDetection", true, "txNotifications", true);
        // post returns a callback id, and Start.reply later reads the event sent to that listener.
        String listener = Start.post(app, "SmartFeatures", "addListener", options("eventName", "transaction"));
        sms(app, HDFC, CAFE);
        String event = Start.reply(app, listener);
        assertTrue(event, event.contains("\"amountMinor\":125050") && event.contains("\"notify\":true"));
        // While the web UI is open and listening, the detection goes to it with notify true and no
        // notification is posted.
        assertTrue(transactions().isEmpty());

        controller.pause();
        // Once paused, the activity no longer takes the event, so the notification is posted
        // instead.
        sms(app, HDFC, "Rs.99.00 debited from A/c XX1234 to VPA tea@okaxis");
        assertEquals(1, transactions().size());
        controller.resume();

        QuickAddActivity sheet = Robolectric.buildActivity(QuickAddActivity.class,
            shadowOf(transactions().get(0).contentIntent).getSavedIntent()).setup().get();
        ((EditText) sheet.getWindow().getDecorView().findViewWithTag("amount")).setText("120");
        clickButton(sheet.getWindow().getDecorView(), "More");
        Intent more = shadowOf(sheet).getNextStartedActivity();
        // The appAction listener is registered before newIntent delivers the sheet's More intent,
        // so the action is forwarded at once.
        String actions = Start.post(app, "SmartFeatures", "addListener", options("eventName", "appAction"));
        controller.newIntent(more);
        event = Start.reply(app, actions);
        // The edited "120" reaches the app as 12000 minor units.
        assertTrue(event, event.contains("\"action\":\"live.openmedia.calendaros.ADD_TRANSACTION\"")
            && event.contains("\"amountMinor\":12000"));

        // An intent that starts the app waits for the web UI's listener.
        MainActivity cold = Robolectric.buildActivity(MainActivity.class,
            new Intent(app, MainActivity.class).setAction(LiveNotification.ACTION_OPEN_MUHURAT)).setup().get();
        // This time the listener is registered after the intent arrived, and the pending action
        // comes back in the reply to addListener itself.
        event = Start.send(cold, "SmartFeatures", "addListener", options("eventName", "appAction"));
        assertTrue(event, event.contains(LiveNotification.ACTION_OPEN_MUHURAT));
    }

    private static List<View> overlays(WindowManager windows) {
        // Robolectric's record of every view added through this WindowManager, overlays included.
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
    }

    /**
     * findViewsWithText also matches text that merely contains the label, ignoring case, so
     * non-exact matches are dropped. get(0) throws when no exact match exists.
     */
    static void clickButton(View root, String label) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !((TextView) v).getText().toString().equals(label));
        found.get(0).performClick();
    }

    /**
     * Builds one schedule period with the short keys the plugin reads: name, category, start and
     * end in epoch milliseconds.
     */
    private static JSONObject period(String name, String category, long start, long end) throws Exception {
        return options("n", name, "c", category, "s", start, "e", end);
    }

    /**
     * Returns the first notification on the live channel, or null when the panel is off.
     */
    private Notification panel() {
        List<Notification> live = posted(app, LiveNotification.CHANNEL);
        return live.isEmpty() ? null : live.get(0);
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        // Returns the next alarm recorded by Robolectric's AlarmManager, or null when none is set.
        return shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    @Test
    public void livePanelFollowsTheScheduleAndTurnsOff() throws Exception {
        long now = System.currentTimeMillis();
        // The Amrit/Kaal switch is 400 ms ahead, so the 500 ms sleep below gets past it in real
        // time.
        long boundary = now + 400;
        JSONObject schedule = options("until", now + 86_400_000L, "timezone", "Asia/Kolkata", "hour24", true,
            "location", "Ujjain",
            "choghadiya", new JSONArray().put(period("Amrit", "favorable", now - 60_000, boundary))
                .put(period("Kaal", "avoided", boundary, now + 3_600_000)),
            "muhurat", new JSONArray().put(period("Abhijit", "favorable", now - 60_000, now + 60_000))
                .put(period("Rahu Kaal", "avoided", now - 30_000, now + 90_000)));
        // A call without a schedule is refused with an error.
        assertTrue(send(app, "SmartFeatures", "setLiveSchedule", null).contains("Missing schedule."));
        // An accepted schedule is echoed back with its until time.
        assertTrue(send(app, "SmartFeatures", "setLiveSchedule", options("schedule", schedule))
            .contains("\"until\":" + (now + 86_400_000L)));
        // Storing a schedule alone posts nothing until a live toggle is on.
        assertNull(panel());

        configure("liveChoghadiya", true);
        Notification n = panel();
        // A "favorable" period is titled Auspicious, and the text names the next period.
        assertEquals("Amrit — Auspicious", title(n));
        assertTrue(text(n), text(n).startsWith("Next: Kaal at "));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The alarm is set for the end of the current period, when the panel must change.
        assertEquals(boundary, alarm().triggerAtTime);

        Thread.sleep(500);
        // Firing the alarm's PendingIntent and idling the looper redraws the panel as the Kaal
        // period, which is "avoided" and titled Inauspicious.
        alarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Kaal — Inauspicious", title(panel()));

        configure("liveChoghadiya", false, "liveMuhurat", true);
        // In muhurat mode, the big text lists every muhurat period covering now (both overlap
        // here) and ends with the location.
        String lines = String.valueOf(panel().extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        assertTrue(lines, lines.contains("Abhijit — Auspicious") && lines.contains("Rahu Kaal — Inauspicious")
            && lines.endsWith("Ujjain"));

        // The panel's first action turns off both live toggles, clears the panel and cancels the
        // alarm.
        panel().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(panel());
        assertNull(alarm());
        assertFalse(SmartPrefs.get(app, "liveMuhurat"));
        assertFalse(SmartPrefs.get(app, "liveChoghadiya"));
    }

    @Test
    public void livePanelPastTheScheduleAsksForTheApp() throws Exception {
        long now = System.currentTimeMillis();
        // until is already past and the only period ended an hour ago.
        JSONObject old = options("until", now - 1000,
            "choghadiya", new JSONArray().put(period("Labh", "favorable", now - 7_200_000, now - 3_600_000)));
        send(app, "SmartFeatures", "setLiveSchedule", options("schedule", old));
        configure("liveChoghadiya", true);
        // A stale schedule gives a refresh prompt with no alarm. Its content intent still lets the
        // user open the app and send a new schedule.
        assertEquals("Schedule needs a refresh", title(panel()));
        assertNull(alarm());
        assertNotNull(panel().contentIntent);
    }
}
