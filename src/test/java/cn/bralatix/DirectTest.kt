/*
 * Robolectric tests of the serverless path: a TeamEngine run in-process or on the leader's phone,
 * joined over a TCP socket on the LAN, a UDP probe beacon, BLE scan adverts and a GATT host. They
 * check the join handshake's status codes, the length-prefixed wire limits, address parsing, frame
 * chunking, and how the search screen handles named, unnamed and manually added teams.
 */
package cn.bralatix

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.SystemClock
import cn.bralatix.Phone.click
import cn.bralatix.Phone.texts
import cn.bralatix.Phone.type
import cn.bralatix.Phone.until
import cn.bralatix.host.Host
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.UUID
import javax.crypto.AEADBadTagException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DirectTest {
    @Before fun up() = Phone.fresh()
    @After fun down() = Host.stopServices()

    @Test fun joinHandshakeRules() {
        // Both clocks are captured variables, so the test can move wall time and elapsed time
        // independently.
        var now = 1_000_000L; var elapsed = 0L
        val engine = TeamEngine.create(UUID.randomUUID().toString(), "夜爬", "老王", 200, { now }, { elapsed })
        // The room's public key is added to the info so that Member can build its join envelope.
        val info = engine.info().put("public_key", engine.room.getString("public_key"))
        val code = engine.room.getString("invite")
        val member = Member(info, code)
        val reply = member.joined(engine.receive(member.joinEnvelope))
        assertEquals("pending", reply.getJSONObject("snapshot").getJSONArray("members").getJSONObject(0).getString("status"))
        assertEquals(44, reply.getString("key").length)
        // Replaying the same join envelope is rejected with 409.
        assertEquals(409, assertThrows(ApiException::class.java) { engine.receive(member.joinEnvelope) }.status)
        val wrong = if (code == "000000") "111111" else "000000"
        // A wrong invite code fails decryption itself, surfacing as AEADBadTagException rather
        // than an ApiException.
        assertThrows(AEADBadTagException::class.java) { engine.receive(Member(info, wrong).joinEnvelope) }
        // With 28 wrong attempts in total (one above plus 27 here), even the right code then gets
        // 429.
        repeat(27) { runCatching { engine.receive(Member(info, wrong).joinEnvelope) } }
        assertEquals(429, assertThrows(ApiException::class.java) { engine.receive(Member(info, code).joinEnvelope) }.status)
        // After elapsed time moves 60 s and wall time 16 minutes, the same correct code gets 410
        // instead of 429.
        elapsed += 60_000; now += 16 * 60_000
        assertEquals(410, assertThrows(ApiException::class.java) { engine.receive(Member(info, code).joinEnvelope) }.status)
    }

    @Test fun leadersPhoneServesItsTeamOnTheLan() {
        Phone.wifi("192.168.1.23/24")
        val activity = Phone.createTeam()
        until("host ready") { DirectApi.lanReady() && texts(activity).contains("领队地址 192.168.1.23:") }
        // The port is cut from the leader address shown on screen, up to the line end.
        val port = texts(activity).substringAfter("领队地址 192.168.1.23:").substringBefore('\n').toInt()

        // Each exchange opens a new socket for exactly one request and one reply.
        fun exchange(request: JSONObject) = Socket("127.0.0.1", port).use { Wire.write(it, request); Wire.read(it) }
        val info = exchange(JSONObject().put("op", "info"))
        assertEquals("夜爬", info.getString("name"))
        assertEquals("192.168.1.23", info.getJSONArray("endpoints").getJSONObject(0).getString("host"))
        val member = Member(info, Store.get("invite"))
        val reply = member.joined(exchange(member.joinEnvelope))
        assertEquals(member.uid, reply.getJSONObject("snapshot").getJSONArray("members").getJSONObject(0).getString("id"))
        click(activity, "立即同步")
        until("member waits for approval") { texts(activity).contains("批准 小李") }

        Socket("127.0.0.1", port).use {
            // A declared 40_000-byte frame is refused: the leader closes the connection without
            // replying, so readInt hits EOF.
            DataOutputStream(it.getOutputStream()).apply { writeInt(40_000); write(ByteArray(40_000)); flush() }
            assertThrows(EOFException::class.java) { DataInputStream(it.getInputStream()).readInt() }
        }
        Socket("127.0.0.1", port).use {
            // The writer enforces a limit too, so a 33_000-character value makes Wire.write throw.
            assertThrows(IllegalArgumentException::class.java) { Wire.write(it, JSONObject().put("x", "a".repeat(33_000))) }
        }
    }

    @Test fun addressesAndFrames() {
        // parse trims spaces and accepts LAN addresses; public and loopback addresses get the same
        // LAN-only message, while a bad IPv4 address and a hostname get their own messages.
        assertEquals("192.168.1.5", LocalAddress.parse(" 192.168.1.5 ").hostAddress)
        assertEquals("仅支持同一局域网内的领队地址", assertThrows(IllegalArgumentException::class.java) { LocalAddress.parse("8.8.8.8") }.message)
        assertEquals("仅支持同一局域网内的领队地址", assertThrows(IllegalArgumentException::class.java) { LocalAddress.parse("127.0.0.1") }.message)
        assertEquals("IPv4 地址无效", assertThrows(IllegalArgumentException::class.java) { LocalAddress.parse("192.168.1.300") }.message)
        assertEquals("请输入领队显示的局域网 IP 地址", assertThrows(IllegalArgumentException::class.java) { LocalAddress.parse("leader.lan") }.message)
        // endpoint needs host:port, with IPv6 in brackets; a missing port, or one above 65535 such
        // as 70000, is rejected.
        assertEquals("[fd00::1]:8080", LocalAddress.endpoint("[fd00::1]:8080").toString())
        assertEquals(LanEndpoint("10.0.0.2", 80), LocalAddress.endpoint("10.0.0.2:80"))
        assertThrows(IllegalArgumentException::class.java) { LocalAddress.endpoint("10.0.0.2") }
        assertEquals("端口无效", assertThrows(IllegalArgumentException::class.java) { LocalAddress.endpoint("10.0.0.2:70000") }.message)
        // broadcast gives the /24 broadcast address, but null for a /31 prefix and for a public
        // address.
        assertEquals("192.168.1.255", LocalAddress.broadcast(InetAddress.getByName("192.168.1.5"), 24)?.hostAddress)
        assertNull(LocalAddress.broadcast(InetAddress.getByName("192.168.1.5"), 31))
        assertNull(LocalAddress.broadcast(InetAddress.getByName("8.8.8.8"), 24))

        val nonce = "0123456789abcdef0123456789abcdef"
        // The lambda accepts loopback senders, which the test socket is.
        val beacon = LanBeacon("fedcba9876543210", 4040) { it.isLoopbackAddress }
        val reply = DatagramSocket().use { socket ->
            val request = NearbyProbe.request(nonce)
            socket.soTimeout = 3_000
            // start(0) returns the port the beacon is listening on, and the probe is sent there.
            socket.send(DatagramPacket(request, request.size, InetAddress.getLoopbackAddress(), beacon.start(0)))
            DatagramPacket(ByteArray(256), 256).also(socket::receive).let { it.data.copyOf(it.length) }
        }
        beacon.close()
        // response accepts the reply only for the nonce that was actually sent; the reversed nonce
        // gives null.
        assertEquals("fedcba9876543210" to 4040, NearbyProbe.response(reply, nonce))
        assertNull(NearbyProbe.response(reply, nonce.reversed()))
        // reply ignores a packet that is not in the probe's request format.
        assertNull(NearbyProbe.reply("HELLO $nonce".toByteArray(), "fedcba9876543210", 4040))
        assertThrows(IllegalArgumentException::class.java) { NearbyProbe.request("XYZ") }

        val message = ByteArray(50) { it.toByte() }
        val buffer = FrameBuffer()
        // A 50-byte message is cut into 19-byte chunks at offsets 0, 19 and 38; the first byte of
        // the chunks reads 0, 0 and 1, so 1 marks the last one.
        val frames = listOf(0, 19, 38).map { FrameBuffer.chunk(message, it, 19) }
        assertEquals(listOf<Byte>(0, 0, 1), frames.map { it[0] })
        // The buffer returns null until the marked last chunk arrives, and then returns the whole
        // message.
        assertNull(buffer.add(frames[0])); assertNull(buffer.add(frames[1]))
        assertTrue(message.contentEquals(buffer.add(frames[2])))
        // A first byte of 2 is rejected.
        assertThrows(IllegalArgumentException::class.java) { buffer.add(byteArrayOf(2, 1)) }
        // Repeated 1000-byte chunks must throw within 40 calls, which bounds how much the buffer
        // holds.
        assertThrows(IllegalArgumentException::class.java) { repeat(40) { buffer.add(ByteArray(1000)) } }
    }

    /** A leader's advert as the search hears it: 2, 1 and the team's 8-byte tag under the team service. */
    private fun advertise(sid: String) {
        // The service UUID is written big-endian and then reversed, giving the little-endian order
        // that BLE scan records use.
        val uuid = ByteBuffer.allocate(16).putLong(DirectUuids.SERVICE.mostSignificantBits).putLong(DirectUuids.SERVICE.leastSignificantBits).array().reversedArray()
        val advert = byteArrayOf(27, 0x21) + uuid + byteArrayOf(2, 1) + DirectCrypto.tag(sid)
        val adapter = Phone.app.getSystemService(BluetoothManager::class.java).adapter
        // The advert goes straight to the single registered scan callback, as if heard at -60 dBm.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(1,
            ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(advert), -60, SystemClock.elapsedRealtimeNanos()))
    }

    @Test fun memberFindsAndJoinsALeaderOverBluetooth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val leaderId = UUID.randomUUID().toString()
        val engine = TeamEngine.create(leaderId, "夜爬", "老王", 200, System::currentTimeMillis, SystemClock::elapsedRealtime)
        // GattHost serves engine.info() and passes received requests to engine.receive, so the
        // app's join reaches a real engine over the Bluetooth shadow.
        val leader = GattHost(Phone.app, { engine.info() }, { engine.receive(it) }).also { it.start() }
        try {
            val activity = Phone.start()
            click(activity, "搜索附近队伍")
            advertise(engine.sid)
            // The name appears only after the app reads the host's info, because the advert
            // carries just the tag.
            until("named over Bluetooth") { texts(activity).contains("夜爬 · 领队 老王") }
            click(activity, "夜爬 · 领队 老王")
            type(activity, "我的昵称", "小李"); type(activity, "6 位邀请码", engine.room.getString("invite"))
            Phone.confirm()
            until("waiting for approval") { texts(activity).contains("小李 · 队员 · 申请加入") }
            // Approval is routed into the engine directly as the leader, not through any screen.
            engine.route(leaderId, "/v1/sessions/${engine.sid}/members/${Store.get("user_id")}/approve")
            until("approved and monitoring", 20) { State.me()?.optString("status") == "active" && State.running }
            assertTrue(texts(activity).contains("老王 · 领队 · 已批准加入"))
            ExitActivityAction(false, activity, "leave")()
            until("left") { Store.get("session").isBlank() }
            // The leader's room must now record the member as left.
            assertTrue(engine.room.toString().contains("\"status\":\"left\""))
        } finally { leader.close() }
    }

    @Test fun searchListsTeamsAndAsksForNicknameAndCode() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val activity = Phone.start()
        click(activity, "搜索附近队伍")
        // A second search replaces the discovery object, and a third one straight after is refused
        // as too soon.
        val first = activity.discovery
        click(activity, "重新搜索")
        assertNotSame(first, activity.discovery)
        click(activity, "重新搜索")
        assertEquals("刚刚搜索过，请稍后再试", Phone.toast())

        advertise("s1")
        // An advert without info is listed under the first 6 hex characters of its tag while its
        // name is read.
        until("advert listed") { texts(activity).contains("队伍 ${DirectCrypto.hex(DirectCrypto.tag("s1")).take(6)} · 正在读取名称") }
        // Injects a named team straight into the discovery map.
        activity.discovery!!.teams["0123456789abcdef"] = NearbyTeam("0123456789abcdef", info = JSONObject().put("name", "夜爬").put("leader_name", "老王"))
        until("listed") { texts(activity).contains("夜爬 · 领队 老王") }
        click(activity, "夜爬 · 领队 老王")
        Phone.confirm()
        // Confirming with an empty nickname and code is refused.
        assertEquals("请填写昵称和邀请码", Phone.toast())
        type(activity, "领队地址 IP:端口", "127.0.0.1:4040")
        click(activity, "按地址添加队伍")
        // A loopback address is refused as being outside the LAN.
        until("refused") { Phone.toast() == "仅支持同一局域网内的领队地址" }
        activity.discovery!!.teams["aaaaaaaaaaaaaaaa"] = NearbyTeam("aaaaaaaaaaaaaaaa")
        until("unnamed team listed") { texts(activity).contains("队伍 aaaaaa · 正在读取名称") }
        click(activity, "队伍 aaaaaa · 正在读取名称")
        type(activity, "我的昵称", "小李"); type(activity, "6 位邀请码", "123456")
        Phone.confirm()
        // A team with no known endpoint cannot be joined, even with a filled form.
        until("no way to the leader") { Phone.toast() == "尚未获得领队连接地址，请重新搜索或填写领队地址" }
        type(activity, "领队地址 IP:端口", "127.0.0.1:4041")
        click(activity, "按地址添加队伍")
        // After the failed join, the search screen is back and still refuses loopback addresses.
        until("search back after the failed join") { Phone.toast() == "仅支持同一局域网内的领队地址" }
    }
}
