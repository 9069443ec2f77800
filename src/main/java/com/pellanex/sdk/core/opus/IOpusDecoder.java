package com.pellanex.sdk.core.opus;

/**
 * Decodes OPUS frames to PCM. Results go to the decoder's listeners.
 */
public interface IOpusDecoder {

    void decode(BaseOpusDecoder.DecoderConfig config, int requestId, int type, byte[] opusFrames);
}
