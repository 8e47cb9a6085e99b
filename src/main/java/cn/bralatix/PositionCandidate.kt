/*
 * One position fix; PositionSelector rejects fixes with mock set to true.
 */
package cn.bralatix

data class PositionCandidate(val lat: Double, val lon: Double, val accuracy: Double, val elapsed: Long, val mock: Boolean = false)
