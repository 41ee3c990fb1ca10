package com.jaltavio.util;

import androidx.annotation.NonNull;

import okhttp3.e0_2;
import okhttp3.f0_2;

import org.json.JSONException;

public class RequestBodyInterceptor extends JsonBodyInterceptor {

    /**
     * Builds the new body with the old body's content type, so only the payload text changes.
     */
    @Override
    public e0_2 decodeJsonBody(@NonNull e0_2 request, String oldText,String newText) throws JSONException {
        //拿到老的 requestBody
        f0_2 oldRequestBody= request.a();
        //解析后的 requestBody
        f0_2 newRequestBody = f0_2.create(oldRequestBody.contentType(),newText);
        return request.Q().b(newRequestBody).c();
    }
}
