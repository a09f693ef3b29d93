package com.lorvilia.mobikul.hybridapplication

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ApiInterface {
    @FormUrlEncoded
    @POST("api/login")
    fun apiLogin(@Field("apiUser") apiUser: String, @Field("apiKey") apiKey: String): Call<ApiTokenResponse>

    // The token goes in the part "wkToken", the files in parts named "file_"
    @Multipart
    @POST("api/upload")
    fun uploadFileToServer(@Part("wkToken") token: RequestBody, @Part files: List<MultipartBody.Part>): Call<FileUploadResponse>
}
