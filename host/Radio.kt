/*
 * The host's part: Bluetooth between phones. Robolectric connects no GATT client to any server, so
 * here a client's connection, writes and reads are carried to the GATT server that a phone opened
 * in this process (a leader's GattHost), and its answers back, as the air would carry them.
 */
package cn.bralatix.host

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothGattServer

object Radio {
    @Volatile var server: BluetoothGattServer? = null
    @Volatile var answer: Pair<Int, ByteArray?> = BluetoothGatt.GATT_FAILURE to null
    /** The client phone as the server sees it. */
    val client: BluetoothDevice get() = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("02:00:00:00:00:01")
    fun callback(): BluetoothGattServerCallback? = server?.let { Shadow.extract<ShadowBluetoothGattServer>(it).gattServerCallback }
}

@Implements(BluetoothGattServer::class)
class HostGattServer : ShadowBluetoothGattServer() {
    @RealObject private lateinit var real: BluetoothGattServer

    /** A phone's stack reports the service added to the server's callback, as this does at once. */
    @Implementation
    override fun addService(service: BluetoothGattService): Boolean = super.addService(service).also {
        Radio.server = real; Radio.callback()?.onServiceAdded(BluetoothGatt.GATT_SUCCESS, service)
    }

    @Implementation
    override fun sendResponse(device: BluetoothDevice, requestId: Int, status: Int, offset: Int, value: ByteArray?): Boolean {
        Radio.answer = status to value
        return super.sendResponse(device, requestId, status, offset, value)
    }

    @Implementation
    override fun close() { if (Radio.server === real) Radio.server = null; super.close() }
}

@Implements(BluetoothGatt::class)
class HostGatt : ShadowBluetoothGatt() {
    @RealObject private lateinit var real: BluetoothGatt

    /** Called as connectGatt hands the callback over: the link comes up when a server is open. */
    override fun setGattCallback(callback: BluetoothGattCallback) {
        super.setGattCallback(callback)
        val server = Radio.callback() ?: return
        server.onConnectionStateChange(Radio.client, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        callback.onConnectionStateChange(real, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
    }

    @Implementation
    override fun requestMtu(mtu: Int): Boolean {
        Radio.callback()?.onMtuChanged(Radio.client, mtu)
        return super.requestMtu(mtu)
    }

    @Implementation
    override fun discoverServices(): Boolean {
        Radio.server?.services?.forEach(::addDiscoverableService)
        return super.discoverServices()
    }

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        val server = Radio.callback() ?: return BluetoothGatt.GATT_FAILURE
        Radio.answer = BluetoothGatt.GATT_FAILURE to null
        server.onCharacteristicWriteRequest(Radio.client, 1, characteristic, false, true, 0, value)
        gattCallback.onCharacteristicWrite(real, characteristic, Radio.answer.first)
        return BluetoothGatt.GATT_SUCCESS
    }

    @Implementation
    override fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        val server = Radio.callback() ?: return false
        Radio.answer = BluetoothGatt.GATT_FAILURE to null
        server.onCharacteristicReadRequest(Radio.client, 1, 0, characteristic)
        gattCallback.onCharacteristicRead(real, characteristic, Radio.answer.second ?: byteArrayOf(), Radio.answer.first)
        return true
    }

    @Implementation
    override fun close() {
        Radio.callback()?.onConnectionStateChange(Radio.client, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        super.close()
    }
}
