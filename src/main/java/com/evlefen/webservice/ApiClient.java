/*
 * Builds one Retrofit ApiService on first use and hands the same instance to every caller. The
 * base URL ends in a slash, so relative paths such as login resolve under it.
 */
package com.evlefen.webservice;

import android.os.Handler;
import android.os.Looper;

import com.evlefen.util.AppConstants;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    private static ApiService apiService;

    /**
     * The API speaks JSON with snake_case names; callbacks run on the main thread.
     */
    public static ApiService getApiService() {
        if (apiService == null) {
            apiService = new Retrofit.Builder()
                    .baseUrl(AppConstants.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()))
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build()
                    .create(ApiService.class);
        }
        return apiService;
    }
}
