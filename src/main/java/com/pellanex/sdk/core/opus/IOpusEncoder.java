package com.pellanex.sdk.core.opus;

/**
 * Encodes PCM to OPUS, from a buffer or from a file. Results go to the encoder's listeners.
 */
public interface IOpusEncoder {

    void encode(String requestId, byte[] pcmData);

    void encodeFile(String inputPCMPath, String outputOPUSPath, String requestId);
}
