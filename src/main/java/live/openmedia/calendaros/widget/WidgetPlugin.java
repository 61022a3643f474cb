package live.openmedia.calendaros.widget;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Feeds the home-screen widget: the web UI sends today's snapshot, which is
 * stored and drawn into every placed widget.
 */
@CapacitorPlugin(name = "Widget")
public class WidgetPlugin extends Plugin {
    private static final String[] TEXTS = {"day", "weekday", "month", "tithi", "tithi2", "festival"};

    @PluginMethod
    public void update(PluginCall call) {
        JSObject snapshot = new JSObject();
        // Each text may be absent; an absent one is simply not stored.
        for (String name : TEXTS) snapshot.put(name, call.getString(name));
        snapshot.put("events", call.getArray("events", new JSArray()));
        CalendarWidget.save(getContext(), snapshot.toString());
        CalendarWidget.redraw(getContext());
        call.resolve();
    }
}
