/*
 * Keeps one ongoing, silent notification in step with a period schedule saved as JSON in the app's
 * files directory. saveSchedule writes the file, and refresh reads both preference toggles, loads
 * and parses the file into a LiveSchedule, posts the panel built from it, and arms an alarm for
 * the next period edge. That alarm reaches LiveReceiver, which calls refresh again, so the panel
 * advances itself edge by edge until the schedule runs out or both toggles are off. The file and
 * the two toggles are the only state shared between calls.
 */
package live.openmedia.calendaros.smart;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import live.openmedia.calendaros.MainActivity;
import live.openmedia.calendaros.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The optional always-on panel: current Choghadiya/Muhurat and what comes
 * next, read from a saved schedule rather than computed here.
 *
 * The notification uses its own low-importance channel so it stays silent.
 */
public final class LiveNotification {
    /**
     * Used both when creating the channel and when building the panel, so the two must stay equal.
     */
    public static final String CHANNEL = "live_panchang";
    /**
     * Set on the tap intent so MainActivity can tell it was opened from the panel.
     */
    public static final String ACTION_OPEN_MUHURAT = "live.openmedia.calendaros.OPEN_MUHURAT";
    /**
     * Both saveSchedule and loadJson use this one name, so a save fully replaces the schedule the
     * next refresh reads.
     */
    private static final String FILE = "live_schedule.json";
    /**
     * One fixed id means there is at most one panel: each notify replaces it, and cancel removes
     * it.
     */
    private static final int ID = 7001;

    private LiveNotification() {}

    /**
     * Persist the schedule as JSON in the app's files directory.
     */
    public static void saveSchedule(Context context, String json) throws IOException {
        // The file is truncated and rewritten, so no part of an older schedule survives.
        File file = new File(context.getFilesDir(), FILE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns null for a missing file, a read error or malformed JSON. Callers treat null as "no
     * schedule".
     */
    private static JSONObject loadJson(Context context) {
        File file = new File(context.getFilesDir(), FILE);
        if (!file.exists()) return null;
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[(int) file.length()];
            int n = in.read(buf);
            // read returns -1 on an empty file. Math.max clamps that to 0, and parsing the empty
            // text then fails, giving null.
            return new JSONObject(new String(buf, 0, Math.max(0, n), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * Reads an array of objects with fields n, c, s and e, for example
     * {"n":"A","c":"favorable","s":1000,"e":4600}, where s and e are epoch milliseconds. A missing
     * array gives an empty list, while an element missing a field throws JSONException.
     */
    private static List<LiveSchedule.Period> periods(JSONObject root, String key) throws JSONException {
        List<LiveSchedule.Period> out = new ArrayList<>();
        JSONArray arr = root.optJSONArray(key);
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            out.add(new LiveSchedule.Period(o.getString("n"), o.getString("c"),
                    o.getLong("s"), o.getLong("e")));
        }
        return out;
    }

    /**
     * When the saved schedule stops covering now, or 0 without one. Past
     * this instant the panel settles into "open the app" instead of
     * carrying the last period forward.
     */
    public static long scheduleUntil(Context context) {
        // A missing file gives 0, as does a file without "until".
        JSONObject root = loadJson(context);
        return root == null ? 0L : root.optLong("until", 0L);
    }

    /**
     * Request code 1 with the same receiver and action yields an equal PendingIntent each time, so
     * cancel in refresh matches the alarm set earlier.
     */
    private static PendingIntent alarmIntent(Context c) {
        Intent i = new Intent(c, LiveReceiver.class).setAction(LiveReceiver.ACTION_TICK);
        return PendingIntent.getBroadcast(c, 1, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Makes reality match the two toggles: posts the panel when either is
     * on and a schedule is saved, removes it otherwise, and (re)aims the
     * next boundary alarm. Called from the boundary alarm and the turn-off
     * action.
     */
    public static void refresh(Context context) {
        boolean showChoghadiya = SmartPrefs.get(context, "liveChoghadiya");
        boolean showMuhurat = SmartPrefs.get(context, "liveMuhurat");
        AlarmManager am = context.getSystemService(AlarmManager.class);
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        PendingIntent tick = alarmIntent(context);
        // The old alarm is cancelled first, so every early return below leaves no alarm running
        // and the loop stops.
        am.cancel(tick);
        if (!showChoghadiya && !showMuhurat) {
            nm.cancel(ID);
            return;
        }
        JSONObject root = loadJson(context);
        LiveSchedule schedule;
        // Nothing is shown when the file is absent or unreadable.
        if (root == null) {
            // No schedule saved: say nothing rather than guess.
            nm.cancel(ID);
            return;
        }
        try {
            // One malformed entry in either list removes the panel rather than showing part of it.
            schedule = new LiveSchedule(periods(root, "choghadiya"), periods(root, "muhurat"));
        } catch (JSONException e) {
            nm.cancel(ID);
            return;
        }
        // Taken once, so the panel text and the next alarm are based on the same instant.
        long now = System.currentTimeMillis();
        // When notifications are blocked, posting is skipped but the alarm is still armed, so the
        // panel resumes if they are enabled again.
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel name is created in the app's chosen language.
                Context loc = SmartPrefs.localized(context);
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL, loc.getString(R.string.smart_channel_live), NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
            nm.notify(ID, build(context, root, schedule, showChoghadiya, showMuhurat, now));
        }
        // The next instant at which this panel has something new to say.
        long next = schedule.nextChange(now, showChoghadiya, showMuhurat);
        // Example: periods [1000,2000) and [2000,3000) with now 1500 give next 2000. When nothing
        // lies ahead, next is -1 and no alarm is set, so the stale panel stays until refresh is
        // called again.
        if (next > 0) {
            schedule(am, tick, next);
        }
    }

    /**
     * Times are wall-clock milliseconds, and the allow-while-idle variants still fire during Doze.
     */
    private static void schedule(AlarmManager am, PendingIntent tick, long next) {
        // setExact needs SCHEDULE_EXACT_ALARM on Android 12+; without it an
        // inexact alarm is set instead of risking a SecurityException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, tick);
            return;
        }
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, tick);
    }

    /**
     * Any category other than the two named, null included, shows as neutral.
     */
    private static String status(Context c, String category) {
        if ("favorable".equals(category)) return c.getString(R.string.smart_live_auspicious);
        if ("avoided".equals(category)) return c.getString(R.string.smart_live_inauspicious);
        return c.getString(R.string.smart_live_neutral);
    }

    private static Notification build(Context context, JSONObject root, LiveSchedule schedule,
            boolean showChoghadiya, boolean showMuhurat, long now) {
        Context loc = SmartPrefs.localized(context);
        // Locale.ENGLISH fixes the digits and AM/PM text. hour24 chooses between "14:05" and "2:05
        // PM".
        SimpleDateFormat clock = new SimpleDateFormat(
                root.optBoolean("hour24") ? "HH:mm" : "h:mm a", Locale.ENGLISH);
        // Uses the schedule's own timezone, or the device default when none is given. An
        // unrecognised ID falls back to GMT.
        clock.setTimeZone(TimeZone.getTimeZone(root.optString("timezone", TimeZone.getDefault().getID())));
        String location = root.optString("location", "");

        // A disabled kind leaves null or an empty list, so it adds nothing below.
        LiveSchedule.Period chogCurrent = showChoghadiya ? LiveSchedule.current(schedule.choghadiya, now) : null;
        LiveSchedule.Period chogNext = showChoghadiya ? LiveSchedule.next(schedule.choghadiya, now) : null;
        List<LiveSchedule.Period> muhCurrent = showMuhurat ? LiveSchedule.allCurrent(schedule.muhurat, now)
                : new ArrayList<>();
        LiveSchedule.Period muhNext = showMuhurat ? LiveSchedule.next(schedule.muhurat, now) : null;

        // The ephemeral face (visible contents)…
        String title;
        String text;
        String subText;
        long chronoEnd = 0;
        StringBuilder big = new StringBuilder();

        // Stale means no enabled kind has any start or end after now.
        boolean stale = schedule.exhausted(now, showChoghadiya, showMuhurat);
        if (stale) {
            // Past the schedule's coverage: say so and invite the user in
            // to refresh, rather than carrying the last period forward.
            // (No further alarm is set in this state.)
            subText = loc.getString(R.string.app_name);
            title = loc.getString(R.string.smart_live_stale_title);
            text = loc.getString(R.string.smart_live_stale_body);
            big.append(text);
        } else if (showChoghadiya) {
            subText = loc.getString(R.string.smart_live_current_choghadiya);
            if (chogCurrent != null) {
                title = chogCurrent.name + " — " + status(loc, chogCurrent.category);
                chronoEnd = chogCurrent.end;
                big.append(clock.format(new Date(chogCurrent.start)))
                        .append(" – ").append(clock.format(new Date(chogCurrent.end)));
            } else {
                title = loc.getString(R.string.smart_live_none_choghadiya);
            }
            text = chogNext == null ? "" : loc.getString(R.string.smart_live_next, chogNext.name,
                    clock.format(new Date(chogNext.start)));
            if (!text.isEmpty()) appendLine(big, text);
        } else {
            subText = loc.getString(R.string.smart_live_current_muhurat);
            if (!muhCurrent.isEmpty()) {
                // With overlapping Muhurats, the first in list order supplies the title and
                // countdown.
                LiveSchedule.Period first = muhCurrent.get(0);
                title = first.name + " — " + status(loc, first.category);
                chronoEnd = first.end;
            } else {
                title = loc.getString(R.string.smart_live_none_muhurat);
            }
            text = muhNext == null ? "" : loc.getString(R.string.smart_live_next, muhNext.name,
                    clock.format(new Date(muhNext.start)));
        }
        // …and the full detail both modes promise.
        if (showMuhurat && !stale) {
            // Every Muhurat current now gets its own line with its time range.
            for (LiveSchedule.Period p : muhCurrent) {
                appendLine(big, loc.getString(R.string.smart_live_muhurat_line, p.name,
                        status(loc, p.category),
                        clock.format(new Date(p.start)) + " – " + clock.format(new Date(p.end))));
            }
            // An upcoming Muhurat is listed only when none is current.
            if (muhCurrent.isEmpty() && muhNext != null) {
                appendLine(big, loc.getString(R.string.smart_live_next_muhurat, muhNext.name,
                        status(loc, muhNext.category), clock.format(new Date(muhNext.start))));
            }
        }
        if (!location.isEmpty()) appendLine(big, location);

        // Request code 2 keeps this tap intent separate from the tick alarm (1) and the turn-off
        // action (3).
        PendingIntent open = PendingIntent.getActivity(context, 2,
                new Intent(context, MainActivity.class).setAction(ACTION_OPEN_MUHURAT)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // One tap turns the panel off by clearing BOTH toggles (it ends in
        // "nothing to show" either way).
        PendingIntent turnOff = PendingIntent.getBroadcast(context, 3,
                new Intent(context, LiveReceiver.class).setAction(LiveReceiver.ACTION_TURN_OFF),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Ongoing, so the user cannot swipe it away, which leaves the turn-off action as the way
        // to end it. onlyAlertOnce keeps updates quiet.
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_calendar)
                .setSubText(subText)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(big.toString()))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setCategory(Notification.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(open)
                .addAction(0, loc.getString(R.string.smart_live_turn_off), turnOff);

        // Counts down to the end of the current period. When no period is current, or the panel is
        // stale, chronoEnd is 0 and no time is shown.
        if (chronoEnd > now) {
            b.setWhen(chronoEnd).setShowWhen(true)
                    .setUsesChronometer(true).setChronometerCountDown(true);
        } else {
            b.setShowWhen(false);
        }
        return b.build();
    }

    /**
     * Adds a newline only between lines, so the text never starts with a blank line.
     */
    private static void appendLine(StringBuilder sb, String line) {
        if (sb.length() > 0) sb.append('\n');
        sb.append(line);
    }
}
