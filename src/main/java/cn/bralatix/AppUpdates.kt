/*
 * Tracks one pending app update as a state machine, from checking a JSON manifest over HTTPS,
 * through a DownloadManager download, to a validated APK that is ready to install. The phase,
 * progress, message and release fields are the state the UI reads; SharedPreferences keeps the
 * release, download id and settings so init can resume after a restart. Network checks and APK
 * validation run on one single-thread worker, and their callbacks are posted to the main looper.
 * Callers must run init first, then call checkForUpdates and download, call poll repeatedly to
 * advance a download, and call prepareInstall once the phase is "ready".
 */
package cn.bralatix

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URISyntaxException
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException

internal object AppUpdates {
    const val DEFAULT_SITE = "https://updates.example/"
    const val DEFAULT_SOURCE = "https://updates.example/latest.json"

    private lateinit var app: Application
    /**
     * A single thread means a check and a validation never run at the same time; they are queued
     * in order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * These flags are claimed with compareAndSet, so a second check or verification is dropped
     * instead of started.
     */
    private val checking = AtomicBoolean()
    private val verifying = AtomicBoolean()

    /**
     * The volatile fields are written on the worker thread and read from the main thread.
     */
    @Volatile
    var release: UpdateManifest? = null
        private set
    @Volatile
    var phase = "idle"
        private set
    @Volatile
    var progress = 0
        private set
    @Volatile
    var message = "已内置官方下载站点，打开应用时会自动检查新版"
        private set
    /**
     * The value -1 means no download is queued; it is persisted under "download_id".
     */
    private var downloadId = -1L

    private val prefs get() = app.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
    private val downloads get() = app.getSystemService(DownloadManager::class.java)
    /**
     * A missing or blank stored value falls back to DEFAULT_SOURCE.
     */
    val source: String get() = prefs.getString("source", "").orEmpty().ifBlank { DEFAULT_SOURCE }
    val current: PackageInfo
        get() = app.packageManager.getPackageInfo(
            app.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES,
        )
    /**
     * The verified copy lives in internal storage; the staging file lives in the external files
     * dir, where DownloadManager writes.
     */
    val readyFile get() = File(app.filesDir, "updates/ready.apk")
    private val stagingFile get() = File(
        app.getExternalFilesDir("updates") ?: error("安装包目录不可用"),
        "download.apk",
    )

    /**
     * Restores state from preferences. The order of the when branches sets priority: an outdated
     * release is dropped first, then a finished file wins over an active download.
     */
    fun init(application: Application) {
        app = application
        downloadId = prefs.getLong("download_id", -1)
        try {
            val pending = prefs.getString("release", "").orEmpty()
            if (pending.isNotEmpty() && source.isNotEmpty()) {
                release = UpdatePolicy.parse(pending, source, app.packageName)
            }
            val available = release
            // A null release counts as version 0, so it always takes the first branch. A stored
            // versionCode of 12 with version 12 installed also clears everything.
            when {
                (available?.versionCode ?: 0L) <= current.longVersionCode -> {
                    clearDownload()
                    release = null
                }
                readyFile.isFile -> {
                    phase = "verify_pending"
                    message = "等待校验已下载的更新"
                }
                downloadId >= 0 -> {
                    phase = "downloading"
                    message = "正在恢复下载进度"
                }
                available != null -> {
                    phase = "available"
                    message = "发现新版 ${available.versionName}"
                }
            }
        } catch (_: Exception) {
            // Any failure while restoring, whether in parsing or in the package lookup, discards
            // the stored download and release.
            clearDownload()
            release = null
            phase = "idle"
        }
    }

    @Throws(URISyntaxException::class)
    fun configure(value: String) {
        // Changing the source during a check, a verification or a download is refused.
        if (checking.get() || verifying.get() || phase == "downloading") error("检查或下载完成后再更改地址")
        val normalized = UpdatePolicy.source(value)
        if (normalized != source) {
            clearDownload()
            release = null
            phase = "idle"
            // The last-check time is reset to zero after a source change, and any release from the
            // old source is discarded.
            prefs.edit().putString("source", normalized).putLong("last_check", 0L).apply()
        }
        message = "更新地址已保存"
    }

    fun autoEnabled() = prefs.getBoolean("auto", true)

    fun setAuto(enabled: Boolean) {
        prefs.edit().putBoolean("auto", enabled).apply()
    }

    /**
     * If manual is false, the check is limited by the auto setting and UpdatePolicy.shouldCheck;
     * done always gets the result on the main thread, or null when there is no newer version or
     * the check fails.
     */
    fun checkForUpdates(manual: Boolean, done: (UpdateManifest?) -> Unit = {}) {
        if (source.isBlank()) {
            if (manual) message = "请先填写更新地址"
            return
        }
        // While a download or a verification is in progress, a check only advances it.
        if (phase in listOf("downloading", "verify_pending", "verifying", "ready")) return poll()
        val now = System.currentTimeMillis()
        if (!manual && (!autoEnabled() || !UpdatePolicy.shouldCheck(now, prefs.getLong("last_check", 0L)))) return
        if (!checking.compareAndSet(false, true)) return
        val address = source
        phase = "checking"
        message = "正在检查新版本…"
        // The timestamp is saved before the request, so a failed check still counts toward
        // throttling.
        prefs.edit().putLong("last_check", now).apply()
        worker.execute {
            var checked: UpdateManifest? = null
            try {
                // A non-HTTPS address fails this cast and ends up in the catch as a generic error.
                val connection = URL(address).openConnection() as HttpsURLConnection
                val json = try {
                    connection.apply {
                        // Redirects are not followed, so a 3xx answer fails the HTTP_OK test
                        // below.
                        instanceFollowRedirects = false
                        connectTimeout = 15_000
                        readTimeout = 15_000
                        useCaches = false
                        setRequestProperty("Cache-Control", "no-cache")
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            throw IllegalArgumentException("更新站点返回 $responseCode，请检查地址和部署状态")
                        }
                    }.inputStream.use(UpdatePolicy::readMetadata)
                } finally {
                    connection.disconnect()
                }
                val manifest = UpdatePolicy.parse(json, address, app.packageName)
                checked = when {
                    // A manifest whose version is not newer, or whose minSdk is above the
                    // device's, clears the stored release; only a usable one is kept and returned.
                    manifest.versionCode <= current.longVersionCode -> {
                        release = null
                        phase = "idle"
                        prefs.edit().remove("release").apply()
                        message = "当前已是最新版本"
                        null
                    }
                    manifest.minSdk > Build.VERSION.SDK_INT -> {
                        release = null
                        phase = "idle"
                        prefs.edit().remove("release").apply()
                        message = "新版需要更高版本的 Android，当前版本可继续使用"
                        null
                    }
                    else -> {
                        release = manifest
                        phase = "available"
                        message = "发现新版 ${manifest.versionName}"
                        prefs.edit().putString("release", manifest.json().toString()).apply()
                        manifest
                    }
                }
            } catch (e: Exception) {
                // A failed check keeps an earlier release available, if there is one.
                phase = if (release == null) "idle" else "available"
                message = "检查失败：${e.friendly()}"
            } finally {
                checking.set(false)
                main.post { done(checked) }
            }
        }
    }

    @Throws(JSONException::class)
    fun download(approved: UpdateManifest) {
        // The approved manifest must equal the current release, so the user cannot start the
        // download of a version they did not confirm.
        if (checking.get() || verifying.get() || phase == "downloading") error("更新正在处理中")
        val manifest = release ?: error("请先检查新版本")
        if (manifest != approved) error("版本信息已变化，请重新确认下载")
        if (manifest.versionCode <= current.longVersionCode) error("已安装此版本")
        clearDownload()
        // Any earlier download and file are removed before the new request is queued.
        val target = stagingFile.apply { parentFile?.mkdirs() }
        downloadId = downloads.enqueue(
            DownloadManager.Request(Uri.parse(manifest.apkUrl))
                .setTitle("同行守望 ${manifest.versionName}")
                .setDescription("下载完成后在应用中确认安装")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverRoaming(false)
                .setDestinationUri(Uri.fromFile(target)),
        )
        // The id and the release are persisted so that init can resume polling after a restart.
        prefs.edit().putLong("download_id", downloadId).putString("release", manifest.json().toString()).apply()
        progress = 0
        phase = "downloading"
        message = "正在下载，支持 Wi-Fi 和移动数据"
    }

    fun cancel() {
        // Cancelling is ignored during verification, so the worker never loses the file it is
        // reading.
        if (verifying.get()) return
        clearDownload()
        phase = if (release == null) "idle" else "available"
        message = "下载已取消，可重新下载"
    }

    /**
     * Removal failures are swallowed; afterwards no download id, stored release, ready file or
     * staging file remains.
     */
    private fun clearDownload() {
        if (downloadId >= 0) {
            try {
                downloads.remove(downloadId)
            } catch (_: Exception) {
            }
        }
        downloadId = -1
        prefs.edit().remove("download_id").remove("release").apply()
        readyFile.delete()
        try {
            stagingFile.delete()
        } catch (_: Exception) {
        }
    }

    fun poll() {
        // A ready file found by init is validated in place, without copying.
        if (phase == "verify_pending") return verify(readyFile, false)
        if (phase != "downloading" || downloadId < 0 || verifying.get()) return
        try {
            downloads.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
                if (cursor == null || !cursor.moveToFirst()) {
                    phase = "available"
                    message = "下载记录不存在，请重新下载"
                    return
                }
                val downloaded = cursor.long("bytes_so_far")
                val expected = release?.size ?: 0L
                // Receiving more bytes than the manifest size cancels the download at once.
                if (downloaded > expected) {
                    clearDownload()
                    phase = "available"
                    message = "下载大小超过版本信息，已取消，请检查发布文件"
                    return
                }
                when (cursor.long("status").toInt()) {
                    DownloadManager.STATUS_PAUSED -> message = "下载已暂停，等待网络或系统恢复"
                    // A finished download is copied from staging into internal storage before it
                    // is validated.
                    DownloadManager.STATUS_SUCCESSFUL -> verify(stagingFile, true)
                    DownloadManager.STATUS_FAILED -> {
                        phase = "available"
                        message = "下载失败（${cursor.long("reason")}），请检查网络和存储后重试"
                    }
                    else -> {
                        // For example, 500,000 of 2,000,000 bytes gives 25. The value is capped at
                        // 99, so only a passed verification shows 100.
                        progress = (downloaded * 100 / (release?.size ?: 1L)).toInt().coerceIn(0, 99)
                        message = "正在下载 $progress%"
                    }
                }
            }
        } catch (e: Exception) {
            phase = "available"
            message = "无法读取下载进度：${e.friendly()}"
        }
    }

    /**
     * Throws if the column is missing from the cursor.
     */
    private fun Cursor.long(column: String) =
        getLong(getColumnIndexOrThrow(column))

    @Throws(NoSuchAlgorithmException::class)
    private fun signers(info: PackageInfo): Set<String> {
        // An archive with no signing info yields an empty set.
        val signatures = info.signingInfo?.apkContentsSigners ?: return emptySet()
        // Each signer certificate becomes a lowercase SHA-256 hex string; masking with 0xff turns
        // byte -1 into "ff", not a negative number.
        return signatures.mapTo(linkedSetOf()) { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun validateApk(file: File, manifest: UpdateManifest) {
        // The payload is checked against the manifest first, then the package name, version and
        // signer sets are compared with the installed app.
        file.inputStream().use { UpdatePolicy.verifyPayload(it, manifest) }
        val candidate = app.packageManager.getPackageArchiveInfo(
            file.absolutePath,
            PackageManager.GET_SIGNING_CERTIFICATES,
        ) ?: error("文件不是有效的 Android 安装包")
        val installed = current
        UpdatePolicy.verifyIdentity(
            manifest,
            installed.longVersionCode,
            candidate.packageName,
            candidate.longVersionCode,
            signers(candidate),
            signers(installed),
        )
    }

    private fun verify(file: File, copyFromDownload: Boolean) {
        // If the flag is already held, the call returns; without a release, it releases the flag
        // and goes idle.
        if (!verifying.compareAndSet(false, true)) return
        val manifest = release ?: run {
            verifying.set(false)
            phase = "idle"
            return
        }
        phase = "verifying"
        message = "正在校验安装包与签名…"
        worker.execute {
            try {
                if (copyFromDownload) {
                    // The size must match exactly before copying; a short or padded file never
                    // reaches readyFile.
                    require(file.length() == manifest.size) { "下载文件大小不符，请重新下载" }
                    readyFile.parentFile?.mkdirs()
                    file.copyTo(readyFile, overwrite = true)
                }
                validateApk(readyFile, manifest)
                progress = 100
                phase = "ready"
                message = "校验通过，可以覆盖安装 ${manifest.versionName}"
            } catch (e: Exception) {
                // Any failure deletes the ready copy, so a later poll cannot install a file that
                // was rejected.
                readyFile.delete()
                phase = "available"
                message = "校验失败：${e.friendly()}"
            } finally {
                verifying.set(false)
            }
        }
    }

    fun prepareInstall(done: (Boolean) -> Unit) {
        val manifest = release ?: return
        // Runs only from "ready" and only if no verification is running, then validates the file
        // again right before installing; done receives false if validation fails.
        if (phase != "ready" || !verifying.compareAndSet(false, true)) return
        phase = "verifying"
        message = "正在确认安装包完整性…"
        worker.execute {
            var ready = false
            try {
                validateApk(readyFile, manifest)
                ready = true
                phase = "ready"
                message = "安装包已就绪"
            } catch (e: Exception) {
                readyFile.delete()
                phase = "available"
                message = "安装校验失败：${e.friendly()}"
            } finally {
                verifying.set(false)
                main.post { done(ready) }
            }
        }
    }

    /**
     * IllegalArgumentException and IllegalStateException, thrown by require and error, show their
     * own message; other exceptions show only their class name.
     */
    private fun Exception.friendly() = when (this) {
        is IllegalArgumentException, is IllegalStateException -> message ?: "更新数据无效"
        else -> "网络或文件暂时不可用（${javaClass.simpleName}），可稍后重试"
    }
}
