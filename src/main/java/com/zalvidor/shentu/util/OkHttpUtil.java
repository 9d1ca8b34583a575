package com.zalvidor.shentu.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 简单的HTTP GET请求, 结果以文本返回。
 * 使用方法：
 * <code>
 * OkHttpUtil.getInstance().get(url, new OkHttpUtil.OnOkHttpListener() {
 * public void onProcess(long currentSize, long totalSize) {}
 * public void onSuccess(long totalSize, String body) {}
 * public void onFailed(String url, String errorInfo) {}
 * });
 * </code>
 * Callbacks run on an OkHttp background thread, except onFailed for errors caught before the
 * request is queued.
 */
public class OkHttpUtil {
    private static OkHttpUtil instance;

    private OkHttpClient okHttpClient;

    public static OkHttpUtil getInstance() {
        if (instance == null) {
            instance = new OkHttpUtil();
        }
        return instance;
    }

    private OkHttpUtil() {
        // 连接超时5秒, 读取超时30秒, 与 DownloadUtil 相同
        // Same timeouts as DownloadUtil: 5 seconds to connect, 30 seconds to read.
        okHttpClient = new OkHttpClient.Builder().
                connectTimeout(5, TimeUnit.SECONDS).
                readTimeout(30, TimeUnit.SECONDS).
                build();
    }

    /**
     * GET 请求 url; HTTP 200 时把响应体文本交给 onSuccess, 其他状态码或网络错误交给 onFailed
     * Fetches url with GET. Status 200 hands the body text to onSuccess (after one onProcess
     * with the full size); any other status, or a network error, goes to onFailed.
     */
    public void get(final String url, final OnOkHttpListener listener) {
        try {
            Request request = new Request.Builder().url(url).build();

            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Tools.log("http get failure = " + url);
                    listener.onFailed(url, e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (response.code() == 200) {
                            String body = response.body().string();
                            long size = body.getBytes(StandardCharsets.UTF_8).length;
                            listener.onProcess(size, size);
                            listener.onSuccess(size, body);
                        } else {
                            Tools.log("http status = " + response.code());
                            listener.onFailed(url, "Http状态码:" + response.code());
                        }
                    } catch (IOException e) {
                        Tools.printExceptionInfo(e);
                        listener.onFailed(url, e.getMessage());
                    } finally {
                        response.close();
                    }
                }
            });
        } catch (Exception e) {
            // 链接格式错误等, 在请求发出前就失败
            // e.g. a malformed URL fails before the request is queued
            Tools.printExceptionInfo(e);
            listener.onFailed(url, e.getMessage());
        }
    }

    /**
     * 请求监听
     * Listener of one GET request.
     */
    public interface OnOkHttpListener {
        /**
         * @param currentSize 已接收大小
         * @param totalSize   总大小
         */
        void onProcess(long currentSize, long totalSize);

        /**
         * 请求成功
         *
         * @param totalSize 响应体大小(字节) body size in bytes
         * @param body      响应体文本 body text
         */
        void onSuccess(long totalSize, String body);

        /**
         * 请求失败
         */
        void onFailed(String url, String errorInfo);
    }
}
