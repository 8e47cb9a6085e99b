/*
 * Builds and parses ASCII discovery messages: a client sends a 32-hex nonce, a host echoes it with
 * its 16-hex tag and port, and the client accepts only replies with its own nonce.
 */
package cn.bralatix

object NearbyProbe {
    const val PORT = 47863
    private val noncePattern = Regex("[0-9a-f]{32}")
    private val tagPattern = Regex("[0-9a-f]{16}")

    fun request(nonce: String): ByteArray {
        require(noncePattern.matches(nonce))
        return "BRALATIX-DISCOVER/1 $nonce".toByteArray(Charsets.US_ASCII)
    }

    fun reply(request: ByteArray, tag: String, port: Int): ByteArray? {
        // Requests over 100 bytes, malformed tags or ports outside 1..65535 get no reply.
        if (request.size > 100 || !tagPattern.matches(tag) || port !in 1..65535) return null
        val text = String(request, Charsets.US_ASCII)
        val nonce = text.removePrefix("BRALATIX-DISCOVER/1 ")
        // The prefix check is needed because removePrefix returns the text unchanged when the
        // prefix is absent.
        if (!text.startsWith("BRALATIX-DISCOVER/1 ") || !noncePattern.matches(nonce)) return null
        return "BRALATIX-HOST/1 $nonce $tag $port".toByteArray(Charsets.US_ASCII)
    }

    // Expects "BRALATIX-HOST/1 <nonce> <tag> <port>" echoing our nonce.
    fun response(bytes: ByteArray, nonce: String): Pair<String, Int>? {
        if (bytes.size > 120 || !noncePattern.matches(nonce)) return null
        val fields = String(bytes, Charsets.US_ASCII).split(' ')
        // A reply for another nonce is rejected.
        if (fields.size != 4 || fields[0] != "BRALATIX-HOST/1" || fields[1] != nonce || !tagPattern.matches(fields[2])) return null
        // A non-numeric or out-of-range port, such as "0" or "70000", rejects the whole reply.
        val port = fields[3].toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        return fields[2] to port
    }
}
