package com.pellanex.sdk.core.auth;

import static com.pellanex.sdk.CloudTestBase.APP_ID;
import static com.pellanex.sdk.CloudTestBase.DN;
import static com.pellanex.sdk.CloudTestBase.PK;
import static com.pellanex.sdk.CloudTestBase.PS;
import static com.pellanex.sdk.CloudTestBase.recordOutcome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ixbera.host.CloudStandIn;
import com.pellanex.sdk.StarBurstClientApiImpl;
import com.pellanex.sdk.api.IStarBurstClientApi;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.SdkSpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;

/**
 * The phone path of the auth (register, then token) against the cloud stand-in at CUSTOM_DOMAIN.
 */
@RunWith(RobolectricTestRunner.class)
public class StarBurstAuthTest {
    private CloudStandIn cloud;
    private Context context;
    private final AtomicReference<String> outcome = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStandIn(PK, PS, APP_ID).start();
        cloud.route("/auth/check", r -> new MockResponse().setResponseCode(cloud.authorised(r) ? 200 : 401));
        NetworkConstants.CUSTOM_DOMAIN = cloud.url();
        context = RuntimeEnvironment.getApplication();
        SdkSpUtils.getInstance().init(context);
        // These static fields persist between tests, so clearing the device name, secret and
        // stored auth info makes each test start unregistered.
        AuthApiImpl.appId = APP_ID;
        AuthApiImpl.deviceName = null;
        AuthApiImpl.deviceSecret = null;
        AuthInfoManager.clearAuthInfo(context);
    }

    @After
    public void tearDown() throws Exception {
        NetworkConstants.CUSTOM_DOMAIN = "";
        cloud.close();
    }

    /**
     * The callback writes one outcome string into outcome; await polls for it for up to 10
     * seconds. On timeout outcome stays null and the caller's assertions fail.
     */
    private IStarBurstClientApi connect(String productSecret, File dir) {
        IStarBurstClientApi api = StarBurstClientApiImpl.getInstance(context);
        api.setConnectionCallback(recordOutcome(outcome));
        api.connect(DN, PK, productSecret, dir.getAbsolutePath());
        await(() -> outcome.get() != null);
        return api;
    }

    @Test
    public void registersFetchesTokenAndSignsRequests() throws Exception {
        File dir = new File(context.getFilesDir(), "auth-ok");
        assertTrue(dir.mkdirs());
        connect(PS, dir);

        assertEquals("authenticated", outcome.get());
        // Exactly two requests: register, then token, in that order as taken from the server
        // queue.
        assertEquals(2, cloud.server.getRequestCount());
        assertEquals("/tis/device/register", cloud.server.takeRequest().getPath());
        assertEquals("/tis/device/token/get", cloud.server.takeRequest().getPath());
        assertEquals(cloud.deviceSecret(DN), AuthApiImpl.deviceSecret);
        assertTrue(new File(dir, StarBurstClientApiImpl.STARBURST_AUTH_FILE_NAME).isFile());

        AuthInfoRes res = authInfo();
        assertEquals(AuthApiImpl.token, res.getToken());
        assertTrue(res.getExpireTime() > System.currentTimeMillis());
        assertEquals(200, check(res));

        // A refused token is signed anew, and the new sign is accepted.
        AuthInfoManager.tokenError(context, res);
        AuthInfoRes renewed = authInfo();
        assertEquals(200, check(renewed));
    }

    @Test
    public void wrongProductSecretIsRefused() {
        File dir = new File(context.getFilesDir(), "auth-bad");
        assertTrue(dir.mkdirs());
        connect("not-the-secret", dir);

        // The outcome carries the register error code, a space, then the HTTP status, so 401 must
        // appear in it.
        assertTrue(outcome.get(), outcome.get().startsWith(StarBurstClientApiImpl.ERROR_CODE_CONNECT_REGISTER_ERROR + " "));
        assertTrue(outcome.get(), outcome.get().contains("401"));
        // Only the register request reached the server, so no token was asked for after the
        // refusal.
        assertEquals(1, cloud.server.getRequestCount());
        assertNull(AuthApiImpl.token);
        assertFalse(new File(dir, StarBurstClientApiImpl.STARBURST_AUTH_FILE_NAME).exists());
    }

    /**
     * Expects getAuthInfo to deliver its result before returning; if onLoadFailed is called or the
     * callback comes later, loaded is null and the assertion fails.
     */
    private AuthInfoRes authInfo() {
        AtomicReference<AuthInfoRes> loaded = new AtomicReference<>();
        AuthInfoManager.getAuthInfo(context, new IAuthInfoGetCallback() {
            @Override
            public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
                loaded.set(authInfoRes);
            }

            @Override
            public void onLoadFailed() {
            }
        });
        assertNotNull(loaded.get());
        return loaded.get();
    }

    private int check(AuthInfoRes res) throws Exception {
        // addCommonHeaders puts the auth headers built from res on the request; try-with-resources
        // closes the response body.
        try (Response response = OkHttpUtils.get().url(NetworkConstants.CUSTOM_DOMAIN + "/auth/check").addCommonHeaders(res).build().execute()) {
            return response.code();
        }
    }

    /**
     * Each pass idles the main looper so callbacks posted there run, then sleeps 10 ms. An
     * interrupt restores the flag and ends the wait early.
     */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
