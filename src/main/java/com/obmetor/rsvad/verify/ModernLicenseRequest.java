/*
 * Performs one license request against a primary HTTPS endpoint on a single background thread and
 * delivers the result to a callback on the main thread. requestLicense checks connectivity and
 * queues executeLicenseRequest. That method calls requestWithRetries for the primary URL and, when
 * it fails with anything but RSVadException, for the backup URL. requestWithRetries calls
 * postLicenseRequest and then parseLicenseResponse. The shared cancelled flag is checked between
 * nearly every step and again in each deliver method. cancel() also interrupts the worker and
 * disconnects the open connection, so a cancelled request ends quietly without calling the
 * callback.
 */
package com.obmetor.rsvad.verify;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.obmetor.rsvad.L;
import com.obmetor.rsvad.RSVadException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ModernLicenseRequest {

    /**
     * Both methods are called on the main thread by the deliver and notify helpers, and each
     * finished request calls at most one of them.
     */
    public interface LicenseCallback {
        void onSuccess(LicenseResponse.Data data);
        void onError(int code, String message);
    }

    /**
     * Set after submit so that cancel() can interrupt the worker thread, including while it sleeps
     * between retries.
     */
    public volatile Future<?> requestFuture;
    /**
     * Published by postLicenseRequest while a connection is open and reset to null in its finally
     * block. cancel() disconnects it from another thread to break a blocking read or write.
     */
    public volatile HttpURLConnection activeConnection;
    /**
     * Reset to false by each requestLicense call and set once by cancel(). Every stage, and every
     * deliver method, returns early while it is true.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public String requestId;
    /**
     * Static, so it holds the appKey from the most recent requestLicense call on any instance.
     * postLicenseRequest reads it as the Bearer token.
     */
    public static String accessToken = "";

    private static final String LICENSE_URL =
            "https://lic.vendor.example/api/v1/license/request";

    private static final String BACKUP_LICENSE_URL =
            "https://lic2.vendor.example/api/v1/license/request";

    public Context appContext;
    public ExecutorService executor;
    public Handler mainHandler;

    public ModernLicenseRequest(Context context) {
        this.appContext = context.getApplicationContext();
        // A single thread means overlapping requestLicense calls run one after another, never in
        // parallel.
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void requestLicense(String appKey, String deviceId, String deviceName, String licNames, String reqId, LicenseCallback callback) {
        accessToken = appKey;
        this.requestId = reqId;

        // Clears any earlier cancel, so a reused instance can run a new request.
        cancelled.set(false);

        // When there is no connection, the callback gets code 500 and nothing is queued. If the
        // caller is already on the main thread, that error arrives before requestLicense returns.
        if (!isNetworkAvailable()) {
            L.e("LicenseRequest", "Network is not available");
            runOnMainThread(() -> notifyNoNetwork(callback));
            return;
        }

        // Submit task to executor
        this.requestFuture = executor.submit(() -> executeLicenseRequest(reqId, deviceId, deviceName, licNames, callback));
    }

    /**
     * Runs on the executor thread. An RSVadException from the primary URL is reported directly.
     * Any other exception, such as a timeout, a non-2xx status or bad JSON after five attempts,
     * switches to the backup URL. If both fail, the backup's message is reported, or "All license
     * servers unavailable" when that message is null or empty.
     */
    public final void executeLicenseRequest(String requestId, String deviceId, String deviceName, String licNames, LicenseCallback callback) {
        try {
            // Check if cancelled before starting
            if (cancelled.get()) {
                L.d("LicenseRequest", "Request cancelled before execution: " + requestId);
                return;
            }

            // Try primary API with 5 attempts (handles network failures internally)
            L.d("LicenseRequest", "Starting license request for device: " + deviceId);
            LicenseResponse.Data data = requestWithRetries(LICENSE_URL, deviceId, deviceName, licNames);

            // Check if cancelled after successful request
            if (cancelled.get()) {
                L.d("LicenseRequest", "Request cancelled after primary API success: " + requestId);
                return;
            }

            L.d("LicenseRequest", "License request successful via primary API");
            runOnMainThread(() -> deliverSuccess(callback, data));

        } catch (RSVadException rsVadException) {
            // When cancel() interrupts a sleep, the resulting exception lands here or below. The
            // cancelled check makes it end silently instead of reporting an error.
            if (cancelled.get()) {
                L.d("LicenseRequest", "Request cancelled during RSVadException: " + requestId);
                return;
            }
            runOnMainThread(() -> deliverError(callback, rsVadException));

        } catch (Exception e) {
            if (cancelled.get()) {
                L.d("LicenseRequest", "Request cancelled after primary API failure: " + requestId);
                return;
            }
            L.e("LicenseRequest", "Primary API failed after retries, trying backup API", e);

            // The backup URL gets its own full five attempts with the same waits, so total time
            // can roughly double.
            try {
                LicenseResponse.Data data = requestWithRetries(BACKUP_LICENSE_URL, deviceId, deviceName, licNames);

                // Check if cancelled after backup success
                if (cancelled.get()) {
                    L.d("LicenseRequest", "Request cancelled after backup API success: " + requestId);
                    return;
                }

                L.d("LicenseRequest", "License request successful via backup API");
                runOnMainThread(() -> deliverBackupSuccess(callback, data));
            } catch (RSVadException backupEx) {
                if (cancelled.get()) {
                    L.d("LicenseRequest", "Request cancelled during backup RSVadException: " + requestId);
                    return;
                }
                runOnMainThread(() -> deliverBackupError(callback, backupEx));
            } catch (Exception e2) {
                if (cancelled.get()) {
                    L.d("LicenseRequest", "Request cancelled after backup API failure: " + requestId);
                    return;
                }
                L.e("LicenseRequest", "Both primary and backup APIs failed - STOPPING all retries", e2);
                // The message comes from requestWithRetries, usually "Failed after 5 attempts".
                // deliverFailure then prefixes it with "Request failed: ".
                String errorMsg = e2.getMessage() != null && !e2.getMessage().isEmpty()
                        ? e2.getMessage()
                        : "All license servers unavailable";
                runOnMainThread(() -> deliverFailure(callback, errorMsg));
            }
        }
    }

    /**
     * Request license with 5 attempts; the wait before each retry grows by 10 seconds per attempt
     */
    public final LicenseResponse.Data requestWithRetries(String baseUrl, String deviceId, String deviceName, String licNames) throws Exception {
        // Keeps the latest failure so it becomes the cause of the final exception.
        Exception lastException = null;

        // The waits after failed attempts 1 to 4 are 10, 20, 30 and 40 seconds, so 100 seconds per
        // URL. Each attempt can add up to 10 s of connect time and 15 s of read time.
        for (int attempt = 1; attempt <= 5; attempt++) {
            if (cancelled.get()) {
                throw new Exception("Request cancelled");
            }

            try {
                L.d("LicenseRequest", "Attempt " + attempt + "/5 for URL: " + baseUrl);
                String responseBody = postLicenseRequest(baseUrl, deviceId, deviceName, licNames);

                if (cancelled.get()) {
                    throw new Exception("Request cancelled");
                }

                // Parsing is inside the try, so a malformed body or a missing field counts as a
                // failed attempt and is retried like a network error.
                LicenseResponse.Data data = parseLicenseResponse(responseBody);
                L.d("LicenseRequest", "Request successful on attempt " + attempt);
                return data;

            } catch (Exception e) {
                lastException = e;
                L.e("LicenseRequest", "Attempt " + attempt + " failed: " + e.getMessage());

                // Don't retry on auth errors
                if (e.getMessage() != null && e.getMessage().contains("401")) {
                    // The check is on the message text, so it matches "Server returned error 401:
                    // ..." from postLicenseRequest. It ends all retries and, because
                    // RSVadException is caught separately in executeLicenseRequest, skips the
                    // backup URL too.
                    throw new RSVadException(4003);
                }

                // Wait before retry (except on last attempt)
                if (attempt < 5 && !cancelled.get()) {
                    // For example, attempt 3 gives 3 × 10000 = 30000 ms.
                    long waitTime = attempt * 10000L; // 10 seconds per attempt
                    try {
                        L.d("LicenseRequest", "Waiting " + waitTime + "ms before retry");
                        Thread.sleep(waitTime);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag cleared by sleep. The exception is not a
                        // 401, so executeLicenseRequest treats it as an ordinary failure unless
                        // cancelled is set.
                        Thread.currentThread().interrupt();
                        throw new Exception("Request interrupted", ie);
                    }
                }
            }
        }

        L.e("LicenseRequest", "All 5 attempts failed for URL: " + baseUrl);
        throw new Exception("Failed after " + 5 + " attempts", lastException);
    }

    /**
     * Sends the device fields as a JSON POST and returns the raw response body for a 2xx status.
     * It throws for every other status with the code and body in the message. The connection is
     * disconnected in every case.
     */
    public final String postLicenseRequest(String url, String deviceId, String deviceName, String licNames) throws Exception {
        HttpURLConnection conn = null;
        try {
            if (cancelled.get()) {
                throw new Exception("Request cancelled");
            }

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("device_id", deviceId);
            jsonBody.put("device_name", deviceName);
            jsonBody.put("license_modules", licNames);

            L.d("LicenseRequest", "Request URL: " + url);
            L.d("LicenseRequest", "Request body: " + jsonBody.toString());

            URL api = new URL(url);
            conn = (HttpURLConnection) api.openConnection();
            // Stored before any I/O so that cancel() can reach a connection that is still
            // connecting.
            activeConnection = conn; // Store for cancellation

            if (cancelled.get()) {
                throw new Exception("Request cancelled");
            }

            conn.setRequestMethod("POST");

            // Headers
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "*/*");

            // Extract host from URL dynamically
            String hostname = "lic.vendor.example";
            // Gives the Host header the host of the URL actually used, so the backup request
            // carries the backup host rather than the fixed default.
            try {
                URL urlObj = new URL(url);
                hostname = urlObj.getHost();
            } catch (Exception e) {
                L.e("LicenseRequest", "Failed to extract host from URL: " + url, e);
            }
            conn.setRequestProperty("Host", hostname);

            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Connect timeout is 10 s and read timeout is 15 s. Either one throws an IOException,
            // which counts as a failed attempt.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);

            // Send body
            try (OutputStream os = conn.getOutputStream()) {
                if (cancelled.get()) {
                    throw new Exception("Request cancelled");
                }
                byte[] input = jsonBody.toString().getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
                os.flush();
            }

            // getResponseCode sends the request and blocks until the status line arrives.
            // Disconnecting from cancel() makes it throw.
            int responseCode = conn.getResponseCode();
            L.d("LicenseRequest", "Response Code: " + responseCode);

            if (cancelled.get()) {
                throw new Exception("Request cancelled");
            }

            InputStream is = null;
            try {
                // Error bodies are read from the error stream, so the thrown message includes the
                // server's explanation.
                if (responseCode >= 200 && responseCode < 300) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }

                // getErrorStream can return null, for example when the error response has no body.
                // The status line then becomes the message.
                if (is == null) {
                    throw new Exception("HTTP Error " + responseCode + ": " + conn.getResponseMessage());
                }

                try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so the body is rejoined without separators. This
                    // does not matter for JSON.
                    while ((line = br.readLine()) != null) {
                        if (cancelled.get()) {
                            throw new Exception("Request cancelled");
                        }
                        sb.append(line);
                    }

                    String res = sb.toString();
                    L.d("LicenseRequest", "Response: " + res);

                    // The error is thrown only after the body is read, so the body's text appears
                    // in the message, where requestWithRetries looks for "401".
                    if (responseCode < 200 || responseCode >= 300) {
                        throw new Exception("Server returned error " + responseCode + ": " + res);
                    }

                    return res;
                }
            } finally {
                // Ensure input stream is always closed to prevent leak
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        L.e("LicenseRequest", "Failed to close input stream", e);
                    }
                }
            }

        } finally {
            // Cleared before disconnecting so that cancel() no longer sees a connection that is
            // finished.
            activeConnection = null;
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Expects an object with a "data" member holding string fields lic_code, expired_date and
     * lic_name. A missing field makes getString throw a JSONException, and a body that is not a
     * JSON object makes the constructor throw.
     */
    public final LicenseResponse.Data parseLicenseResponse(String responseBody) throws Exception {
        if (responseBody == null || responseBody.trim().isEmpty()) {
            throw new Exception("Empty response from server");
        }

        JSONObject jsonResponse = new JSONObject(responseBody);

        if (jsonResponse.has("data")) {
            JSONObject dataJson = jsonResponse.getJSONObject("data");
            LicenseResponse.Data data = new LicenseResponse.Data();
            data.setLicCode(dataJson.getString("lic_code"));
            data.setExpiredDate(dataJson.getString("expired_date"));
            data.setLicName(dataJson.getString("lic_name"));
            return data;
        }

        throw new Exception("Response missing 'data' field");
    }

    // Helper method to run callback on main thread
    public final void runOnMainThread(Runnable runnable) {
        // Already on the main thread, the runnable runs immediately and synchronously. From a
        // worker thread, it is queued on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public final boolean isNetworkAvailable() {
        // Each uncertain case returns true, so the request is still attempted and any real network
        // failure shows up through the retry path instead.
        if (appContext == null) {
            L.e("LicenseRequest", "Context is null, assuming network is available");
            return true;
        }

        try {
            ConnectivityManager cm = (ConnectivityManager)
                    appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                L.e("LicenseRequest", "ConnectivityManager is null, assuming network is available");
                return true;
            }
            // getActiveNetworkInfo returns null when no default network exists, which counts as
            // offline.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            L.d("LicenseRequest", "Network available: " + isConnected);
            return isConnected;
        } catch (Exception e) {
            L.e("LicenseRequest", "Failed to check network status, assuming network is available", e);
            return true;
        }
    }

    // ---- Deliver callbacks ----

    public final void notifyNoNetwork(LicenseCallback callback) {
        // The cancelled check runs again here because a cancel can happen after the runnable was
        // posted but before the main thread runs it.
        if (callback != null && !cancelled.get()) {
            callback.onError(500, "Request failed: No network connection");
        }
    }

    public final void deliverSuccess(LicenseCallback callback, LicenseResponse.Data data) {
        if (callback != null && !cancelled.get()) {
            callback.onSuccess(data);
        }
    }

    public final void deliverBackupSuccess(LicenseCallback callback, LicenseResponse.Data data) {
        if (callback != null && !cancelled.get()) {
            callback.onSuccess(data);
        }
    }

    public final void deliverError(LicenseCallback callback, RSVadException exception) {
        if (callback != null && !cancelled.get()) {
            callback.onError(exception.getErrorCode(), exception.getMessage());
        }
    }

    public final void deliverBackupError(LicenseCallback callback, RSVadException exception) {
        if (callback != null && !cancelled.get()) {
            callback.onError(exception.getErrorCode(), exception.getMessage());
        }
    }

    /**
     * Network exhaustion on both URLs is reported as code 500, the same code used when there is no
     * network.
     */
    public final void deliverFailure(LicenseCallback callback, String errorMsg) {
        if (callback != null && !cancelled.get()) {
            callback.onError(500, "Request failed: " + errorMsg);
        }
    }

    /**
     * Cancel all active license requests and prevent callback delivery
     */
    public void cancel() {
        // getAndSet makes only the first call act. Later calls do nothing until requestLicense
        // resets the flag.
        if (!cancelled.getAndSet(true)) {
            L.d("LicenseRequest", "Cancelling request: " + requestId);

            if (requestFuture != null) {
                // Passing true interrupts the worker thread, which stops a retry sleep at once.
                requestFuture.cancel(true);
            }

            // Close active HTTP connection if any
            if (activeConnection != null) {
                try {
                    // Disconnecting makes a blocked connect, read or getResponseCode on the worker
                    // thread throw, and that is then ignored because cancelled is set.
                    activeConnection.disconnect();
                } catch (Exception e) {
                    L.e("LicenseRequest", "Error disconnecting connection during cancel", e);
                }
            }
        }
    }

    /**
     * Cancel the request and shut down the executor
     */
    public void shutdown() {
        // After shutdown the executor rejects further tasks, so requestLicense on this instance
        // would throw RejectedExecutionException from submit.
        cancel();
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
    }
}
