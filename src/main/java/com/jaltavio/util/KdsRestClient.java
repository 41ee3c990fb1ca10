package com.jaltavio.util;

import com.jaltavio.kds2.vo.KdsData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import io.reactivex.Observable;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Client of the shop's KDS API (http://next_ip:7996/, see getApi). Every request
 * is a form POST to baseUrl + "kdsapi" whose "action" field says what is asked (food, cook, item,
 * prestock, setstock, desklist_ext, cate ...), signed with msg_sign; every reply is a KdsData.
 */
public class KdsRestClient {
    public static String baseUrl = "";

    public static String secretKey = "";

    private static String apiUrl;

    private static ApiInterface api;

    public interface ApiInterface {
        @FormUrlEncoded
        @POST("kdsapi")
        Observable<KdsData> kdsApi(@FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST("kdsapi")
        Call<KdsData> callKdsApi(@FieldMap Map<String, String> params);
    }

    /**
     * The API for the current baseUrl, built again when it has changed. Where MainActivity left
     * baseUrl empty (front ends other than at/tc), the back office on the host of pref next_ip
     * (localhost where it is blank), port 7996.
     */
    public static synchronized ApiInterface getApi() {
        String host = KdsCenter.backOfficeHost();
        String url = !baseUrl.isEmpty() ? baseUrl : "http://" + (host.isEmpty() ? "localhost" : host) + (host.contains(":") ? "/" : ":7996/");
        if (api == null || !url.equals(apiUrl)) {
            api = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(new OkHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(ApiInterface.class);
            apiUrl = url;
        }
        return api;
    }

    /**
     * Lower-case hex SHA-1 of the parameters sorted by name, as "k1=v1&k2=v2&...&key=secret".
     */
    public static String sign(Map<String, String> params, String secret) {
        StringBuilder buf = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            buf.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        buf.append("key=").append(secret);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(buf.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The desks of a device with their dishes, limited to the given category codes.
     */
    public static Map<String, String> deskListExtParams(String device, String cate) {
        Map<String, String> params = new HashMap<>();
        params.put("signtype", "sha1");
        params.put("nonce", String.valueOf(System.currentTimeMillis()));
        params.put("action", "desklist_ext");
        params.put("dept", device);
        params.put("cate", cate);
        params.put("msg_sign", sign(params, secretKey));
        return params;
    }

    /**
     * The categories of a department ("" for all).
     */
    public static Map<String, String> cateParams(String dept) {
        Map<String, String> params = new HashMap<>();
        params.put("signtype", "sha1");
        params.put("nonce", String.valueOf(System.currentTimeMillis()));
        params.put("action", "cate");
        params.put("dept", dept);
        params.put("msg_sign", sign(params, secretKey));
        return params;
    }
}
