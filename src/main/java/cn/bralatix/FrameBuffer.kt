package cn.bralatix

import java.io.ByteArrayOutputStream
import kotlin.math.min

// Each frame starts with a flag byte: 1 marks the last fragment of a message, 0 any other.
class FrameBuffer {
    private val bytes = ByteArrayOutputStream()
    fun add(frame: ByteArray): ByteArray? {
        // A frame needs the flag byte plus at least one payload byte, and the flag must be 0 or 1.
        require(frame.size >= 2 && frame[0].toInt() in 0 until 2) { "无效数据分片" }
        // The cap counts only payload bytes, not flag bytes.
        require(bytes.size() + frame.size - 1 <= DirectCrypto.LIMIT) { "消息过大" }
        bytes.write(frame, 1, frame.size - 1)
        if (frame[0].toInt() != 1) return null
        val message = bytes.toByteArray()
        bytes.reset()
        return message
    }
    companion object {
        fun chunk(bytes: ByteArray, offset: Int, size: Int): ByteArray {
            require(offset in bytes.indices && size > 0)
            val end = min(bytes.size, offset + size)
            // The flag is 1 only when the slice reaches the array's end. For example, 10 bytes at
            // offset 8 with size 5 give [1, b8, b9].
            return byteArrayOf(if (end == bytes.size) 1 else 0) + bytes.copyOfRange(offset, end)
        }
    }
}
