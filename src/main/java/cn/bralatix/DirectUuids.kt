/*
 * Four fixed GATT UUIDs, which differ from each other only in the last digit of their first group.
 */
package cn.bralatix

import java.util.UUID

/**
 * GATT 层固定 UUID 只用于发现入口和收发管道。
 */
object DirectUuids {
    val SERVICE: UUID = UUID.fromString("89bc9fc0-8d69-41ca-a833-3f5437e00571")
    val INFO: UUID = UUID.fromString("89bc9fc1-8d69-41ca-a833-3f5437e00571")
    val REQUEST: UUID = UUID.fromString("89bc9fc2-8d69-41ca-a833-3f5437e00571")
    val RESPONSE: UUID = UUID.fromString("89bc9fc3-8d69-41ca-a833-3f5437e00571")
}
