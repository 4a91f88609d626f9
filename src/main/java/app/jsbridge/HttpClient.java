package app.jsbridge;

import app.support.j_2;

import java.io.IOException;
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

    public static ValueHolder request(HttpClient client, String url, Map headers, Map parameters, boolean handleForbidden, int defaultsMask) throws IOException {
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
        j_2.e(url, "url");
        Request.Builder builder = new Request.Builder();
        String method = "get".toLowerCase(Locale.ROOT);
        j_2.d(method, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        if (j_2.a(method, "get") && parameters != null) {
            HttpUrl parsedUrl = HttpUrl.parse(url);
            j_2.c(parsedUrl);
            j_2.d(parsedUrl, "parse(url)!!");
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
        j_2.d(requestMethod, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        if (j_2.a(requestMethod, "post")) {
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
            if (!j_2.a(requestMethod, "get")) {
                throw new RuntimeException(j_2.l("wrong http method: ", "get"));
            }

            builder.get();
        }

        Request request = builder.build();
        j_2.d(request, "Builder().apply {\n      \u2026      }\n        }.build()");
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        okHttpClientBuilder.addInterceptor(new UserAgentInterceptor());
        okHttpClientBuilder.addInterceptor(new GzipRequestInterceptor());
        if (handleForbidden) {
            okHttpClientBuilder.addInterceptor(new RetryOnForbiddenInterceptor(3));
        }

        okHttpClientBuilder.hostnameVerifier(new PermissiveHostnameVerifier());

        OkHttpClient httpClient = okHttpClientBuilder.build();
        Response response = httpClient.newCall(request).execute();
        j_2.d(response, "response");
        ValueHolder<String> outputObject = new ValueHolder<>();

        try {
            response.code();
            if (response.code() == 200) {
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
        }
        return outputObject;
    }

    static {
        INSTANCE = new HttpClient();
    }
}
