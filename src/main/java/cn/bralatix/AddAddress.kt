/*
 * A no-argument action that passes one fixed address to discovery.addAddress.
 */
package cn.bralatix

internal class AddAddress(private val discovery: TeamDiscovery, private val address: String) : () -> Unit {
    override fun invoke() {
        discovery.addAddress(address)
    }
}
