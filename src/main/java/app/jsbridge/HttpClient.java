/*
 * Sends one blocking GET through OkHttp and returns the response text in a ValueHolder. request
 * builds the URL from the query parameters, applies the caller's headers, and builds a new client
 * for this call only. The retry interceptor is added to that client only when handleForbidden is
 * set. The body is stored only for HTTP 200, and the response is always closed before returning.
 */
package app.jsbridge;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class HttpClient {
    public static final HttpClient INSTANCE;

    /**
     * IOException from execute propagates to the caller. A non-200 status or a failure while
     * reading the body leaves the holder's value untouched. Must not run on Android's main thread,
     * where blocking network calls are refused.
     */
    public static ValueHolder<String> request(HttpClient client, String url, Map headers, Map parameters, boolean handleForbidden, int defaultsMask) throws IOException {
        // Bits of defaultsMask mark arguments left at their default value
        if ((defaultsMask & 2) != 0) {
            headers = null;
        }
        if ((defaultsMask & 4) != 0) {
            parameters = null;
        }
        if ((defaultsMask & 8) != 0) {
            handleForbidden = false;
        }
        Intrinsics.checkNotNullParameter(url, "url");
        Request.Builder builder = new Request.Builder();
        String method = "get".toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(method, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        // Query parameters are added only when parameters are given, and entries with null values
        // are skipped. HttpUrl.parse returns null for a URL it cannot parse, and checkNotNull then
        // throws NullPointerException.
        if (Intrinsics.areEqual(method, "get") && parameters != null) {
            HttpUrl parsedUrl = HttpUrl.parse(url);
            Intrinsics.checkNotNull(parsedUrl);
            Intrinsics.checkNotNullExpressionValue(parsedUrl, "parse(url)!!");
            HttpUrl.Builder httpUrlBuilder = parsedUrl.newBuilder();
            Iterator iterator = parameters.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                if (entry.getValue() != null) {
                    httpUrlBuilder.addQueryParameter((String)entry.getKey(), (String)entry.getValue());
                }
            }

            builder.url(httpUrlBuilder.build());
        } else {
            builder.url(url);
        }
        // header() replaces any earlier value of the same name, and the caller's headers are
        // applied after this, so a User-Agent entry in headers overrides this empty one.
        builder.header("User-Agent", "");
        if(headers!=null) {
            Iterator iterator;
            Map.Entry header;
            iterator = headers.entrySet().iterator();
            while (iterator.hasNext()) {
                header = (Map.Entry) iterator.next();
                builder.header((String) header.getKey(), (String) header.getValue());
            }
        }
        builder.tag(builder);

        String requestMethod = "get".toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(requestMethod, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        if (Intrinsics.areEqual(requestMethod, "post")) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            if (parameters != null) {
                Iterator iterator = parameters.entrySet().iterator();

                while(iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry)iterator.next();
                    String key = (String)entry.getKey();
                    String value = (String)entry.getValue();
                    if (value == null) {
                        value = "";
                    }

                    formBuilder.add(key, value);
                }
            }

            FormBody body = formBuilder.build();
            builder.post(body);
        } else {
            if (!Intrinsics.areEqual(requestMethod, "get")) {
                throw new RuntimeException(Intrinsics.stringPlus("wrong http method: ", "get"));
            }

            builder.get();
        }

        Request request = builder.build();
        Intrinsics.checkNotNullExpressionValue(request, "Builder().apply {\n      \u2026      }\n        }.build()");
        // A client is built per call, so the interceptor list can depend on this call's
        // handleForbidden flag.
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        okHttpClientBuilder.addInterceptor(new UserAgentInterceptor());
        okHttpClientBuilder.addInterceptor(new GzipResponseInterceptor());
        if (handleForbidden) {
            okHttpClientBuilder.addInterceptor(new RetryInterceptor(3));
        }

        okHttpClientBuilder.hostnameVerifier(new SystemHostnameVerifier());

        OkHttpClient httpClient = okHttpClientBuilder.build();
        Response response = httpClient.newCall(request).execute();
        Intrinsics.checkNotNullExpressionValue(response, "response");
        ValueHolder<String> outputObject = new ValueHolder<>();

        // The finally block closes the response even if reading the body throws, which releases
        // the connection; the exception is only printed.
        try {
            if (response.code() == HttpURLConnection.HTTP_OK) {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String content = responseBody.string();
                    if (content != null) {
                        outputObject.value = content;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            response.close();
        }
        return outputObject;
    }

    static {
        // Stateless singleton; request is static and does not read it.
        INSTANCE = new HttpClient();
    }
}
