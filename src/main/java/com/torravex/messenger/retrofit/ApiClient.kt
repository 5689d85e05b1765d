/*
 * Builds a new Retrofit instance on every call, using Gson for bodies and taking the base URL from
 * the messenger.api.url system property or a default.
 */
package com.torravex.messenger.retrofit

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient {
    fun getClient(): Retrofit {
        val retrofit = Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(System.getProperty("messenger.api.url", "https://api.example/api/"))
            .build()
        return retrofit
    }
}
