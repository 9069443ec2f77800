/*
 * Defines a recording contract: startRecording takes a listener that is told about start, stop,
 * saved files and errors, and stopRecording ends the session.
 */
package com.pellanex.sdk.core.recorder;

import org.jetbrains.annotations.NotNull;

public interface IBaseAudioRecorder {
    void startRecording(@NotNull RecorderStateListener stateListener);
    void stopRecording();
    interface RecorderStateListener {
        /**
         * Implementers need not override this overload, because it delegates to DefaultImpls,
         * which calls the four-argument onStarted.
         */
        default void onStarted() { DefaultImpls.onStarted(this); }
        void onStarted(@NotNull String encoding, @NotNull String container, int sampleRate, int channels);
        void onStopped();
        void onFileSaved(@NotNull String filePath);
        void onError(@NotNull String error);
        // Default body of onStarted(): reports a raw format with unknown rate and channel count
        public static final class DefaultImpls {
            public static void onStarted(@NotNull RecorderStateListener $this) {
                $this.onStarted("raw", "raw", 0, 0);
            }
        }
    }
}
