package live.openmedia.calendaros.smart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Advances the panel to the next Choghadiya/Muhurat boundary, and handles
 * the panel's turn-off action.
 */
public class LiveReceiver extends BroadcastReceiver {
    public static final String ACTION_TICK = "live.openmedia.calendaros.LIVE_TICK";
    public static final String ACTION_TURN_OFF = "live.openmedia.calendaros.LIVE_TURN_OFF";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Clearing both toggles makes the refresh below cancel the panel and its alarm. A tick
        // skips this branch and just refreshes.
        if (ACTION_TURN_OFF.equals(intent.getAction())) {
            // Non-destructive: both toggles off, the panel ends.
            SmartPrefs.set(context, "liveChoghadiya", false);
            SmartPrefs.set(context, "liveMuhurat", false);
        }
        LiveNotification.refresh(context);
    }
}
