package com.lorvilia.mobikul.hybridapplication

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    // The API's base URL is the shop's address; the system property api.base.url points it elsewhere,
    // such as the stand-in server in stubs/
    fun getClient(): Retrofit {
        return Retrofit.Builder()
                .baseUrl(System.getProperty("api.base.url", "https://demo-store.example/hybrid/public/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
    }
}
