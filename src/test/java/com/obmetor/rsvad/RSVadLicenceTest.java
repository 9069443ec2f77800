package com.obmetor.rsvad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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

import java.util.ArrayList;
import java.util.List;

/**
 * The app's placeholder key is refused and the VAD stays off. There is no network here, so the
 * request ends at once instead of retrying the licence hosts (up to 100 s of waits per host).
 */
@RunWith(RobolectricTestRunner.class)
public class RSVadLicenceTest {

    @Test
    public void placeholderKeyIsRefusedAndVadStaysOff() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        List<String> outcome = new ArrayList<>();

        RSVad.init(context, "YOUR_RSVAD_API_KEY", new Config(), new InitCallback() {
            @Override
            public void onSuccess(int statusCode, Object data) {
                outcome.add("success");
            }

            @Override
            public void onFailure(int errorCode, String message) {
                outcome.add("failure " + errorCode);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, outcome.size());
        assertNotEquals("success", outcome.get(0));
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
