package com.quameto.guardian.network

import com.quameto.guardian.BuildConfig
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The server's API, at the FENIX_GUARDIAN_BASE_URL build setting. */
object ApiClient {
    val api: FenixGuardianApi by lazy {
        Retrofit.Builder()
            .baseUrl(BuildConfig.FENIX_GUARDIAN_BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(FenixGuardianApi::class.java)
    }
}
