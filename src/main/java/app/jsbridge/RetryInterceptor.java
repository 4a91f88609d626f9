package app.jsbridge;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class RetryInterceptor implements Interceptor
{
    // Counts retries over the interceptor's whole lifetime
    public int retryCount;

    public RetryInterceptor(int count)
    {
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException
    {
        Intrinsics.checkNotNullParameter(chain, "chain");
        Request request = chain.request();
        Intrinsics.checkNotNullExpressionValue(request, "chain.request()");
        Response response;
        // A successful response ends the loop. A failed one is closed before the next attempt,
        // while retryCount is below 3.
        while (true)
        {
            response = chain.proceed(request);
            if (response.isSuccessful())
            {
                break;
            }
            if (this.retryCount < 3)
            {
                this.retryCount++;
                response.close();
            } else
            {
                // Once retryCount reaches 3, the failed response is returned as is.
                break;
            }
        }
        Intrinsics.checkNotNullExpressionValue(response, "response");
        return response;
    }
}
