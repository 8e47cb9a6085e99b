package cn.bralatix

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.widget.EditText
import android.widget.TextView
import cn.bralatix.host.Host
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

/**
 * Test side of the host: drives the app's screens through Host, as a person would.
 */
object Phone {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Objects outlive a test in the host's class loader; this puts back what a fresh process has.
     */
    fun fresh() {
        Host.services.clear()
        DirectApi.stopHost(); DirectApi.reset()
        State.serviceActive = false; State.running = false; State.lastSync = 0; State.local = null
        State.assessments.clear(); State.ble.clear(); State.snapshot = null
        Host.noWifi(); Host.allow(); Host.localUpdates()
    }

    /**
     * A Wi-Fi network with one private address, for the leader's phone only: a member's phone
     * would broadcast its search on it.
     */
    fun wifi(address: String) {
        val manager = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(7)
        manager.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
        manager.setNetworkCapabilities(network, NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build())
        manager.setLinkProperties(network, LinkProperties().apply { addLinkAddress(LinkAddress(address)) })
    }

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The leader's phone creates 夜爬 from the home screen. */
    fun createTeam(): MainActivity = start().also { activity ->
        type(activity, "我的昵称", "老王")
        type(activity, "队伍名称", "夜爬")
        click(activity, "创建队伍")
        until("team screen") { texts(activity).contains("邀请码 ") }
    }

    fun texts(activity: Activity) = Host.texts(activity)

    fun click(activity: Activity, text: String) {
        val all = Host.views(activity).filterIsInstance<TextView>()
        val view = all.firstOrNull { it.text == text } ?: all.firstOrNull { it.text.startsWith(text) }
        assertTrue("no \"$text\" in:\n${texts(activity)}", view != null)
        view!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Taps the positive button of the dialog on top. */
    fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Types into the field with that hint, on the screen or in the dialog on top of it. */
    fun type(activity: Activity, hint: String, value: String, index: Int = 0) =
        (Host.views(activity) + (ShadowDialog.getLatestDialog()?.window?.decorView?.let(Host::views) ?: emptyList()))
            .filterIsInstance<EditText>().filter { it.hint == hint }[index].setText(value)

    /**
     * Lets the phone run, its clock following real time, until the condition holds.
     */
    fun until(what: String, seconds: Int = 15, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            Host.step(50)
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what; last toast: ${toast()}")
    }

    /** Lets ms of the phone's time pass, a second at a time, with its other threads keeping up. */
    fun pass(ms: Long) = repeat((ms / 1000).toInt()) { Host.step(1000); Thread.sleep(40) }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()
}

/**
 * A member's phone for a leader's room, sealing its join and requests as DirectApi does.
 */
class Member(private val info: JSONObject, code: String, nickname: String = "小李") {
    val uid = UUID.randomUUID().toString()
    private val keys = DirectCrypto.pair()
    private val joinKey = DirectCrypto.joinKey(keys.first, info.getString("public_key"), code, info.getString("id"))
    private val joinHeader = DirectCrypto.header(info.getString("id"), uid, 1, "join", keys.second)
    val joinEnvelope = DirectCrypto.seal(joinKey, joinHeader, JSONObject().put("nickname", nickname), "request")
    private var key = joinKey
    private var seq = 1L

    fun joined(reply: JSONObject): JSONObject = DirectCrypto.reply(joinKey, joinHeader, reply).also { key = DirectCrypto.un64(it.getString("key")) }

    fun request(path: String, body: JSONObject, send: (JSONObject) -> JSONObject = DirectApi::receive): JSONObject {
        val header = DirectCrypto.header(info.getString("id"), uid, ++seq, path)
        return DirectCrypto.reply(key, header, send(DirectCrypto.seal(key, header, body, "request")))
    }
}
