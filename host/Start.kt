/*
 * The host's part, not the app's and not a test: Robolectric stands in for the phone. Start runs
 * the Application and MainActivity as Android would, with the team-server and update-site
 * stand-ins from stubs/ on 127.0.0.1, starts the services the app asks for, runs the main looper
 * with its clock following real time, and prints the texts on the screen.
 */
package cn.bralatix.host

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.CursorWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import cn.bralatix.MainActivity
import cn.bralatix.MonitorService
import cn.bralatix.stubs.TeamServer
import cn.bralatix.stubs.UpdateSite
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager

object Host {
    val services = mutableListOf<ServiceController<MonitorService>>()

    /**
     * The host reports no Wi-Fi, so discovery and the leader's host send nothing past this machine.
     */
    fun noWifi() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        manager.allNetworks.filter { manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
            .forEach { shadowOf(manager).removeNetwork(it) }
    }

    /** The update site is set to the stand-in on this machine, so no check leaves it. */
    fun localUpdates() = RuntimeEnvironment.getApplication().getSharedPreferences("app_updates", Context.MODE_PRIVATE)
        .edit().putString("source", "https://localhost/latest.json").commit()

    /** The user allows every permission the app asks for. */
    fun allow() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
    )

    fun views(activity: Activity) = views(activity.window.decorView)
    fun views(root: View): List<View> = listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun texts(activity: Activity) = views(activity).filterIsInstance<TextView>().filter { it !is EditText }.joinToString("\n") { it.text }

    /** Lets ms of the phone's time pass, then runs, starts and ends services as Android would. */
    fun step(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        val shadow = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent: Intent = shadow.nextStartedService ?: break
            val running = services.firstOrNull { !shadowOf(it.get()).isStoppedBySelf }
            (running ?: Robolectric.buildService(MonitorService::class.java, intent).create().also { services += it })
                .withIntent(intent).startCommand(0, 1)
        }
        while (shadow.nextStoppedService != null) stopServices()
        services.filter { shadowOf(it.get()).isStoppedBySelf }.forEach { it.destroy(); services.remove(it) }
    }

    fun stopServices() { services.forEach { it.destroy() }; services.clear() }
}

/**
 * Robolectric's download cursor answers getLong only for sizes and ids; Android's answers it for
 * every number column, and AppUpdates reads the status that way.
 */
@Implements(DownloadManager::class)
class HostDownloadManager : ShadowDownloadManager() {
    @Implementation
    override fun query(query: DownloadManager.Query): Cursor = object : CursorWrapper(super.query(query)) {
        override fun getLong(column: Int) = if (column == getColumnIndex("status")) getInt(column).toLong() else super.getLong(column)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test fun run() {
        val team = TeamServer(8443)
        val site = UpdateSite(File("stubs/site"))
        try {
            Host.noWifi(); Host.allow(); Host.localUpdates()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Each step is tap:TEXT or type:HINT=VALUE, separated by ';', a second apart.
            val steps = System.getProperty("steps").orEmpty().split(';').filter { it.isNotBlank() }.toMutableList()
            var shown = ""
            var tick = 0
            val end = System.currentTimeMillis() + System.getProperty("seconds", "15").toLong() * 1000
            while (System.currentTimeMillis() < end) {
                Host.step(100); Thread.sleep(100)
                val screen = Host.texts(activity)
                if (screen != shown) { shown = screen; println("----- screen -----\n$screen") }
                if (++tick % 10 == 0 && steps.isNotEmpty()) act(activity, steps.removeAt(0))
            }
            runCatching {
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }.onFailure { println("no target/screen.png: ${it.javaClass.simpleName}") }
        } finally {
            Host.stopServices(); team.stop(); site.stop()
        }
    }

    private fun act(activity: Activity, step: String) {
        println("----- $step -----")
        val (verb, what) = step.split(':', limit = 2)
        val views = Host.views(activity)
        if (verb == "type") views.filterIsInstance<EditText>().firstOrNull { it.hint == what.substringBefore('=') }?.setText(what.substringAfter('='))
        else views.filterIsInstance<TextView>().firstOrNull { it.text == what }?.performClick()
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
