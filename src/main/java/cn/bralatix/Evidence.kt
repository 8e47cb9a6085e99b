/*
 * Snapshot of timing, link ages, signal strength, a weakening flag and two optional fixes.
 */
package cn.bralatix

data class Evidence(val elapsedMs: Long, val startedMs: Long, val monitoringHealthy: Boolean, val bleAgeMs: Long?, val networkAgeMs: Long?, val bleRssi: Double?, val weakening: Boolean, val local: Fix?, val remote: Fix?, val threshold: Double = 200.0, val evidenceSequence: String = "")
