package app.jsbridge;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class RetryInterceptor implements Interceptor
{
    // The most retries of one request
    public final int maxRetries;

    public RetryInterceptor(int count)
    {
        this.maxRetries = count;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException
    {
        Intrinsics.checkNotNullParameter(chain, "chain");
        Request request = chain.request();
        Intrinsics.checkNotNullExpressionValue(request, "chain.request()");
        Response response;
        // Counted per request, so each request gets its own retries
        int retryCount = 0;
        // A successful response ends the loop. A failed one is closed before the next attempt,
        // while retryCount is below maxRetries.
        while (true)
        {
            response = chain.proceed(request);
            if (response.isSuccessful())
            {
                break;
            }
            if (retryCount < this.maxRetries)
            {
                retryCount++;
                response.close();
            } else
            {
                // Once retryCount reaches maxRetries, the failed response is returned as is.
                break;
            }
        }
        Intrinsics.checkNotNullExpressionValue(response, "response");
        return response;
    }
}
