/*
 * Runs blocking HTTP requests through one shared OkHttpClient. The static initializer sets its
 * connect, read and write timeouts to 30 seconds each, once, so every call uses the same settings
 * and connection pool.
 */
package com.solvevex.certified.utils;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * 共用一个 OkHttpClient 的网络请求工具
 */
public class OkhttpUtil {

    private static final OkHttpClient mOkHttpClient = new OkHttpClient();

    static {
        mOkHttpClient.setConnectTimeout(30, TimeUnit.SECONDS);
        mOkHttpClient.setReadTimeout(30, TimeUnit.SECONDS);
        mOkHttpClient.setWriteTimeout(30, TimeUnit.SECONDS);
    }

    /**
     * 同步请求，不能在主线程调用
     */
    public static Response execute(Request request) throws IOException {
        // The returned Response, and its body, belong to the caller.
        return mOkHttpClient.newCall(request).execute();
    }
}
