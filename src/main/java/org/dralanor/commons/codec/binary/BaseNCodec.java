package org.dralanor.commons.codec.binary;

/**
 * Base of the streaming base-N codecs: a subclass encodes or decodes into a Context's buffer, and
 * callers take the pending output with available and readResults. A length of -1 marks end of input.
 */
public abstract class BaseNCodec {

    /** Per-stream state: the output buffer and how far it is filled and read. */
    public static class Context {
        public byte[] buffer;
        public int pos;
        public int readPos;
        public boolean eof;

        public Context() {
        }
    }

    public abstract void encode(byte[] in, int inPos, int inAvail, Context context);

    public abstract void decode(byte[] in, int inPos, int inAvail, Context context);

    /** The number of output bytes waiting to be read. */
    public int available(final Context context) {
        return context.buffer != null ? context.pos - context.readPos : 0;
    }

    /** Moves up to avail pending output bytes into b; the buffer is dropped once fully read. */
    public int readResults(final byte[] b, final int bPos, final int bAvail, final Context context) {
        if (context.buffer == null) {
            return context.eof ? -1 : 0;
        }
        final int len = Math.min(available(context), bAvail);
        System.arraycopy(context.buffer, context.readPos, b, bPos, len);
        context.readPos += len;
        if (context.readPos >= context.pos) {
            context.buffer = null;
        }
        return len;
    }
}
