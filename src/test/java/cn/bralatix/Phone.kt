package cn.bralatix

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

/**
 * Test side of the host: drives the app's screens and starts its services as Android would.
 */
object Phone {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val services = mutableListOf<ServiceController<MonitorService>>()

    /**
     * Objects outlive a test in the host's class loader; this puts back what a fresh process has.
     */
    fun fresh(wifi: Boolean = false) {
        services.clear()
        DirectApi.stopHost(); DirectApi.reset()
        State.serviceActive = false; State.running = false; State.lastSync = 0; State.local = null
        State.assessments.clear(); State.ble.clear(); State.snapshot = null
        if (!wifi) app.getSystemService(ConnectivityManager::class.java).let { manager ->
            manager.allNetworks.filter { manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
                .forEach { shadowOf(manager).removeNetwork(it) }
        }
    }

    fun grant() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
    )

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun views(activity: Activity): List<View> {
        val all = mutableListOf<View>()
        fun walk(v: View) { all += v; if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) } }
        walk(activity.window.decorView)
        return all
    }

    fun texts(activity: Activity) = views(activity).filterIsInstance<TextView>().filter { it !is EditText }.joinToString("\n") { it.text }

    fun click(activity: Activity, text: String) {
        val all = views(activity).filterIsInstance<TextView>()
        val view = all.firstOrNull { it.text == text } ?: all.firstOrNull { it.text.startsWith(text) }
        assertTrue("no \"$text\" in:\n${texts(activity)}", view != null)
        view!!.performClick()
        idle()
    }

    fun type(activity: Activity, hint: String, value: String, index: Int = 0) =
        views(activity).filterIsInstance<EditText>().filter { it.hint == hint }[index].setText(value)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main looper, its clock moving with real time, and the services the app asked for,
     * until the condition holds.
     */
    fun until(what: String, seconds: Int = 15, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); runServices()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    fun runServices() {
        val shadow = shadowOf(app)
        while (true) {
            val intent: Intent = shadow.nextStartedService ?: break
            val running = services.firstOrNull { !it.get().let(::shadowOf).isStoppedBySelf }
            (running ?: Robolectric.buildService(MonitorService::class.java, intent).create().also { services += it })
                .withIntent(intent).startCommand(0, 1)
        }
        while (shadow.nextStoppedService != null) stopServices()
        services.filter { shadowOf(it.get()).isStoppedBySelf }.forEach { it.destroy(); services.remove(it) }
    }

    fun stopServices() { services.forEach { it.destroy() }; services.clear() }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()
}
