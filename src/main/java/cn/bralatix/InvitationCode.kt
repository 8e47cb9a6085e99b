/*
 * Checks, cleans and randomly issues six-digit numeric invitation codes.
 */
package cn.bralatix

import java.security.SecureRandom

object InvitationCode {
    private val random = SecureRandom()

    fun valid(code: String) = code.matches(Regex("[0-9]{6}"))

    fun normalize(raw: String): String {
        val code = raw.filterNot { it.isWhitespace() || it == '-' }
        require(valid(code)) { "请输入 6 位纯数字邀请码" }
        return code
    }

    fun generate(previous: String = ""): String {
        val old = if (valid(previous)) previous.toInt() else null
        // A valid previous code shrinks the draw to 999,999 values and bumps any value at or above
        // it by one, so every other code stays equally likely; old 000123 drawing 123 yields
        // 000124.
        val candidate = random.nextInt(if (old == null) 1_000_000 else 999_999)
        return (if (old != null && candidate >= old) candidate + 1 else candidate)
            .toString()
            .padStart(6, '0')
    }
}
