package com.jaltavio.util;

import com.jaltavio.kds2.vo.Cate;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KdsData;
import com.jaltavio.rest.XjkData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * Client of the back-office REST service (pref log_url, or http://next_ip:5000/): staff, desks,
 * foods, shelf-life and sell-out lists as XjkData; log lines, delivery and pre-cook assignments
 * posted as JSON bodies, answered with KdsData. Replies go through RequestBodyInterceptor.
 */
public class RestClient {
    public static String baseUrl = "http://localhost:5000/";

    public static String basePrintUrl = "http://localhost:5000/";

    private static String apiUrl;

    private static ApiInterface api;

    public interface ApiInterface {
        @GET("staff")
        Observable<XjkData> getStaff(@QueryMap Map<String, String> params);

        @GET("desk")
        Observable<XjkData> getDesk(@QueryMap Map<String, String> params);

        @GET("food")
        Observable<XjkData> getFood(@QueryMap Map<String, String> params);

        @GET("shelflife")
        Observable<XjkData> getShelfLife(@QueryMap Map<String, String> params);

        @GET("sellout")
        Observable<XjkData> getSellOut(@QueryMap Map<String, String> params);

        @POST("log")
        Observable<KdsData> postLog(@QueryMap Map<String, String> params, @Body Cate log);

        @POST("delivery")
        Observable<KdsData> postDelivery(@QueryMap Map<String, String> params, @Body List<Dish> dishes);

        @POST("precook")
        Observable<KdsData> postPreCook(@QueryMap Map<String, String> params, @Body List<Dish> dishes);
    }

    /**
     * The API for the current baseUrl, built again when baseUrl has changed.
     */
    public static synchronized ApiInterface getApi() {
        if (api == null || !baseUrl.equals(apiUrl)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new RequestBodyInterceptor())
                    .build();
            api = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(ApiInterface.class);
            apiUrl = baseUrl;
        }
        return api;
    }

    /**
     * The shop account and its key, sent with every list request.
     */
    public static Map<String, String> buildAuthParams(String account, String appid) {
        Map<String, String> params = new HashMap<>();
        params.put("account", account);
        params.put("appid", appid);
        return params;
    }
}
