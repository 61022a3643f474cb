package live.openmedia.calendaros.smart;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Dismiss action on the transaction notification; the tap target is QuickAddActivity. */
public class TransactionActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // When the extra is missing the id falls back to 0, and only a notification posted with id
        // 0 is cancelled.
        nm.cancel(intent.getIntExtra(TransactionNotifier.X_NOTIFICATION, 0));
    }
}
