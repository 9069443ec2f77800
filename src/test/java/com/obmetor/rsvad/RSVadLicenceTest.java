package com.obmetor.rsvad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.obmetor.rsvad.verify.LicenseStorageManager;
import com.obmetor.rsvad.verify.SDKLicenseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.core.ntp.NtpTimeSync;

import java.time.Duration;

/**
 * The app's placeholder key is refused and the VAD stays off. There is no network here, so each
 * request ends at once instead of retrying the licence hosts (up to 100 s of waits per host).
 */
@RunWith(RobolectricTestRunner.class)
public class RSVadLicenceTest {

    @Test
    public void placeholderKeyIsRefusedAndVadStaysOff() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int i = 0; i < NtpTimeSync.NTP_SERVERS.size(); i++) {
            NtpTimeSync.NTP_SERVERS.set(i, "127.0.0.1");
        }

        // As the program starts it: StarBurstSdk.init → RSVad.init → SDKLicenseManager, then the
        // SDK's own retries (0.5 s to 8 s apart) until it gives up.
        StarBurstSdk sdk = StarBurstSdk.getInstance();
        sdk.init(context, false, "app");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        assertFalse(sdk.isVadInited);
        assertEquals(StarBurstSdk.VAD_INIT_MAX_RETRY, sdk.vadInitRetryCount);
        assertFalse(SDKLicenseManager.getInstance(context).isActivated());
        assertNull(LicenseStorageManager.getInstance(context).loadLicense());

        // Two seconds of loud 16 kHz PCM in 20 ms chunks: no speech is reported.
        byte[] chunk = new byte[640];
        for (int i = 0; i < chunk.length; i += 2) {
            short s = (short) ((i / 2) % 32 < 16 ? 12000 : -12000);
            chunk[i] = (byte) s;
            chunk[i + 1] = (byte) (s >> 8);
        }
        for (int i = 0; i < 100; i++) {
            RSVad.acceptwaveform(chunk);
            assertEquals(0, RSVad.vad_status());
        }
    }
}
