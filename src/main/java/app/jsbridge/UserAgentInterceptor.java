package app.jsbridge;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HttpClient blanks the User-Agent header; this gives the request the system's http agent
 * instead.
 */
public final class UserAgentInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Intrinsics.checkNotNullParameter(chain, "chain");
        Request request = chain.request();
        String agent = System.getProperty("http.agent");
        if (agent == null || agent.isEmpty()) {
            agent = "JsBridge";
        }
        return chain.proceed(request.newBuilder().header("User-Agent", agent).build());
    }
}
