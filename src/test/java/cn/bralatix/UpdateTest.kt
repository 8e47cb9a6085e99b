/*
 * Checks the in-app updater end to end against a local HTTPS site that serves the files in a
 * temporary folder. Each test writes latest.json with publish, drives AppUpdateActivity through
 * Phone's helpers, and then reads the screen's texts, the latest toast, AppUpdates.phase and
 * AppUpdates.source, or the shadow DownloadManager. Phone.fresh and AppUpdates.cancel clear state
 * that outlives a test, and down stops the site so that the next test can bind its port again.
 */
package cn.bralatix

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.widget.Switch
import cn.bralatix.Phone.click
import cn.bralatix.Phone.texts
import cn.bralatix.Phone.type
import cn.bralatix.Phone.until
import cn.bralatix.host.Host
import cn.bralatix.stubs.UpdateSite
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDownloadManager

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val folder: File = Files.createTempDirectory("site").toFile()
    private lateinit var site: UpdateSite
    /**
     * Its byte values wrap from 0 to 127 and then run from -128 to -1.
     */
    private val apk = ByteArray(2048) { it.toByte() }
    private val source = "https://localhost/latest.json"

    /**
     * This runs before every test, so no phase, source or download left over from an earlier test
     * can reach this one.
     */
    @Before fun up() { Phone.fresh(); AppUpdates.cancel(); site = UpdateSite(folder) }
    @After fun down() { site.stop(); Host.stopServices() }

    private fun publish(versionCode: Long, packageName: String = "cn.bralatix", apkUrl: String = "app.apk") = File(folder, "latest.json").writeText(
        JSONObject().put("versionCode", versionCode).put("versionName", "0.$versionCode.0").put("packageName", packageName)
            .put("apkUrl", apkUrl).put("size", apk.size).put("minSdk", 31).put("notes", "修复")
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }).toString()
    )

    private fun screen() = Robolectric.buildActivity(AppUpdateActivity::class.java).setup().get()

    private fun check(activity: AppUpdateActivity, message: String) {
        click(activity, "检查新版本")
        until(message) { texts(activity).contains(message) }
    }

    /** The update screen, its site saved and a newer version found there. */
    private fun newer(): AppUpdateActivity {
        // Version code 4 is newer than the installed build, as the expected text for version 0.4.0
        // shows.
        publish(4)
        val activity = screen()
        type(activity, "https://你的站点.pages.dev", source)
        click(activity, "保存地址并检查")
        until("newer") { texts(activity).contains("发现新版 0.4.0") }
        return activity
    }

    /**
     * All the checks run against one saved source, and latest.json is overwritten before each
     * check.
     */
    @Test fun checkTellsNewerCurrentOrRefused() {
        val activity = newer()
        assertTrue(Host.views(activity).first { it is android.widget.Button && it.text == "下载更新" }.isEnabled)
        publish(2); check(activity, "当前已是最新版本")
        publish(4, packageName = "cn.other"); check(activity, "检查失败：版本信息与本应用不匹配")
        publish(4, apkUrl = "https://updates.example/app.apk"); check(activity, "检查失败：安装包必须位于同一个更新站点")

        // One URL has a non-standard port and the other uses plain HTTP. Both must be refused with
        // a toast, and the previously saved source must stay unchanged.
        for (bad in listOf("https://localhost:8443/latest.json", "http://localhost/latest.json")) {
            type(activity, "https://你的站点.pages.dev", bad)
            click(activity, "保存地址并检查")
            assertEquals("更新地址必须使用 HTTPS，不能包含账号、密码或非标准端口", Phone.toast())
            assertEquals(source, AppUpdates.source)
        }
    }

    /**
     * The source is written straight into the app_updates preferences. The test expects the switch
     * to start on, so the first click turns automatic checks off and the second turns them back
     * on.
     */
    @Test fun appStartChecksUnlessSwitchedOff() {
        publish(4)
        Phone.app.getSharedPreferences("app_updates", 0).edit().putString("source", source).commit()
        Host.views(screen()).filterIsInstance<Switch>().single().performClick()
        Phone.start()
        // Two seconds of phone time plus a real pause would have been enough for a check to leave
        // idle if one had started.
        Host.step(2_000); Thread.sleep(500)
        assertEquals("idle", AppUpdates.phase)
        Host.views(screen()).filterIsInstance<Switch>().single().performClick()
        Phone.start()
        until("automatic check") { AppUpdates.phase == "available" }
    }

    /**
     * The link's directory URL should be completed with latest.json and shown for confirmation. A
     * plain-HTTP link should be refused without a dialog.
     */
    @Test fun linkAsksToConfirmTheNormalizedSite() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("bralatix://updates?url=https://localhost/app/"))
        Robolectric.buildActivity(AppUpdateActivity::class.java, link).setup()
        assertTrue(shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).message.contains("https://localhost/app/latest.json"))
        Phone.confirm()
        assertEquals("https://localhost/app/latest.json", AppUpdates.source)
        Robolectric.buildActivity(AppUpdateActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("bralatix://updates?url=http://localhost/"))).setup()
        assertEquals("更新地址无效，请手动填写", Phone.toast())
    }

    /**
     * Each download needs the tap and the confirmation in its dialog, and cancelling must remove
     * the queued request and return the phase to available.
     */
    @Test fun downloadIsQueuedCancelledAndVerified() {
        val activity = newer()
        val downloads = shadowOf(Phone.app.getSystemService(DownloadManager::class.java))
        click(activity, "下载更新"); Phone.confirm()
        assertEquals(1, downloads.requestCount)
        click(activity, "取消下载")
        assertEquals(0, downloads.requestCount)
        assertEquals("available", AppUpdates.phase)

        click(activity, "下载更新"); Phone.confirm()
        // The app stores the id of the queued request in its preferences, and that id leads to the
        // request inside the shadow DownloadManager.
        val id = Phone.app.getSharedPreferences("app_updates", 0).getLong("download_id", -1)
        val request = downloads.getRequest(id)
        val queued = Shadow.extract<ShadowDownloadManager.ShadowRequest>(request)
        assertEquals("https://localhost/app.apk", queued.uri.toString())
        // Reversed bytes keep the size at 2048, so only the SHA-256 can reject the file: the first
        // byte becomes -1 instead of 0.
        File(queued.destination.path!!).writeBytes(apk.reversedArray())
        queued.bytesSoFar = apk.size.toLong(); queued.status = DownloadManager.STATUS_SUCCESSFUL
        // Nothing here tells the app that the download finished. The app has to notice the
        // successful status by itself while until steps its clock.
        until("verified") { texts(activity).contains("校验失败：安装包校验失败，请重新下载") }
    }

    /**
     * The content provider hands out AppUpdates.readyFile with the APK MIME type, and opening it
     * for writing must throw IllegalArgumentException.
     */
    @Test fun providerServesTheReadyFileReadOnly() {
        AppUpdates.readyFile.apply { parentFile?.mkdirs() }.writeBytes(apk)
        val uri = Uri.parse("content://cn.bralatix.updates/ready.apk")
        val resolver = Phone.app.contentResolver
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri))
        assertTrue(apk.contentEquals(resolver.openInputStream(uri)!!.use { it.readBytes() }))
        assertThrows(IllegalArgumentException::class.java) { resolver.openOutputStream(uri) }
    }
}
