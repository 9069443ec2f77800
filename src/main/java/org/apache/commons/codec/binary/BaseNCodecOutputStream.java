/*
 * Wraps an OutputStream and passes every written byte through a BaseNCodec, encoding or decoding
 * according to doEncode. Each write feeds the codec, which keeps its state in the shared context,
 * then forwards whatever output is ready without flushing the wrapped stream. flush() also flushes
 * the wrapped stream. close() signals end of input so the codec releases its final partial block,
 * writes that out and closes the wrapped stream.
 */
package org.apache.commons.codec.binary;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

/**
 * Output stream that encodes or decodes the written bytes with a {@link BaseNCodec}.
 */
public class BaseNCodecOutputStream extends FilterOutputStream {

    public final boolean doEncode;
    public final BaseNCodec baseNCodec;
    /**
     * Reused by write(int) and close(), so single-byte writes allocate nothing.
     */
    public final byte[] singleByte = new byte[1];
    /**
     * Carries codec state between calls, such as input bytes waiting for a complete group.
     */
    public final BaseNCodec.Context context = new BaseNCodec.Context();

    public BaseNCodecOutputStream(final OutputStream out, final BaseNCodec basedCodec, final boolean doEncode) {
        super(out);
        this.baseNCodec = basedCodec;
        this.doEncode = doEncode;
    }

    @Override
    public void write(final int i) throws IOException {
        // The cast keeps only the low 8 bits of i.
        singleByte[0] = (byte) i;
        write(singleByte, 0, 1);
    }

    @Override
    public void write(final byte[] b, final int offset, final int len) throws IOException {
        Objects.requireNonNull(b);
        if (offset < 0 || len < 0) {
            throw new IndexOutOfBoundsException();
        }
        // A zero length passes the checks and writes nothing.
        if (offset > b.length || offset + len > b.length) {
            throw new IndexOutOfBoundsException();
        } else if (len > 0) {
            if (doEncode) {
                baseNCodec.encode(b, offset, len, context);
            } else {
                baseNCodec.decode(b, offset, len, context);
            }
            // The false argument forwards output to out without flushing out.
            flush(false);
        }
    }

    @Override
    public void flush() throws IOException {
        flush(true);
    }

    public final void flush(final boolean propogate) throws IOException {
        // The buffer is sized to exactly what the codec has ready, so one readResults call empties
        // it.
        final int avail = baseNCodec.available(context);
        if (avail > 0) {
            final byte[] buf = new byte[avail];
            final int c = baseNCodec.readResults(buf, 0, avail, context);
            if (c > 0) {
                out.write(buf, 0, c);
            }
        }
        if (propogate) {
            out.flush();
        }
    }

    @Override
    public void close() throws IOException {
        // Notify encoder of EOF (-1).
        if (doEncode) {
            baseNCodec.encode(singleByte, 0, -1, context);
        } else {
            baseNCodec.decode(singleByte, 0, -1, context);
        }
        // This flush writes the final block produced by the end-of-input call before the wrapped
        // stream is closed.
        flush();
        out.close();
    }

}
