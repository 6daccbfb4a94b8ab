/*
 * Pairs a success flag with a message describing an operation's outcome.
 */
package com.quameto.guardian.repository

data class SyncResult(
    val ok: Boolean,
    val message: String
)
