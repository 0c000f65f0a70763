/*
 * Retrofit interface for the clinic API. It has four form posts, whose field names become the form
 * keys, and one multipart upload that sends a map of text parts with a single image part. Each
 * method returns a Call that callers enqueue, and answers are parsed into the GenericResponse
 * types.
 */
package com.evlefen.webservice;

import com.evlefen.model.AccessTokenResponse;
import com.evlefen.model.GenericResponse;
import com.evlefen.model.LoginResponse;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

public interface ApiService {
    @FormUrlEncoded
    @POST("login")
    Call<LoginResponse> login(@Field("mobile_no") String mobileNo, @Field("password") String password);

    @FormUrlEncoded
    @POST("verifyRoomId")
    Call<GenericResponse> verifyRoomId(@Field("room_id") String roomId, @Field("user_type") String userType, @Field("auth_token") String authToken);

    @FormUrlEncoded
    @POST("getTwillioAccessToken")
    Call<AccessTokenResponse> getTwillioAccessToken(@Field("user_type") String userType, @Field("auth_token") String authToken);

    @FormUrlEncoded
    @POST("dissconnect")
    Call<GenericResponse> dissconnect(@Field("user_id") String userId, @Field("status") String status);

    /**
     * Each map entry becomes a part named by its key, and the image part carries its own name and
     * file.
     */
    @Multipart
    @POST("workcompUploadPhoto")
    Call<GenericResponse> workcompUploadPhoto(@PartMap Map<String, RequestBody> data, @Part MultipartBody.Part image);
}
