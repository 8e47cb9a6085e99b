/*
 * Value pairing a latitude and longitude with an accuracy and an age.
 */
package cn.bralatix

data class Fix(val lat: Double, val lon: Double, val accuracy: Double, val ageMs: Long)
