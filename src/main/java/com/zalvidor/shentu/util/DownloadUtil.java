/*
 * Fetches a URL asynchronously through one shared OkHttp client and reports to an
 * OnDownloadListener. The two streaming methods copy a 200 response body into destFile in
 * 2048-byte chunks and report running totals as they go. The JSON method instead reads the whole
 * body, takes its data string, URL-decodes it as UTF-8 and writes the text to the file. Early
 * argument failures reach the listener on the caller's thread, and everything after enqueue
 * reaches it on OkHttp's callback thread.
 */
package com.zalvidor.shentu.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 下载工具。
 * 使用方法：
 * <code>
 * DownloadUtil.getInstance().downlod(urlStr, destFile, new DownloadUtil.OnDownloadListener() {
 *
 * @Override public void onSuccess(long len) {
 * // 下载成功
 * }
 * <p>
 * @Override public void onProcess(long progress, long total) {
 * // 下载过程
 * }
 * <p>
 * @Override public void onFailed(String url, String msg) {
 * // 下载失败
 * }
 * });
 * </code>
 */
public class DownloadUtil {
    private static DownloadUtil instance;

    /**
     * Builds the single instance on the first call and returns the same one afterwards.
     */
    public static DownloadUtil getInstance() {
        if (instance == null) {
            instance = new DownloadUtil();
        }
        return instance;
    }

    /**
     * Static, and set only by the private constructor; if building fails it stays null, and every
     * download method then reports onFailed at once.
     */
    private static OkHttpClient okHttpClient;

    private DownloadUtil() {
        try {
            // A connection attempt gives up after 5 seconds, and a single socket read gives up
            // after 30.
            okHttpClient = new OkHttpClient.Builder().
                    connectTimeout(5, TimeUnit.SECONDS).
                    readTimeout(30, TimeUnit.SECONDS).
                    build();
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
        }
    }


    /**
     * Streams to destFile like the three-argument downlod, but also sends header as an STFlag
     * request header together with a fixed User-Agent.
     */
    public void downloadOEMServerList(final String url, final File destFile, final boolean isJson, final String header, final OnDownloadListener onDownloadListener) {
        if (okHttpClient == null) {
            onDownloadListener.onFailed(url, "okHttpClient is null;");
            return;
        }
        if (url == null) {
            onDownloadListener.onFailed(url, "链接为空对象");
            return;
        }
        if (url.isEmpty()) {
            onDownloadListener.onFailed(url, "链接为空字符串");
            return;
        }
        // Request.Builder.url throws IllegalArgumentException for a URL that is not valid http or
        // https, and the outer catch turns that into onFailed.
        try {
            Tools.log("url = " + url + " header = " + header);
            Request request = new Request.Builder().url(url)
                    .header("STFlag", header)
                    .header("User-Agent", "Mozilla/4.0.0")
                    .build();

            // enqueue returns at once and the callbacks run later on an OkHttp worker thread, so a
            // listener that updates the UI has to post back to the main thread.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Tools.log("download failure");
                    onDownloadListener.onFailed(url, e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    FileOutputStream fos = null;
                    try {

                        // Any status but 200, including other 2xx codes such as 206, ends in
                        // onFailed with the code in the message.
                        if (response.code() == 200) {
                            byte[] buf = new byte[2048];
                            int len;
                            long sum = 0;
                            // contentLength is -1 when the server sends no length, and then every
                            // onProcess call gets -1 as total.
                            long total = response.body().contentLength();
                            InputStream is = response.body().byteStream();
                            // Opening the stream creates destFile or truncates it, so an earlier
                            // copy is gone once a 200 arrives, and a transfer that fails midway
                            // leaves a partial file.
                            fos = new FileOutputStream(destFile);
                            // Example: a 5000-byte body can produce onProcess sums of 2048, 4096
                            // and 5000. Reads may return fewer bytes than the buffer holds, so
                            // only the final sum is fixed.
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                                sum += len;
                                onDownloadListener.onProcess(sum, total);
                            }

                            Tools.log("total = " + String.valueOf(total) + " sum = " + sum);

                            is.close();

                            fos.flush();
                            fos.close();

                            // Passes the number of bytes actually written, which can differ from
                            // total.
                            onDownloadListener.onSuccess(sum);
                        } else {
                            Tools.log("http status = " + response.code());
                            onDownloadListener.onFailed(url, "Http状态码:" + response.code());
                        }

                    } catch (Exception exception) {
                        Tools.log("download exception = " + url);
                        Tools.printExceptionInfo(exception);
                        // An exception thrown by the listener from onProcess or onSuccess is
                        // caught here as well and reported again through onFailed.
                        onDownloadListener.onFailed(url, exception.getMessage());
                    } finally {
                        // The response, and the file after a failed read or write, are closed.
                        response.close();
                        if (fos != null) {
                            fos.close();
                        }
                    }
                }
            });
        } catch (Exception exception) {
            // Reached only when something fails before or during enqueue, such as a URL that
            // cannot be parsed.
            Tools.log("download exception = " + url);
            Tools.printExceptionInfo(exception);
            onDownloadListener.onFailed(url, exception.getMessage());
        }


    }

    /**
     * @param url                下载连接
     * @param destFile           储存下来的文件
     * @param onDownloadListener 下载监听
     */
    public void downlod(final String url, final File destFile, final OnDownloadListener onDownloadListener) {
        // Requests url with no extra headers and streams a 200 body into destFile, with the same
        // checks, progress reports and file handling as downloadOEMServerList.
        if (okHttpClient == null) {
            onDownloadListener.onFailed(url, "okHttpClient is null;");
            return;
        }
        if (url == null) {
            onDownloadListener.onFailed(url, "链接为空对象");
            return;
        }
        if (url.isEmpty()) {
            onDownloadListener.onFailed(url, "链接为空字符串");
            return;
        }
        try {
            Request request = new Request.Builder().url(url).build();

            okHttpClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Tools.log("download failure");
                    onDownloadListener.onFailed(url, e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    FileOutputStream fos = null;
                    try {

                        if (response.code() == 200) {
                            byte[] buf = new byte[2048];
                            int len;
                            long sum = 0;
                            long total = response.body().contentLength();
                            InputStream is = response.body().byteStream();
                            fos = new FileOutputStream(destFile);
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                                sum += len;
                                onDownloadListener.onProcess(sum, total);
                            }

                            Tools.log("total = " + String.valueOf(total) + " sum = " + sum);

                            is.close();

                            fos.flush();
                            fos.close();

                            onDownloadListener.onSuccess(sum);
                        } else {
                            Tools.log("http status = " + response.code());
                            onDownloadListener.onFailed(url, "Http状态码:" + response.code());
                        }

                    } catch (Exception e) {
                        Tools.log("download exception = " + url);
                        Tools.printExceptionInfo(e);
                        onDownloadListener.onFailed(url, e.getMessage());
                    } finally {
                        // The response, and the file after a failed read or write, are closed.
                        response.close();
                        if (fos != null) {
                            fos.close();
                        }
                    }
                }
            });
        } catch (Exception e) {
            Tools.log("download exception = " + url);
            Tools.printExceptionInfo(e);
            onDownloadListener.onFailed(url, e.getMessage());
        }

    }

    /**
     * Expects a 200 body that is a JSON object with a data field. Writes the URL-decoded text of
     * that field to destFile and reports onSuccess(0) rather than a byte count.
     */
    public void downlod(final String url, final File destFile, final boolean isJson, final OnDownloadListener onDownloadListener) {
        if (okHttpClient == null) {
            onDownloadListener.onFailed(url, "okHttpClient is null;");
            return;
        }
        if (url == null) {
            onDownloadListener.onFailed(url, "链接为空对象");
            return;
        }
        if (url.isEmpty()) {
            onDownloadListener.onFailed(url, "链接为空字符串");
            return;
        }
        try {
            Request request = new Request.Builder().url(url).build();

            okHttpClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Tools.log("download failure");
                    onDownloadListener.onFailed(url, e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {

                        if (response.code() == 200) {

                            // string() reads the whole body into memory at once.
                            String body = response.body().string();

                            // The cast throws ClassCastException when the body is a JSON array or
                            // a bare value, and getString throws JSONException when data is
                            // absent. Both reach the outer catch and end in onFailed.
                            JSONObject jsonObject = (JSONObject) new JSONTokener(body).nextValue();
                            String serverList = jsonObject.getString("data");

                            if (serverList.isEmpty()) {
                                onDownloadListener.onFailed(url, "json内容为空");
                                return;
                            }

                            // URLDecoder turns %XX escapes into UTF-8 characters and each plus
                            // sign into a space, so a%20b+c becomes "a b c". A malformed escape
                            // throws IllegalArgumentException, which is caught below.
                            String decodeStr = URLDecoder.decode(serverList, "UTF-8");
                            if (decodeStr == null || decodeStr.isEmpty()) {
                                onDownloadListener.onFailed(url, "解析为utf8出错");
                                return;
                            }

                            // getBytes uses the platform default charset, which is UTF-8 on
                            // Android.
                            byte[] buf = decodeStr.getBytes();

                            try (FileOutputStream fos = new FileOutputStream(destFile)) {

                                fos.write(buf, 0, buf.length);

                                fos.close();

                                onDownloadListener.onSuccess(0);

                            } catch (IOException e) {
                                e.printStackTrace();
                                onDownloadListener.onFailed(url, e.getMessage());
                            }

                        } else {
                            Tools.log("http status = " + response.code());
                            onDownloadListener.onFailed(url, "Http状态码:" + response.code());
                        }

                    } catch (Exception e) {
                        Tools.printExceptionInfo(e);
                        onDownloadListener.onFailed(url, e.getMessage());
                    } finally {
                        // Closes the response on every path, including the early returns for an
                        // empty data field.
                        response.close();
                    }
                }
            });
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
            onDownloadListener.onFailed(url, e.getMessage());
        }

    }

    /**
     * Callbacks shared by all three download methods. Only the two streaming methods call
     * onProcess, once after each chunk is written.
     */
    public interface OnDownloadListener {
        /**
         * 下载成功
         */
        void onSuccess(long len);

        /**
         * @param progress 下载进度
         * @param total    文件总大小
         */
        void onProcess(long progress, long total);

        /**
         * 下载失败
         */
        void onFailed(String url, String msg);
    }
}
