/*
 * Starts the Capacitor bridge activity with the app's seven native plugins registered.
 */
package live.openmedia.calendaros;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import live.openmedia.calendaros.smart.SmartFeaturesPlugin;
import live.openmedia.calendaros.widget.WidgetPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ContactPickerPlugin.class);
        registerPlugin(AppChromePlugin.class);
        registerPlugin(SecureStorePlugin.class);
        registerPlugin(FileViewerPlugin.class);
        registerPlugin(SmartFeaturesPlugin.class);
        registerPlugin(WidgetPlugin.class);
        registerPlugin(DeviceLockPlugin.class);
        // Plugins must be registered before super.onCreate, which builds the bridge from the
        // registered list.
        super.onCreate(savedInstanceState);
    }
}
