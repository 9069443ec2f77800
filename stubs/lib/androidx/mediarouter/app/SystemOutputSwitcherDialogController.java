// Stand-in for androidx.mediarouter's SystemOutputSwitcherDialogController: mediarouter is not served by the registry.
// It opens the system's Bluetooth settings, where the output device is chosen.
package androidx.mediarouter.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public final class SystemOutputSwitcherDialogController {
    private SystemOutputSwitcherDialogController() {
    }

    public static boolean showDialog(Context context) {
        try {
            context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
