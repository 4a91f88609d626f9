/*
 * Asks the server for gzip and decompresses a gzip reply itself. A successful response whose
 * Content-Encoding is gzip is read fully into memory, inflated to a UTF-8 string and replaced by a
 * plain body. Any other response, an empty body or a failed inflate passes through unchanged.
 */
package app.jsbridge;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class GzipResponseInterceptor implements Interceptor
{
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException
    {
        Intrinsics.checkNotNullParameter(chain, "chain");
        // Setting Accept-Encoding explicitly means OkHttp leaves a gzip body compressed, which is
        // why this class inflates it.
        Response response = chain.proceed(chain.request().newBuilder().header("Accept-Encoding", "gzip").build());
        String expression = "response";
        if (response.isSuccessful())
        {
            String encoding = response.header("Content-Encoding");
            // The comparison ignores case, so "GZIP" also matches. A missing header does not
            // match.
            if (StringsKt.equals("gzip", encoding, true))
            {
                ResponseBody body = response.body();
                byte[] bytes;
                if (body == null)
                {
                    bytes = null;
                } else
                {
                    // bytes() reads and consumes the whole body into memory.
                    bytes = body.bytes();
                }
                String content = null;
                if (bytes != null && bytes.length != 0)
                {
                    // Decompress the gzip body into a UTF-8 string
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
                    GZIPInputStream gzipInputStream = null;
                    try
                    {
                        gzipInputStream = new GZIPInputStream(inputStream);
                        byte[] buffer = new byte[256];
                        while (true)
                        {
                            // Reads 256 bytes at a time until read returns -1 at the end of the
                            // stream.
                            int len = gzipInputStream.read(buffer);
                            if (len < 0)
                            {
                                break;
                            }
                            outputStream.write(buffer, 0, len);
                        }
                        gzipInputStream.close();
                        content = outputStream.toString("UTF-8");
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    } finally
                    {
                        try
                        {
                            if (gzipInputStream != null)
                            {
                                gzipInputStream.close();
                            }
                            inputStream.close();
                            outputStream.close();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                // A null or empty result, from an empty body or an IOException while inflating,
                // keeps the original response.
                if (content != null && content.length() != 0)
                {
                    ResponseBody body2 = response.body();
                    // Content-Encoding is removed because the new body is already plain text, so
                    // no later layer tries to inflate it again.
                    response = response.newBuilder().body(ResponseBody.create(body2 == null ? null : body2.contentType(), content)).removeHeader("Content-Encoding").build();
                    expression = "response.newBuilder().bo\u2026                 .build()";
                }
            }
        }
        Intrinsics.checkNotNullExpressionValue(response, expression);
        return response;
    }
}
