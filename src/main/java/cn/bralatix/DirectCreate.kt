/*
 * Forwards the title, nickname and range threshold to DirectApi.create unchanged.
 */
package cn.bralatix

internal class DirectCreate(private val title: String, private val nickname: String, private val range: Int) : () -> Unit {
    override fun invoke() {
        DirectApi.create(title, nickname, range)
    }
}
