/*
 * Wraps every OkHttp response so that a subclass can see the body as text and, if it wants, return
 * a replacement response. intercept runs the request, buffers the whole body and gunzips a copy
 * when the response is marked gzip. It then decodes the bytes with the declared charset, or UTF-8
 * when none is declared, and passes the text to decodeJsonBody with the request URL as the key. If
 * decoding fails with a JSONException, the untouched original response is returned.
 */
package com.jaltavio.util;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.GzipSource;

import org.json.JSONException;

/**
 * 为了处理JSON返回进行的封装
 *
 */
public abstract class JsonBodyInterceptor implements Interceptor {
    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();

        // 获取请求地址，作为key
        String key = request.url().toString();

        // 处理响应
        Response response = chain.proceed(request);
        ResponseBody responseBody = response.body();
        // 只有返回有响应体的才进行处理
        if (responseBody != null) {

            // 获得返回的长度
            long contentLength = responseBody.contentLength();

            // Reading the whole body into the source's own buffer and then working on clones
            // leaves that buffer unconsumed, so the returned response can still be read
            // downstream.
            BufferedSource source = responseBody.source();
            //请求整个body
            source.request(Long.MAX_VALUE);

            // 获取body的缓冲区
            Buffer buffer = source.buffer();

            // 如果编码是gzip的，就解压
            if ("gzip".equals(response.headers().get("Content-Encoding"))) {

                // 读取响应
                GzipSource gzippedResponseBody = new GzipSource(buffer.clone());
                // A fresh buffer receives the inflated bytes; the original compressed buffer stays
                // as it was for the caller.
                buffer = new Buffer();

                // 接收解压缩的数据
                buffer.writeAll(gzippedResponseBody);
            }

            // 判断响应内容
            MediaType contentType = responseBody.contentType();
            Charset charset = null;

            // 判断是否为空，以及补充编码
            if (contentType != null && contentType.charset(Charset.forName("UTF-8")) != null) {
                // charset(default) returns the declared charset or the given default, so this
                // branch and the else branch both end with UTF-8 when nothing is declared.
                charset = contentType.charset(Charset.forName("UTF-8"));
            } else {
                charset = Charset.forName("UTF-8");
            }

            // 编码如果还为空，直接返回源数据
            if (charset == null || contentLength == 0) {
                // Only an explicit length of 0 stops here; an unknown length (-1, as with chunked
                // bodies) still goes on to decoding.
                return response;
            }

            // 获取body数据
            try {
                String bodyString = buffer.clone().readString(charset);

                // The subclass result replaces the response; a JSONException falls through to
                // return the original.
                return decodeJsonBody(response, key, bodyString);
            } catch (JSONException ex) {
                // 失败了
                ex.printStackTrace();
            }

        }

        return response;
    }

    /**
     * 具体处理返回的JSON
     *
     * <p>
     * 根据具体需求，生成功能。
     *
     * @param response 源响应
     * @param key      访问地址
     * @param bodyStr  响应内容
     * @return 新的响应内容
     * @throws JSONException JSON处理异常
     * @see okio.Buffer#readString 获取内容
     */
    public abstract Response decodeJsonBody(@NonNull Response response, String key, String bodyStr) throws JSONException;
}
