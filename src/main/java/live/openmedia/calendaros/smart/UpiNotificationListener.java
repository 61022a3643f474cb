package live.openmedia.calendaros.smart;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads transaction notifications posted by known UPI and bank apps and hands parsed
 * transactions to the notifier.
 */
public class UpiNotificationListener extends NotificationListenerService {

    /** Package treated as a test UPI app; null disables it. */
    private static final String TEST_PACKAGE = null;

    /** Notification key -> hash of the last seen text, bounded LRU. */
    private final Map<String, Integer> lastByKey = new LinkedHashMap<String, Integer>(32, 0.75f, true) {
        // Access order (the third constructor argument) means the least recently seen key is
        // evicted.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
            // The map is capped at 64 keys; adding a 65th drops the eldest.
            return size() > 64;
        }
    };

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {
        if (statusBarNotification == null || !SmartPrefs.get(this, "upiDetection")) {
            return;
        }
        String packageName = statusBarNotification.getPackageName();
        String appName;
        if (packageName != null && packageName.equals(TEST_PACKAGE)) {
            appName = "Test UPI app";
        } else {
            appName = UpiAppRegistry.nameOf(packageName);
        }
        if (appName == null) {
            return; // not a known UPI app
        }
        Notification notification = statusBarNotification.getNotification();
        // Group summaries and ongoing notifications are skipped.
        if (notification == null || (notification.flags
                & (Notification.FLAG_GROUP_SUMMARY | Notification.FLAG_ONGOING_EVENT)) != 0) {
            return;
        }
        Bundle extras = notification.extras;
        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
        // Expanded text is preferred, with the short text as fallback; the title is joined in
        // front with ". ".
        CharSequence bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        if (bigText == null) {
            bigText = extras.getCharSequence(Notification.EXTRA_TEXT);
        }
        String text = ((title == null ? "" : title + ". ")
                + (bigText == null ? "" : bigText)).trim();
        int hash = text.hashCode();
        // The hash is stored before parsing, so a text that the parser rejects is also not
        // reparsed when the same key is reposted unchanged.
        Integer previous = lastByKey.put(statusBarNotification.getKey(), hash);
        if (previous != null && previous == hash) {
            return; // same text already seen for this key
        }
        TransactionParser.Result result = TransactionParser.parse(text);
        if (result.transaction == null) {
            return;
        }
        String accountName = BankRegistry.bankInText(text);
        if (accountName == null) {
            accountName = appName; // fall back to the app name
        }
        TransactionNotifier.handle(this, "upi", result.transaction, accountName, null,
                System.currentTimeMillis(), null,
                new TransactionNotifier.Origin("upi:" + packageName, appName, false));
    }
}
