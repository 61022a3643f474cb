/*
 * Parses a colour string from the web layer and paints the window's decor view and the WebView's
 * parent with it on the UI thread. An unreadable colour rejects the call before any view is
 * touched.
 */
package live.openmedia.calendaros;

import android.graphics.Color;
import android.view.View;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Paints the window area outside Capacitor's WebView (the decor view and the
 * WebView's parent) in the given colour.
 */
@CapacitorPlugin(name = "AppChrome")
public class AppChromePlugin extends Plugin {
    @PluginMethod
    public void setBackground(final PluginCall call) {
        // A missing colour falls back to an empty string, which parseColor cannot read, so the
        // call is rejected.
        final String raw = call.getString("color", "");
        final int color;
        try {
            color = Color.parseColor(raw);
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            call.reject("Not a colour.");
            return;
        }
        // View changes must run on the UI thread, and the call resolves only after both
        // backgrounds are set.
        getActivity().runOnUiThread(() -> {
            getActivity().getWindow().getDecorView().setBackgroundColor(color);
            View webViewParent = (View) getBridge().getWebView().getParent();
            if (webViewParent != null) webViewParent.setBackgroundColor(color);
            call.resolve();
        });
    }
}
