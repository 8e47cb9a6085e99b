/*
 * Runs one blocking GATT exchange with a device by address. It connects, and raises the MTU only
 * when there is a request body. It then discovers services, writes the body in flagged frames and
 * reads frames until the final one. Callbacks only push events onto a queue. Each step then waits
 * for its own event under one shared deadline, so the steps must happen in this order.
 * @Synchronized on the object lets only one exchange run at a time.
 */
package cn.bralatix

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.SystemClock
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object GattClient {
    @SuppressLint("MissingPermission")
    @Synchronized
    fun exchange(context: Context, address: String, body: JSONObject?): JSONObject {
        // The queue carries callback events to this blocking thread in arrival order.
        val events = LinkedBlockingQueue<Event>()
        // 23 is the default ATT MTU; it changes only when onMtuChanged reports success.
        var mtu = 23
        // One deadline covers the whole exchange: a read-only query gets 15 s, and a request gets
        // 45 s.
        val deadline = SystemClock.elapsedRealtime() + if (body == null) 15_000L else 45_000L
        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, state: Int) { events.offer(Event(if (state == BluetoothProfile.STATE_CONNECTED) "connect" else "disconnect", status)) }
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) { events.offer(Event("services", status)) }
            // Posts a success event even when negotiation failed, so the exchange carries on at
            // the old MTU.
            override fun onMtuChanged(gatt: BluetoothGatt, changed: Int, status: Int) { if (status == BluetoothGatt.GATT_SUCCESS) mtu = changed; events.offer(Event("mtu", BluetoothGatt.GATT_SUCCESS)) }
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) { events.offer(Event("write", status)) }
            @Deprecated("Android 12 callback")
            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                // On API 33 and above, the value-carrying overload delivers reads, so this guard
                // keeps one read from being queued twice.
                if (Build.VERSION.SDK_INT < 33) events.offer(Event("read", status, characteristic.value ?: byteArrayOf()))
            }
            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
                events.offer(Event("read", status, value))
            }
        }
        val gatt = context.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice(address)
            .connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            ?: error("无法建立蓝牙连接")
        try {
            await(deadline, events, "connect")
            // If requestMtu returns false, no callback is expected, so no event is awaited.
            if (body != null && gatt.requestMtu(247)) await(deadline, events, "mtu")
            check(gatt.discoverServices())
            await(deadline, events, "services")
            val service = gatt.getService(DirectUuids.SERVICE) ?: error("未找到队伍服务")
            if (body != null) {
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                require(bytes.size <= DirectCrypto.LIMIT)
                val characteristic = service.getCharacteristic(DirectUuids.REQUEST) ?: error("队伍服务不完整")
                var offset = 0
                while (offset < bytes.size) {
                    // Subtracts 3 bytes of ATT header and 1 flag byte. For example, MTU 247 gives
                    // 243 payload bytes in a 244-byte frame.
                    val frame = FrameBuffer.chunk(bytes, offset, mtu - 4)
                    val ok = if (Build.VERSION.SDK_INT >= 33) gatt.writeCharacteristic(characteristic, frame, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS
                    else { characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT; characteristic.value = frame; gatt.writeCharacteristic(characteristic) }
                    check(ok)
                    await(deadline, events, "write")
                    // Advances by payload length only, since the flag byte is not part of the
                    // body.
                    offset += frame.size - 1
                }
            }
            // With no body this reads INFO. Otherwise it reads RESPONSE after the request is
            // written.
            val response = service.getCharacteristic(if (body == null) DirectUuids.INFO else DirectUuids.RESPONSE) ?: error("队伍服务不完整")
            val buffer = FrameBuffer()
            while (true) {
                // Each read returns one frame. The loop ends only when FrameBuffer sees the final
                // flag, or the deadline makes await throw.
                check(gatt.readCharacteristic(response))
                val message = buffer.add(await(deadline, events, "read").value)
                if (message != null) return JSONObject(String(message, Charsets.UTF_8))
            }
        } finally {
            // The nested finally makes close run even if disconnect throws.
            try {
                gatt.disconnect()
            } finally {
                gatt.close()
            }
        }
    }

    /**
     * Takes the next queued event, whatever it is. An unexpected kind or a non-success status
     * fails the exchange, so a disconnect arriving while a write is awaited aborts it.
     */
    private fun await(deadline: Long, events: LinkedBlockingQueue<Event>, kind: String): Event {
        val wait = deadline - SystemClock.elapsedRealtime()
        check(wait > 0) { "蓝牙传输超时" }
        val event = events.poll(wait, TimeUnit.MILLISECONDS) ?: error("蓝牙连接超时，请靠近领队后重试")
        check(event.kind == kind && event.status == BluetoothGatt.GATT_SUCCESS) { "蓝牙连接中断或数据传输失败" }
        return event
    }

    /**
     * The value stays empty for every event except reads.
     */
    private data class Event(val kind: String, val status: Int, val value: ByteArray = byteArrayOf())
}
