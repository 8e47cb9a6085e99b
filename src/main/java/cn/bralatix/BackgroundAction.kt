/*
 * A singleton action whose invoke does nothing when it is run.
 */
package cn.bralatix

object BackgroundAction : () -> Unit { override fun invoke() {} }
