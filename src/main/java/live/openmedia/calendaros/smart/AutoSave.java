/*
 * Sends one detected transaction to the backend on a background thread and then posts a
 * notification saying whether it was saved or is still pending. save copies the entry into a
 * request body, treats a null result from QuickAdd.post as success, and only then removes the
 * entry from the detected list kept by SmartPrefs. notifySaved runs after that outcome is known
 * and builds the message from the parsed transaction and the optional label. The receiver's
 * PendingResult is finished last, after the save and the notification, so any caller using it
 * stays alive until all of this work ends.
 */
package live.openmedia.calendaros.smart;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Collections;

import live.openmedia.calendaros.MainActivity;
import live.openmedia.calendaros.R;
import live.openmedia.calendaros.SecureStorePlugin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts a detected transaction to the backend off the receiver thread and
 * reports the outcome in a notification.
 */
final class AutoSave {
    private AutoSave() {}

    /**
     * Returns at once, because all work runs on a new thread. A null pending is allowed and simply
     * not finished. notificationId is used both as the notification id and as the tap intent's
     * request code, so a second call with the same id replaces the first notification.
     */
    static void save(Context context, JSONObject entry, TransactionParser.Transaction tx, String label,
            int notificationId, BroadcastReceiver.PendingResult pending) {
        // The worker keeps only the application context, so it does not hold the receiver's
        // context after onReceive returns.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                Context loc = SmartPrefs.localized(app);
                String api = SmartPrefs.apiBase(app);
                String token = SecureStorePlugin.read(app, "session");
                // Saved only when the backend confirmed the write; otherwise
                // the entry stays in the detected queue.
                boolean saved = false;
                // With no base URL or no session token, no request is made and saved stays false,
                // so the user still sees the pending notice.
                if (api != null && !api.isEmpty() && token != null) {
                    try {
                        JSONObject body = new JSONObject();
                        body.put("items", new JSONArray().put(entry));
                        // The body sent is {"items":[entry],"autoSave":true}. Trailing slashes are
                        // stripped from the base, so a base ending in "/" or "//" still gives a
                        // single slash before api/money/detected.
                        body.put("autoSave", true);
                        // QuickAdd.post returns null when the backend took it.
                        if (QuickAdd.post(api.replaceAll("/+$", "") + "/api/money/detected",
                                token, body.toString(), loc) == null) {
                            // Any exception from building the body or posting skips this line,
                            // leaving saved false.
                            saved = true;
                        }
                    } catch (Exception e) {
                        // Not saved; the entry stays pending.
                    }
                }
                // The entry is removed by its "key" value, only after the backend accepted it, so
                // a failed post can be retried from the queue.
                if (saved) {
                    SmartPrefs.removeDetected(app,
                            Collections.singletonList(entry.optString("key")));
                }
                // Notify on failure too.
                notifySaved(app, loc, tx, label, notificationId,
                        saved);
            } finally {
                // Kept in finally so the broadcast is marked finished even if the prefs update or
                // the notification throws.
                if (pending != null) pending.finish();
            }
        }).start();
    }

    /**
     * Builds and posts one silent notification for the outcome, using loc for text and app for
     * system services.
     */
    private static void notifySaved(Context app, Context loc, TransactionParser.Transaction tx, String label,
            int notificationId, boolean saved) {
        NotificationManagerCompat nm =
                NotificationManagerCompat.from(app);
        // If the user has blocked notifications, nothing is posted, but the save and queue removal
        // above have already happened.
        if (!nm.areNotificationsEnabled()) return;
        NotificationManager system = app.getSystemService(NotificationManager.class);
        // Channels exist only from Android O. Creating the same channel id again on each call is
        // harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            system.createNotificationChannel(new NotificationChannel(
                    "transactions",
                    loc.getString(R.string.smart_channel_transactions), NotificationManager.IMPORTANCE_HIGH));
        }
        // Detail is the amount, then the merchant if it is non-empty, then the label if present.
        // For example, money text M, merchant X and label Y give "M · readable(X) · Y", and an
        // empty merchant with a null label gives just "M".
        String amount = TransactionNotifier.money(tx.amountMinor, tx.currency);
        StringBuilder detail = new StringBuilder(amount);
        if (tx.merchant != null && !tx.merchant.isEmpty()) {
            detail.append(" · ").append(QuickAdd.readable(tx.merchant));
        }
        if (label != null) detail.append(" · ").append(label);
        // Honest about the outcome: "saved" must never claim a server-side
        // write the backend did not confirm.
        String title = loc.getString(!saved ? R.string.auto_pending_title
                : tx.debit ? R.string.auto_saved_expense : R.string.auto_saved_income);
        // The title is the pending title when not saved, otherwise the expense title for a debit
        // or the income title for a credit. A pending body wraps the detail in a format string,
        // while a saved body is the detail alone.
        String body = !saved ? loc.getString(R.string.auto_pending_body, detail.toString())
                : detail.toString();
        // Tap opens the app.
        Intent open = app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName());
        // Falls back to MainActivity when the package has no launcher intent.
        if (open == null)
            open = new Intent(app, MainActivity.class);
        // NEW_TASK is needed because the activity is started from a notification, not from an
        // activity.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using notificationId as the request code keeps each notification's tap intent distinct.
        // UPDATE_CURRENT refreshes an existing one with the same code.
        PendingIntent pi = PendingIntent.getActivity(app, notificationId, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The lock screen shows only the title.
        Notification lockscreen = new NotificationCompat.Builder(app, "transactions")
                .setSmallIcon(R.drawable.ic_stat_calendar)
                .setContentTitle(title)
                .build();
        // The full text is private, with the title-only version shown on a locked screen. Each
        // notification gets its own group key, makes no sound and is dismissed when tapped.
        Notification note = new NotificationCompat.Builder(app, "transactions")
                .setSmallIcon(R.drawable.ic_stat_calendar)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(lockscreen)
                .setGroup("transaction-" + notificationId)
                .setSilent(true)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build();
        // Posting with an id already shown replaces that notification.
        system.notify(notificationId, note);
    }
}
