/*
 * A single shared instance fetches a URL with a plain GET and returns the whole body decoded as
 * UTF-8. It always closes the stream, even when reading fails.
 */
package com.sohu.video.api.client.apikey;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * GET 请求工具, 走JDK的URL连接, 所以 http.proxyHost / http.proxyPort 对它生效
 */
public class HttpClientUtil {

    private static final HttpClientUtil instance = new HttpClientUtil();

    private HttpClientUtil() {
    }

    public static HttpClientUtil getInstance() {
        return instance;
    }

    /**
     * 返回GET url的响应体; HTTP错误或连不上时抛 IOException
     */
    public String getResponseAsString(String url) throws IOException {
        // For a status of 400 or more, such as the test server's 500, openStream throws
        // IOException instead of returning the error body.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

}
