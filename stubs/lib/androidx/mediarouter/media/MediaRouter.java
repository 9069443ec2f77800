// Stand-in for androidx.mediarouter's MediaRouter: mediarouter is not served by the registry.
// Routes are the platform's audio output devices (AudioManager); the selected route is the Bluetooth output
// when one is there, else the built-in speaker; callbacks hear of it when the outputs change.
package androidx.mediarouter.media;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_UNFILTERED_EVENTS = 1 << 3;

    private static MediaRouter instance;

    private final AudioManager audioManager;
    private final List<Callback> callbacks = new ArrayList<>();
    private RouteInfo lastSelected;

    private MediaRouter(Context context) {
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerAudioDeviceCallback(new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                notifySelection();
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                notifySelection();
            }
        }, new Handler(Looper.getMainLooper()));
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter(context);
        }
        return instance;
    }

    /**
     * The selector and flags are ignored, unlike the library, where the selector limits which
     * routes the callback hears of.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public List<RouteInfo> getRoutes() {
        List<RouteInfo> routes = new ArrayList<>();
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            routes.add(new RouteInfo(device));
        }
        return routes;
    }

    public RouteInfo getSelectedRoute() {
        RouteInfo speaker = null;
        for (RouteInfo route : getRoutes()) {
            int type = route.device.getType();
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                return route;
            }
            if (route.isDefault()) {
                speaker = route;
            }
        }
        return speaker;
    }

    private void notifySelection() {
        RouteInfo selected = getSelectedRoute();
        RouteInfo previous = lastSelected;
        lastSelected = selected;
        // Each change in audio devices calls onRouteSelected again, even when the same output
        // stays selected; the library reports only an actual change of selection.
        for (Callback callback : new ArrayList<>(callbacks)) {
            if (previous != null && (selected == null || previous.device.getId() != selected.device.getId())) {
                callback.onRouteUnselected(this, previous, 0);
            }
            if (selected != null) {
                callback.onRouteSelected(this, selected, 0);
            }
        }
    }

    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route, int reason) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route, int reason) {
        }
    }

    public static final class RouteInfo {
        final AudioDeviceInfo device;

        RouteInfo(AudioDeviceInfo device) {
            this.device = device;
        }

        public String getName() {
            CharSequence name = device.getProductName();
            return name != null ? name.toString() : "";
        }

        public boolean isEnabled() {
            // Always true here; the library reports whether the route is currently enabled.
            return true;
        }

        public boolean isDefault() {
            return device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        }

        public boolean isDeviceSpeaker() {
            return device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        }

        /** The platform's AudioDeviceInfo type of the output. */
        public int getDeviceType() {
            return device.getType();
        }
    }
}
