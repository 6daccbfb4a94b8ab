/*
 * Holds the result of filing a report: success flag, optional id and message.
 */
package com.quameto.guardian.network

data class GuardianReportResponse(
    val ok: Boolean = false,
    val id: Long? = null,
    val message: String? = null
)
