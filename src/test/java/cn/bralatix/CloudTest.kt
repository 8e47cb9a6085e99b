/*
 * Robolectric tests of the server-backed flow against a local TeamServer reached over HTTPS on
 * loopback. They cover connecting and registering, creating a team, an exit that cannot be
 * delivered, and joining, waiting for approval, asking for attention and leaving. A second
 * participant is played by call(), which hits the server's /v1 endpoints with a bearer token while
 * the app is driven through its screen. The server is created in up() and stopped in down(),
 * together with Host services.
 */
package cn.bralatix

import cn.bralatix.Phone.click
import cn.bralatix.Phone.texts
import cn.bralatix.Phone.type
import cn.bralatix.Phone.until
import cn.bralatix.host.Host
import cn.bralatix.stubs.TeamServer
import java.net.URL
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudTest {
    private lateinit var server: TeamServer
    /**
     * Read on each use, because the server's port is only known after up() has run.
     */
    private val base get() = "https://127.0.0.1:${server.port}"

    @Before fun up() { Phone.fresh(); server = TeamServer(0) }
    @After fun down() { Host.stopServices(); server.stop() }

    /** Another phone, speaking to the stand-in directly. */
    private fun call(path: String, body: JSONObject? = null, token: String = ""): JSONObject {
        // Without a body this sends a GET; with one it POSTs the JSON. The reply is always parsed
        // as a JSON object, so an error status or a non-JSON body fails the test.
        val con = URL(base + path).openConnection() as HttpsURLConnection
        con.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) { con.requestMethod = "POST"; con.doOutput = true; con.outputStream.use { it.write(body.toString().toByteArray()) } }
        return JSONObject(con.inputStream.bufferedReader().readText())
    }

    /**
     * Connects the app to the local server and returns once the cloud home screen shows its join
     * button.
     */
    private fun connect(): MainActivity {
        val activity = Phone.start()
        type(activity, "https://192.168.1.20:8443", base)
        click(activity, "连接服务")
        until("cloud home") { texts(activity).contains("加入队伍") }
        return activity
    }

    @Test fun connectChecksTheAddressAndRegisters() {
        val activity = Phone.start()
        // A plain-http address and one carrying a path must both be refused, with nothing stored.
        for (bad in listOf("http://127.0.0.1:${server.port}", "$base/v1")) {
            type(activity, "https://192.168.1.20:8443", bad)
            click(activity, "连接服务")
            until("address refused") { Phone.toast()?.startsWith("请输入 HTTPS 服务地址") == true }
            assertEquals("", Store.get("server"))
        }
        // A trailing slash is accepted and dropped, since the stored server must equal base
        // exactly.
        type(activity, "https://192.168.1.20:8443", "$base/")
        click(activity, "连接服务")
        until("cloud home") { texts(activity).contains("加入队伍") }
        assertEquals(base, Store.get("server"))
        // Registration keeps a 64-character token in sealed storage and the user id in plain
        // storage.
        assertTrue(Store.secretGet("token").length == 64 && Store.get("user_id").isNotBlank())
    }

    @Test fun createMakesMeLeader() {
        val activity = connect()
        type(activity, "活动名称", "夜爬")
        type(activity, "我的昵称", "老王")
        // 50 m is below the 100 m minimum, so create is refused.
        type(activity, "距离阈值（100～2000 米）", "50")
        click(activity, "创建")
        assertEquals("请填写昵称、活动名称和 100～2000 米阈值", Phone.toast())
        type(activity, "距离阈值（100～2000 米）", "300")
        click(activity, "创建")
        until("team screen") { texts(activity).contains("邀请码") }
        assertTrue(State.leader())
        // Creating marks monitoring as requested for this session before it is actually running.
        assertEquals(Store.get("session"), Store.get("monitor_requested"))
        until("monitoring") { State.running }
        click(activity, "更换邀请码")
        until("invite") { InvitationCode.valid(Store.get("invite")) && texts(activity).contains("邀请码 ${Store.get("invite")}") }
    }

    @Test fun unsentExitIsRetriedOrClosedHere() {
        val activity = connect()
        type(activity, "活动名称", "夜爬")
        type(activity, "我的昵称", "老王")
        click(activity, "创建")
        until("team screen") { texts(activity).contains("结束活动") }
        val key = History.currentKey()!!
        // Stopping the server first makes the exit request fail to send.
        server.stop()
        click(activity, "结束活动")
        Phone.confirm()
        until("exit pending") { texts(activity).contains("退出请求尚未送达领队或服务") }
        // The undelivered exit is remembered as "end" so that it can be retried.
        assertEquals("end", Store.get("pending_exit"))
        click(activity, "重试退出")
        until("retry failed") { Phone.toast()?.startsWith("操作失败") == true }
        // Closing only on this phone clears both the session and the pending exit, and history
        // records the local close.
        click(activity, "仅本机关闭")
        assertTrue(texts(activity).contains("搜索附近队伍"))
        assertEquals("", Store.get("session") + Store.get("pending_exit"))
        assertEquals("本机已关闭会话", HistoryJournal.status(History.get(key)))
    }

    @Test fun joinWaitsForApprovalThenLeaves() {
        // A second installation registers, creates a team and issues an invite purely over HTTP,
        // acting as the leader.
        val leader = call("/v1/installations", JSONObject())
        val token = leader.getString("token")
        val sid = call("/v1/sessions", JSONObject().put("name", "溯溪").put("nickname", "领队").put("threshold_m", 200), token).getString("session_id")
        val code = call("/v1/sessions/$sid/invites", JSONObject(), token).getString("code")
        val activity = connect()
        type(activity, "我的昵称", "小李", 1)
        // Picks a code that is sure to differ from the real one, so the invalid-code toast
        // appears.
        type(activity, "6 位邀请码", if (code == "000000") "111111" else "000000")
        click(activity, "加入")
        until("wrong code") { Phone.toast() == "邀请码无效" }
        type(activity, "6 位邀请码", code)
        click(activity, "加入")
        until("pending team screen") { texts(activity).contains("申请加入") }
        assertEquals(sid, Store.get("session"))
        // The leader approves through the API, and the app must notice this without any click.
        call("/v1/sessions/$sid/members/${Store.get("user_id")}/approve", JSONObject(), token)
        until("approved", 20) { State.me()?.optString("status") == "active" && State.running }
        assertTrue(texts(activity).contains("领队 · 领队"))

        fun attention() = call("/v1/sessions/$sid/snapshot", token = token).getJSONArray("attention")
        // An attention request dated 301_000 ms ago is treated as expired: it is dropped from the
        // store and never reaches the server.
        Store.put("pending_attention", JSONObject().put("id", UUID.randomUUID().toString()).put("created_at", System.currentTimeMillis() - 301_000).toString())
        until("stale request dropped") { Store.get("pending_attention").isBlank() }
        assertEquals(0, attention().length())
        click(activity, "请求领队关注")
        until("request sent", 20) { texts(activity).contains("取消关注请求") }
        assertEquals(Store.get("user_id"), attention().getJSONObject(0).getString("sender"))
        click(activity, "取消关注请求")
        // Cancelling marks the request canceled on the server rather than removing it.
        until("request canceled") { attention().getJSONObject(0).getString("status") == "canceled" }

        val key = History.currentKey()!!
        // The exit action is invoked directly with "leave", skipping the confirm dialog.
        ExitActivityAction(false, activity, "leave")()
        until("home") { Store.get("session").isBlank() && texts(activity).contains("搜索附近队伍") }
        assertEquals("left", History.get(key).getString("membership_status"))
        assertTrue(History.get(key).getBoolean("local_closed"))
        // The leader's snapshot must also show the member as left, not just this phone's history.
        val seen = call("/v1/sessions/$sid/snapshot", token = token).getJSONArray("members").getJSONObject(1)
        assertEquals("left", seen.getString("status"))
    }
}
