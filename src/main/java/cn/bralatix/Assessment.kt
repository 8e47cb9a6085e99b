/*
 * Immutable value with a code, title, severity, explanation and an optional distance.
 */
package cn.bralatix

data class Assessment(val code: String, val title: String, val severity: Int, val explanation: String, val distance: Double? = null)
