/*
 * Builds the home-screen widget's RemoteViews from one JSON snapshot kept in its own
 * SharedPreferences file. WidgetPlugin stores a snapshot with save and then calls redraw; the
 * system calls onUpdate; both paths go through views, so each draw reads the stored snapshot
 * afresh. A tap anywhere on the widget opens MainActivity. With no snapshot, or one that fails to
 * parse, only the tap is set and the layout's own texts stay.
 */
package live.openmedia.calendaros.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import live.openmedia.calendaros.MainActivity;
import live.openmedia.calendaros.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home-screen calendar widget. It draws the snapshot WidgetPlugin stored;
 * before the first one the layout's preview texts show.
 */
public class CalendarWidget extends AppWidgetProvider {
    private static final String PREFS = "calendaros.widget";
    /**
     * Row i uses ROWS[i], TITLES[i] and WHENS[i], so these three arrays must keep the same length
     * and order; events past the fifth have no row.
     */
    private static final int[] ROWS = {R.id.w_row0, R.id.w_row1, R.id.w_row2, R.id.w_row3, R.id.w_row4};
    private static final int[] TITLES = {R.id.w_title0, R.id.w_title1, R.id.w_title2, R.id.w_title3, R.id.w_title4};
    private static final int[] WHENS = {R.id.w_when0, R.id.w_when1, R.id.w_when2, R.id.w_when3, R.id.w_when4};

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // One RemoteViews serves every id the system passes in.
        manager.updateAppWidget(ids, views(context));
    }

    static void save(Context context, String snapshot) {
        // redraw right after this reads the same file, and apply updates the in-memory copy at
        // once, so the new snapshot is what gets drawn.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("snapshot", snapshot).apply();
    }

    /** Draws the stored snapshot into every placed widget. */
    static void redraw(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, CalendarWidget.class));
        // With no widget placed there is nothing to push.
        if (ids.length > 0) manager.updateAppWidget(ids, views(context));
    }

    private static RemoteViews views(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_calendar);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across draws instead of
        // stacking new ones.
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.w_root, open);
        String stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("snapshot", null);
        if (stored == null) return views;
        JSONObject snapshot;
        try {
            snapshot = new JSONObject(stored);
        } catch (JSONException e) {
            return views;
        }
        views.setTextViewText(R.id.w_daynum, snapshot.optString("day"));
        views.setTextViewText(R.id.w_weekday, snapshot.optString("weekday"));
        views.setTextViewText(R.id.w_month, snapshot.optString("month"));
        views.setTextViewText(R.id.w_tithi, snapshot.optString("tithi"));
        views.setTextViewText(R.id.w_tithi2, snapshot.optString("tithi2"));
        String festival = snapshot.optString("festival");
        views.setTextViewText(R.id.w_festival, festival);
        // optString gives "" for a missing key, and WidgetPlugin's null put drops the key, so an
        // absent festival hides the line.
        views.setViewVisibility(R.id.w_festival, festival.isEmpty() ? View.GONE : View.VISIBLE);
        JSONArray events = snapshot.optJSONArray("events");
        // Capped at the five rows: seven events give 5; two events give 2, so rows 0 and 1 show
        // and rows 2 to 4 are hidden.
        int count = events == null ? 0 : Math.min(ROWS.length, events.length());
        for (int i = 0; i < ROWS.length; i++) {
            // An entry that is not an object hides its row, yet still counts, so the empty message
            // stays hidden.
            JSONObject event = i < count ? events.optJSONObject(i) : null;
            views.setViewVisibility(ROWS[i], event == null ? View.GONE : View.VISIBLE);
            if (event == null) continue;
            views.setTextViewText(TITLES[i], event.optString("title"));
            views.setTextViewText(WHENS[i], event.optString("when"));
        }
        // The event list and the empty message always show opposite visibilities.
        views.setViewVisibility(R.id.w_events, count == 0 ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.w_empty, count == 0 ? View.VISIBLE : View.GONE);
        return views;
    }
}
