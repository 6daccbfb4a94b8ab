/*
 * Retrofit suspend POST calls, each sending a token header and request body, for reputation
 * lookups and report creation.
 */
package com.quameto.guardian.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface FenixGuardianApi {
    @POST("api/fenix-guardian/reputacion")
    suspend fun getReputation(
        @Header("X-Fenix-Guardian-Token") token: String,
        @Body request: GuardianReputationRequest
    ): Response<GuardianReputationResponse>

    /**
     * The raw Response lets callers check the HTTP status before using the body.
     */
    @POST("api/fenix-guardian/denuncias")
    suspend fun createReport(
        @Header("X-Fenix-Guardian-Token") token: String,
        @Body request: GuardianReportRequest
    ): Response<GuardianReportResponse>
}
