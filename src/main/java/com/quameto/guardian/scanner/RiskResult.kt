/*
 * Groups one assessment's scores, level, explanations and action; only recommendedSteps has a
 * default, an empty list.
 */
package com.quameto.guardian.scanner

data class RiskResult(
    val score: Int,
    val technicalScore: Int,
    val confidence: Int,
    val level: RiskLevel,
    val reasons: List<String>,
    val evidenceTags: List<String>,
    val recommendedAction: RecommendedAction,
    val recommendedSteps: List<String> = emptyList()
)
