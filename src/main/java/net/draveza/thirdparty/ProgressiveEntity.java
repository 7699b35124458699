/*
 * Delegates the body to the wrapped entity but writes it through a FilterOutputStream that counts
 * bytes and calls the listener after each write. The listener runs on whatever thread sends the
 * request.
 */
package net.draveza.thirdparty;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wraps an entity and reports the bytes written so far to the listener while it is sent.
 */
public class ProgressiveEntity extends HttpEntityWrapper {

    private final ProgressListener mListener;

    public interface ProgressListener {
        void transferred(long num, HttpEntity entity);
    }

    public ProgressiveEntity(HttpEntity entity, ProgressListener listener) {
        super(entity);
        mListener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // Without a listener the body is written unwrapped.
        if (mListener == null) {
            super.writeTo(outstream);
            return;
        }
        super.writeTo(new FilterOutputStream(outstream) {
            // A new counter per writeTo call, so resending the entity starts again at 0.
            private long mTransferred = 0;

            // Overridden because FilterOutputStream's own array write passes each byte through
            // write(int), which would report after every single byte.
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Written first, so the reported total counts only bytes the stream has accepted.
                out.write(b, off, len);
                mTransferred += len;
                mListener.transferred(mTransferred, wrappedEntity);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                mTransferred++;
                mListener.transferred(mTransferred, wrappedEntity);
            }
        });
    }
}
