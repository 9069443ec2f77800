package com.pellanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.ixbera.host.CloudStandIn;
import com.pellanex.sdk.api.IConnectionCallback;
import com.pellanex.sdk.api.IStarBurstClientApi;
import com.pellanex.sdk.core.auth.AuthApiImpl;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.core.ntp.NtpTimeSync;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Starts the cloud stand-in and brings the SDK up against it as the plugin's bridge does: NTP at
 * this machine, no network for the licence check (it is refused), init, CUSTOM_DOMAIN, connect.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestBase {
    public static final String PK = "pk-test";
    public static final String PS = "ps-test";
    public static final String APP_ID = "app-test";
    public static final String DN = "earbud-0001";

    protected CloudStandIn cloud;
    protected Context context;
    protected IStarBurstClientApi api;
    /** What the callbacks of a test reported, in order. */
    protected final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void startCloud() throws Exception {
        for (int i = 0; i < NtpTimeSync.NTP_SERVERS.size(); i++) {
            NtpTimeSync.NTP_SERVERS.set(i, "127.0.0.1");
        }
        context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        cloud = new CloudStandIn(PK, PS, APP_ID).start();
        StarBurstSdk.getInstance().init(context, false, APP_ID);
        NetworkConstants.CUSTOM_DOMAIN = cloud.url();
        AuthApiImpl.deviceName = null;
        AuthApiImpl.deviceSecret = null;
        AuthInfoManager.clearAuthInfo(context);

        AtomicReference<String> outcome = new AtomicReference<>();
        api = StarBurstSdk.getInstance().getClientApi();
        api.setConnectionCallback(recordOutcome(outcome));
        File dir = new File(context.getFilesDir(), "auth");
        dir.mkdirs();
        api.connect(DN, PK, PS, dir.getAbsolutePath());
        await(() -> outcome.get() != null);
        assertEquals("authenticated", outcome.get());
    }

    @After
    public void stopCloud() throws Exception {
        NetworkConstants.CUSTOM_DOMAIN = "";
        cloud.close();
    }

    /** A connection callback that keeps the first outcome: "authenticated" or "code msg". */
    public static IConnectionCallback recordOutcome(AtomicReference<String> outcome) {
        return new IConnectionCallback() {
            @Override
            public void onAuthentication() {
                outcome.compareAndSet(null, "authenticated");
            }

            @Override
            public void onIotConnectFailure(String msg, int code) {
                outcome.compareAndSet(null, code + " " + msg);
            }

            @Override
            public void onIotConnected() {
            }

            @Override
            public void onIotDisconnected() {
            }
        };
    }

    /** Waits for an event that starts with prefix and returns it (null if none came). */
    protected String awaitEvent(String prefix) {
        await(() -> events.stream().anyMatch(e -> e.startsWith(prefix)));
        return events.stream().filter(e -> e.startsWith(prefix)).findFirst().orElse(null);
    }

    /** Runs the main looper for ms of real time. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        await(() -> System.currentTimeMillis() >= end);
    }

    /**
     * Waits up to 15 s for done, running the main looper meanwhile; its clock runs five times
     * faster than real time, so main-thread delays (polls, retries) pass quickly.
     */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
