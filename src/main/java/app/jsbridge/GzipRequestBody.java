/*
 * Wraps another request body so that its bytes are gzip-compressed as they are written to the
 * connection, keeping the wrapped body's content type.
 */
package app.jsbridge;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

public final class GzipRequestBody extends RequestBody
{

    public final RequestBody body;

    public GzipRequestBody(RequestBody body)
    {
        this.body = body;
    }

    @Override
    public long contentLength()
    {
        // The compressed size is unknown until the body is written, so -1 reports an unknown
        // length.
        return -1;
    }

    @Override
    public MediaType contentType()
    {
        RequestBody body = this.body;
        Intrinsics.checkNotNull(body);
        return body.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException
    {
        Intrinsics.checkNotNullParameter(sink, "sink");
        // Bytes written to buffer are compressed into sink. Closing buffer finishes the gzip
        // stream with its trailer; without the close the server would get a truncated stream.
        BufferedSink buffer = Okio.buffer(new GzipSink(sink));
        RequestBody body = this.body;
        Intrinsics.checkNotNull(body);
        body.writeTo(buffer);
        buffer.close();
    }
}
