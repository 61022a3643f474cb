/*
 * Routes one parsed transaction to the user. After a duplicate check it fills in a missing date
 * and key, builds one JSON payload and queues it as detected. It then picks a path from the
 * autoSave, autoPopup and txNotifications preferences and from sender trust. A trusted sender with
 * auto-save goes to AutoSave unless SmartFeaturesPlugin accepts the payload first; otherwise the
 * outcome is a plugin delivery, an overlay, the quick-add activity or a posted notification. The
 * goAsync PendingResult is owned here until it is handed to AutoSave, and handle finishes it on
 * every other outcome, including exceptions.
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
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import live.openmedia.calendaros.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a parsed transaction into user-visible output: dedupe, then either a fully
 * automatic save for a trusted sender, or a quick-add prompt and notification.
 */
public final class TransactionNotifier {

    private TransactionNotifier() {
    }

    /**
     * Channel id used both when creating the channel and when building each notification in post.
     */
    public static final String CHANNEL = "transactions";
    public static final String ACTION_ADD = "live.openmedia.calendaros.ADD_TRANSACTION";

    /**
     * These keys are set only when extras receives a non-null origin.
     */
    public static final String X_TRUST_KEY = "trustKey";
    public static final String X_TRUST_LABEL = "trustLabel";

    // Extras the hand-off activity reads back when the user taps the notification.
    public static final String X_NOTIFICATION = "notificationId";
    public static final String X_DEBIT = "debit";

    /**
     * Keys under which extras stores each transaction field for the overlay, QuickAddActivity and
     * the notification's tap intent.
     */
    public static final String X_AMOUNT = "amountMinor";
    public static final String X_CURRENCY = "currency";
    public static final String X_MERCHANT = "merchant";
    public static final String X_DATE = "date";
    public static final String X_METHOD = "method";
    public static final String X_BANK = "bank";
    public static final String X_KEY = "key";

    /**
     * Origin of a message, for the auto-save trust decision. {@code key} identifies
     * the sender for trust; {@code label} is a readable name for it.
     */
    public static final class Origin {
        final String key;
        final String label;
        /** The registry vouches for this sender. */
        final boolean knownBank;

        public Origin(String key, String label, boolean knownBank) {
            this.key = key;
            this.label = label;
            this.knownBank = knownBank;
        }
    }

    /**
     * @param origin where the message came from, or null when it has no stable name.
     *               No origin means it can never qualify for auto-save.
     * @param pending the receiver's goAsync() token, finished here or by auto-save.
     */
    public static void handle(Context context, String source,
                              TransactionParser.Transaction tx, String bank,
                              String key, long at,
                              BroadcastReceiver.PendingResult pending,
                              Origin origin) {
        try {
            boolean deferred = handleInner(context, source, tx, bank, key, at, pending, origin);
            // handleInner returns true only after handing pending to AutoSave.save; in every other
            // case the broadcast is finished here, and a null pending is tolerated.
            if (!deferred && pending != null) pending.finish();
        } catch (RuntimeException e) {
            // Finish the broadcast even when handling fails.
            if (pending != null) pending.finish();
            // Rethrown after finishing, so the failure still surfaces without leaving the
            // broadcast open.
            throw e;
        }
    }

    /** @return true when finishing the broadcast was handed to the auto-save path. */
    private static boolean handleInner(Context context, String source,
                                       TransactionParser.Transaction tx, String bank,
                                       String key, long at,
                                       BroadcastReceiver.PendingResult pending,
                                       Origin origin) {
        // Trust needs a non-null origin plus either a registry-known bank or a sender the user has
        // trusted.
        boolean auto = SmartPrefs.get(context, "autoSave");
        boolean overlay = SmartPrefs.get(context, "autoPopup");
        // Trusted: the registry knows the bank, or the user trusts this sender.
        boolean trusted = origin != null
                && (origin.knownBank || SmartPrefs.isTrusted(context, origin.key));
        // Duplicates return false, so handle finishes the broadcast and nothing is queued, shown
        // or saved.
        if (SmartPrefs.isDuplicate(context, source, tx, at)) return false;

        // Mutates tx in place before the payload and extras are built, so both carry the arrival
        // day, formatted in the device's default time zone.
        if (tx.date == null) {
            // No date in the message: use the day it arrived.
            tx.date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(at));
        }

        // Takes the low 31 bits of the arrival time, so the value is never negative; it doubles as
        // notification id and PendingIntent request code. For at = 0x100000005 the id is 5.
        int notificationId = (int) (at & 0x7fffffff);
        // A missing key becomes the first 32 hex characters of the reference's SHA-256, or "n"
        // plus the notification id (for example "n5") when there is no reference.
        if (key == null) {
            // Fall back to the reference hash, else the notification id.
            key = (tx.ref != null && !tx.ref.isEmpty())
                    ? TransactionDeduper.sha256(tx.ref).substring(0, 32)
                    : "n" + notificationId;
        }

        // One payload feeds the plugin, the detected queue and auto-save.
        JSONObject payload = new JSONObject();
        // A JSONException here drops the transaction before it is queued, and handle then finishes
        // the broadcast.
        try {
            payload.put("key", key);
            payload.put("source", source);
            payload.put("debit", tx.debit);
            payload.put("amountMinor", tx.amountMinor);
            payload.put("currency", tx.currency);
            // Absent optional fields are stored as JSONObject.NULL, so the keys stay present with
            // an explicit null.
            payload.put("merchant", tx.merchant == null ? JSONObject.NULL : tx.merchant);
            payload.put("date", tx.date);
            payload.put("method", tx.method == null ? JSONObject.NULL : tx.method);
            payload.put("bank", bank == null ? JSONObject.NULL : bank);
            payload.put("at", at);
            // Same condition that selects the auto-save branch below, so only payloads headed for
            // automatic saving carry this flag.
            if (auto && trusted) payload.put("auto", true);
            // Reuse the tag and category remembered for a similar transaction.
            JSONObject recalled = SmartPrefs.recallTag(context,
                    tx.debit, tx.amountMinor,
                    QuickAdd.titleOf(tx.merchant, bank));
            // Looked up by direction, amount and the title QuickAdd.titleOf builds from merchant
            // and bank; a remembered tag fills notes, and a category fills category.
            if (recalled != null) {
                if (recalled.has("tag")) payload.put("notes", recalled.optString("tag"));
                if (recalled.has("cat")) payload.put("category", recalled.optString("cat"));
            }
        } catch (JSONException ignored) {
            return false;
        }

        // Queued before any routing decision, so every non-duplicate transaction reaches the
        // detected queue, whether or not it is auto-saved.
        SmartPrefs.enqueueDetected(context, payload);

        // Built once and shared by the overlay, the quick-add activity and the notification's tap
        // intent.
        Bundle extras = extras(tx, bank, key, notificationId, origin);

        // Trusted sender with auto-save on: save without asking, unless a plugin takes it.
        if (auto && trusted) {
            // A plugin that accepts the payload takes over; returning false lets handle finish the
            // broadcast, and AutoSave never runs.
            if (SmartFeaturesPlugin.deliver(payload, false)) {
                return false;
            }
            // pending is handed over here, and the true result stops handle from finishing it a
            // second time.
            AutoSave.save(context, payload, tx, bank, notificationId, pending);
            return true; // AutoSave finishes the broadcast
        }

        // Auto-save is on but the sender is untrusted: the plugin is offered the payload, then the
        // overlay is tried when autoPopup is on.
        if (auto) {
            boolean serviced = SmartFeaturesPlugin.deliver(payload, false);
            boolean overlayed = overlay
                    && QuickAdd.showOverlay(context, extras);
            // When the plugin took the payload but the overlay could not be shown, the quick-add
            // activity is opened directly instead, again only with autoPopup on.
            if (!overlayed && serviced && overlay) {
                context.startActivity(new Intent(context, QuickAddActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtras(extras));
            }
            // A notification is still posted when allowed, silenced if the overlay appeared or the
            // plugin took the payload.
            if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                post(context, tx, bank, key, notificationId, overlayed || serviced, extras);
            }
            return false;
        }

        // Auto-save is off: the notify preference is passed to the plugin, and a plugin that
        // accepts stops all further output.
        boolean notify = SmartPrefs.get(context, "txNotifications");
        if (SmartFeaturesPlugin.deliver(payload, notify)) {
            return false;
        }
        // With txNotifications off and no plugin, nothing is shown; the transaction stays only in
        // the detected queue.
        if (!notify) {
            return false;
        }
        // The overlay is tried before the notification permission check, so it can still appear
        // when notifications are blocked.
        boolean overlayed = overlay && QuickAdd.showOverlay(context, extras);
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        // Silent only when the overlay appeared; otherwise the notification alerts at high
        // priority.
        post(context, tx, bank, key, notificationId, overlayed, extras);
        return false;
    }

    /** Extras for the quick-add screen and its notification. */
    static Bundle extras(TransactionParser.Transaction tx, String bank, String key,
                          int notificationId, Origin origin) {
        // A null origin leaves the trust keys out, so the bundle carries no sender key.
        Bundle b = new Bundle();
        if (origin != null) {
            b.putString(X_TRUST_KEY, origin.key);
            b.putString(X_TRUST_LABEL, origin.label);
        }
        b.putInt(X_NOTIFICATION, notificationId);
        b.putBoolean(X_DEBIT, tx.debit);
        b.putLong(X_AMOUNT, tx.amountMinor);
        b.putString(X_CURRENCY, tx.currency);
        b.putString(X_MERCHANT, tx.merchant);
        b.putString(X_DATE, tx.date);
        b.putString(X_METHOD, tx.method);
        b.putString(X_BANK, bank);
        b.putString(X_KEY, key);
        return b;
    }

    static String money(long minor, String currency) {
        // Uses the en-IN locale with the transaction's currency code; Currency.getInstance throws
        // IllegalArgumentException for an unknown code, and handle rethrows it after finishing the
        // broadcast.
        NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("en", "IN"));
        nf.setCurrency(Currency.getInstance(currency));
        // Whole amounts drop the decimals: 150000 minor units format as 1,500 with no fraction,
        // while 12345 shows 123.45.
        if (minor % 100 == 0) nf.setMaximumFractionDigits(0);
        return nf.format(minor / 100.0);
    }

    private static void post(Context context, TransactionParser.Transaction tx, String bank,
                             String key, int notificationId, boolean silent,
                             Bundle extras) {
        // Strings come from the localized context, while system services and intents use the
        // original one.
        Context ui = SmartPrefs.localized(context);
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Channels exist only from Android O; creating a channel again with an existing id does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                    ui.getString(R.string.smart_channel_transactions), NotificationManager.IMPORTANCE_HIGH));
        }

        String amount = money(tx.amountMinor, tx.currency);
        String text = bank != null
                ? ui.getString(tx.debit ? R.string.smart_tx_debited_from : R.string.smart_tx_credited_to, amount, bank)
                : ui.getString(tx.debit ? R.string.smart_tx_debited : R.string.smart_tx_credited, amount);

        Intent answers = new Intent(context, QuickAddActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtras(extras);
        // The request code is the notification id, and FLAG_UPDATE_CURRENT replaces the extras, so
        // each transaction's tap intent carries its own fields; the body tap and the add action
        // share this intent.
        PendingIntent open = PendingIntent.getActivity(context, notificationId, answers,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The dismiss broadcast carries the id, so TransactionActionReceiver cancels exactly this
        // notification.
        PendingIntent dismiss = PendingIntent.getBroadcast(context, notificationId,
                new Intent(context, TransactionActionReceiver.class)
                        .putExtra(X_NOTIFICATION, notificationId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Lock-screen version without the amount and bank.
        Notification publicVersion = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_calendar)
                .setContentTitle(ui.getString(R.string.smart_tx_title))
                .build();
        // Private visibility swaps in publicVersion on a secure lock screen. A group per
        // notification id keeps separate transactions from being bundled together, and autoCancel
        // removes the notification once it is tapped.
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_calendar)
                .setContentTitle(ui.getString(R.string.smart_tx_title))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion)
                .setGroup("transaction-" + notificationId)
                .setAutoCancel(true)
                .setSilent(silent)
                .setOnlyAlertOnce(true)
                .setContentIntent(open)
                .addAction(0, ui.getString(tx.debit ? R.string.smart_tx_add_expense : R.string.smart_tx_add_income), open)
                .addAction(0, ui.getString(R.string.smart_tx_ignore), dismiss);

        // Posted under the same id stored in the extras and the dismiss intent, so both can cancel
        // it; a reused id replaces the earlier notification.
        nm.notify(notificationId, b.build());
    }
}
