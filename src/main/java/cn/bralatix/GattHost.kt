/*
 * Runs a Bluetooth LE GATT server that exposes one primary service with a readable info
 * characteristic, a writable request characteristic and a readable response characteristic.
 * Per-device state lives in the clients map, keyed by address, and every access to it synchronizes
 * on that map. Writes collect in a FrameBuffer until a whole packet is ready. That packet is
 * parsed as JSON and passed to receive, and the encoded reply is then served in MTU-sized chunks
 * over successive response reads. start opens and registers the service, and close tears it down
 * and forgets every client.
 */
package cn.bralatix

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import org.json.JSONObject

class GattHost(
    private val context: Application,
    private val info: () -> JSONObject,
    private val receive: (JSONObject) -> JSONObject
) {
    /**
     * Written only in onServiceAdded and close. It is volatile so other threads see the latest
     * registration outcome.
     */
    @Volatile var ready = false
        private set

    /**
     * mtu starts at 23, the default ATT MTU, until onMtuChanged reports a negotiated value. The
     * offsets record how far each payload has been sent. publicInfo is built on the first info
     * read and reused afterwards, so all chunks for one client come from the same snapshot.
     */
    private data class Client(
        var mtu: Int = 23,
        val request: FrameBuffer = FrameBuffer(),
        var reply: ByteArray? = null,
        var publicInfo: ByteArray? = null,
        var replyOffset: Int = 0,
        var infoOffset: Int = 0
    )

    private var server: BluetoothGattServer? = null
    private val clients = mutableMapOf<String, Client>()

    private val callback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            synchronized(clients) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // At most 12 clients are served at once; further connections are dropped
                    if (clients.size >= 12) {
                        // A SecurityException here is ignored. The device then stays out of
                        // clients, so its reads and writes fail.
                        try { server?.cancelConnection(device) } catch (_: SecurityException) {}
                    } else clients[device.address] = Client()
                } else clients.remove(device.address)
            }
        }

        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) = synchronized(clients) {
            // Clamped so that chunk sizes (mtu - 3) stay between 20 and 514 bytes. For example, a
            // reported 600 becomes 517.
            clients[device.address]?.mtu = mtu.coerceIn(23, 517)
        }

        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            ready = status == BluetoothGatt.GATT_SUCCESS
            Store.log("GATT_HOST_SERVICE status=$status")
            if (!ready) State.bluetoothMessage = "蓝牙组队服务启动失败（$status），稍后自动重试"
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray
        ): Unit = synchronized(clients) {
            val client = clients[device.address]
            var status = BluetoothGatt.GATT_SUCCESS
            try {
                // Only plain, acknowledged writes at offset 0 to the request characteristic from a
                // known device pass. Anything else throws and is answered with GATT_FAILURE.
                require(client != null && !preparedWrite && responseNeeded && offset == 0 && characteristic.uuid == DirectUuids.REQUEST)
                // add yields null until a full packet has arrived, and each earlier fragment still
                // gets a success response. A new packet replaces any earlier reply and rewinds
                // replyOffset, while JSON or receive errors turn into a failure status.
                client.request.add(value)?.let { packet ->
                    client.reply = receive(JSONObject(String(packet, Charsets.UTF_8))).toString().toByteArray()
                    require(client.reply!!.size <= DirectCrypto.LIMIT)
                    client.replyOffset = 0
                }
            } catch (_: Exception) { status = BluetoothGatt.GATT_FAILURE }
            // No response is sent when the client asked for none.
            if (responseNeeded) {
                try { server?.sendResponse(device, requestId, status, 0, null) } catch (_: SecurityException) {}
            }
        }

        override fun onCharacteristicReadRequest(
            device: BluetoothDevice, requestId: Int, offset: Int, characteristic: BluetoothGattCharacteristic
        ): Unit = synchronized(clients) {
            val client = clients[device.address]
            var status = BluetoothGatt.GATT_SUCCESS
            var data: ByteArray? = null
            try {
                // Only offset 0 is accepted. The position within the payload is kept on the server
                // side, so each read returns the next chunk.
                require(client != null && offset == 0)
                when (characteristic.uuid) {
                    DirectUuids.INFO -> {
                        if (client.publicInfo == null) client.publicInfo = info().toString().toByteArray()
                        // mtu - 3 leaves room for the ATT header. The offset advances by one less
                        // than the chunk length, so with mtu 23 a 20-byte chunk moves infoOffset
                        // on by 19.
                        data = FrameBuffer.chunk(client.publicInfo!!, client.infoOffset, client.mtu - 3)
                        client.infoOffset += data!!.size - 1
                    }
                    DirectUuids.RESPONSE -> {
                        // A response read fails until a complete request has produced a reply.
                        require(client.reply != null)
                        data = FrameBuffer.chunk(client.reply!!, client.replyOffset, client.mtu - 3)
                        client.replyOffset += data!!.size - 1
                    }
                    else -> require(false)
                }
            } catch (_: Exception) { status = BluetoothGatt.GATT_FAILURE }
            // A response is always sent, with null data when the read failed.
            try { server?.sendResponse(device, requestId, status, 0, data) } catch (_: SecurityException) {}
        }
    }

    /**
     * The service is registered asynchronously, so ready stays false until onServiceAdded reports
     * success. Any failure, including addService returning false, closes the partial server and
     * rethrows the error to the caller.
     */
    fun start() {
        try {
            val manager = context.getSystemService(BluetoothManager::class.java)
            server = manager.openGattServer(context, callback)
            val svc = BluetoothGattService(DirectUuids.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            svc.addCharacteristic(BluetoothGattCharacteristic(
                DirectUuids.INFO, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ
            ))
            svc.addCharacteristic(BluetoothGattCharacteristic(
                DirectUuids.REQUEST, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE
            ))
            svc.addCharacteristic(BluetoothGattCharacteristic(
                DirectUuids.RESPONSE, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ
            ))
            check(server?.addService(svc) == true) { "手机无法开启蓝牙组队服务" }
        } catch (error: Exception) {
            close()
            throw error
        }
    }

    fun close() {
        // ready is cleared first so the host stops reporting itself available. Clearing clients
        // lets a later start begin with empty per-device state.
        ready = false
        try { server?.close() } catch (_: SecurityException) {}
        server = null
        synchronized(clients) { clients.clear() }
    }
}
