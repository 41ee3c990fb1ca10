/*
 * Builds a copy of an OkHttp response whose body is newText, keeping the original body's content
 * type; newBuilder carries over the status, headers and request unchanged.
 */
package com.jaltavio.util;

import androidx.annotation.NonNull;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public class RequestBodyInterceptor extends JsonBodyInterceptor {

    @Override
    public Response decodeJsonBody(@NonNull Response request, String oldText,String newText) throws JSONException {
        //拿到老的 requestBody
        ResponseBody oldRequestBody= request.body();
        //解析后的 requestBody
        ResponseBody newRequestBody = ResponseBody.create(oldRequestBody.contentType(),newText);
        return request.newBuilder().body(newRequestBody).build();
    }
}
