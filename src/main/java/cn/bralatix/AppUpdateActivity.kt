/*
 * Shows the app update screen: the current version, a status line and release notes from
 * AppUpdates, with buttons to check, download, cancel and install, plus an editable update source
 * address. Each button calls into AppUpdates and then calls render, which reads phase, message,
 * release and progress to set the texts and enable or disable the buttons. While the activity is
 * resumed, a 700 ms ticker repeats poll and render. Installing goes through confirmInstall and
 * then installAuthorized, which may first send the user to system settings and set
 * waitingInstallPermission so the ticker can resume the install later.
 */
package cn.bralatix

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.util.Locale

class AppUpdateActivity : Activity() {
    private lateinit var status: TextView
    private lateinit var details: TextView
    private lateinit var progress: ProgressBar
    private lateinit var download: Button
    private lateinit var cancel: Button
    private lateinit var install: Button
    private lateinit var address: EditText
    /**
     * True only between onResume and onPause. installAuthorized and its prepareInstall callback
     * check it so the installer is never started from a screen in the background.
     */
    private var visible = false
    /**
     * Kept across recreation under "waiting_install". It is cleared by the ticker, by onResume
     * when permission is still missing, or when the settings page fails to open.
     */
    private var waitingInstallPermission = false

    private val handler = Handler(Looper.getMainLooper())
    // Refreshes the page and resumes a pending install once the user has granted install permission.
    private val ticker = object : Runnable {
        override fun run() {
            AppUpdates.poll(); render()
            if (waitingInstallPermission && packageManager.canRequestPackageInstalls()) {
                // Phase ready resumes the install. Idle or available means no package is waiting,
                // so the flag is dropped. Other phases, such as downloading or verifying, leave it
                // set for a later tick.
                if (AppUpdates.phase == "ready") { waitingInstallPermission = false; installAuthorized() }
                else if (AppUpdates.phase in listOf("idle", "available")) waitingInstallPermission = false
            }
            // onPause removes this callback and onResume posts it again, so the loop only runs
            // while the screen is in front.
            handler.postDelayed(this, 700)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        waitingInstallPermission = savedInstanceState?.getBoolean("waiting_install") == true
        val root = page("应用更新")
        addText(root, "当前版本 ${AppUpdates.current.versionName} · Android ${Build.VERSION.RELEASE}")
        status = addText(root, AppUpdates.message)
        details = addText(root, "")
        // The bar's max is 100, so AppUpdates.progress is shown as a percentage.
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; root.addView(this, LinearLayout.LayoutParams(-1, -2)) }
        addButton(root, "检查新版本") { AppUpdates.checkForUpdates(true); render() }
        download = addButton(root, "下载更新") {
            val r = AppUpdates.release ?: return@addButton
            AlertDialog.Builder(this).setTitle("下载 ${r.versionName}")
                .setMessage("安装包约 ${"%.1f".format(Locale.ROOT, r.size / 1_048_576.0)} MB，可使用 Wi-Fi 或移动数据。下载后还需确认安装。")
                .setNegativeButton("取消", null)
                .setPositiveButton("同意下载") { _, _ -> try { AppUpdates.download(r) } catch (e: Exception) { toast(e.message ?: "无法开始下载") }; render() }
                .show()
        }
        cancel = addButton(root, "取消下载") { AppUpdates.cancel(); render() }
        install = addButton(root, "安装更新") { confirmInstall() }
        addText(root, "安装会关闭应用，请先停止监测。覆盖安装会保留本机数据，请勿卸载旧版。", 14f)

        addText(root, "更新站点", 20f)
        address = EditText(this).apply { hint = "https://你的站点.pages.dev"; setText(AppUpdates.source); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI; setSingleLine(true); root.addView(this, LinearLayout.LayoutParams(-1, -2)) }
        addButton(root, "保存地址并检查") { save(address.text.toString()) }
        addButton(root, "恢复默认更新站点") {
            save(AppUpdates.DEFAULT_SOURCE)
        }
        addButton(root, "打开官方下载页") {
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppUpdates.DEFAULT_SITE))) }
            catch (_: Exception) { toast("请用浏览器打开 ${AppUpdates.DEFAULT_SITE}") }
        }
        // Each toggle is passed straight to AppUpdates.setAuto; the screen has no separate save
        // step.
        root.addView(Switch(this).apply { setText(R.string.auto_update_check); isChecked = AppUpdates.autoEnabled(); setOnCheckedChangeListener { _, checked -> AppUpdates.setAuto(checked) } })
        addText(root, "已内置下载与更新地址，需要时可以修改。只检查版本信息，下载需要你同意。", 14f)
        addButton(root, "返回") { finish() }
        render()

        val importedSource = intent?.data
        // Only on first creation: a restored instance (savedInstanceState != null) would otherwise
        // show the import dialog again after rotation.
        if (savedInstanceState == null && importedSource?.scheme == "bralatix" && importedSource.host == "updates") {
            // orEmpty turns a missing url parameter into an empty string, so UpdatePolicy.source
            // is called in every case, and anything it throws ends at the toast below.
            val candidate = importedSource.getQueryParameter("url").orEmpty()
            try {
                // The normalized value, not the raw parameter, is what the dialog shows and what
                // gets saved.
                val normalized = UpdatePolicy.source(candidate)
                AlertDialog.Builder(this)
                    .setTitle("配置更新站点")
                    .setMessage("将使用下面的地址检查新版本：\n$normalized\n\n请确认这是活动组织者提供的站点。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("保存并检查") { _, _ ->
                        address.setText(normalized)
                        save(normalized)
                    }
                    .show()
            } catch (_: Exception) {
                toast("更新地址无效，请手动填写")
            }
        }
    }

    /**
     * If configure throws, the field keeps the typed text and no check runs. On success, the field
     * is replaced with AppUpdates.source so it shows the stored form. render runs in both cases.
     */
    private fun save(value: String) { try { AppUpdates.configure(value); address.setText(AppUpdates.source); AppUpdates.checkForUpdates(true) } catch (e: Exception) { toast(e.message ?: "更新地址无效") }; render() }
    private fun toast(value: String) = Toast.makeText(this, value, Toast.LENGTH_LONG).show()
    private fun render() {
        status.text = AppUpdates.message
        details.text = AppUpdates.release?.let { "新版本 ${it.versionName}\n${it.notes}" } ?: ""
        // A release alone is not enough; download stays disabled unless the phase is exactly
        // available.
        download.isEnabled = AppUpdates.release != null && AppUpdates.phase == "available"
        install.isEnabled = AppUpdates.phase == "ready"
        cancel.isEnabled = AppUpdates.phase == "downloading"
        progress.progress = AppUpdates.progress
        // The bar stays visible through verifying and ready. During verifying it becomes
        // indeterminate, since no percentage applies.
        progress.visibility = if (AppUpdates.phase in listOf("downloading", "verifying", "ready")) View.VISIBLE else View.GONE
        progress.isIndeterminate = AppUpdates.phase == "verifying"
    }

    private fun monitoring(): Boolean {
        // Any of the three signals blocks installing; a non-blank monitor_requested entry counts
        // even when no service is running. The dialog is a side effect, so callers only need to
        // return.
        val on = State.serviceActive || State.running || Store.get("monitor_requested").isNotBlank()
        if (on) AlertDialog.Builder(this).setTitle("请先停止监测").setMessage("正在监测或等待审批。请返回队伍页停止监测，或结束本次活动，再安装更新。").setPositiveButton("知道了", null).show()
        return on
    }
    private fun confirmInstall() {
        if (monitoring()) return
        AlertDialog.Builder(this).setTitle("覆盖安装更新").setMessage("安装会关闭当前应用，本机历史记录将保留。随后还需在 Android 安装界面确认。")
            .setNegativeButton("稍后", null).setPositiveButton("继续安装") { _, _ -> installAuthorized() }.show()
    }
    private fun installAuthorized() {
        if (!visible || monitoring()) return
        if (!packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(this)
                .setTitle("允许安装应用更新")
                .setMessage("首次需要在系统设置中允许“同行守望”安装应用。开启后返回，将继续安装本次更新。")
                .setNegativeButton("取消", null)
                .setPositiveButton("去授权") { _, _ ->
                    try {
                        // Set before startActivity so the flag is already true when this activity
                        // pauses and onSaveInstanceState stores it.
                        waitingInstallPermission = true
                        startActivity(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
                        )
                    } catch (_: Exception) {
                        waitingInstallPermission = false
                        toast("无法打开授权页面，请在系统设置中允许本应用安装更新")
                    }
                }
                .show()
            return
        }
        AppUpdates.prepareInstall { valid ->
            if (!valid || !visible || isFinishing || isDestroyed || monitoring()) return@prepareInstall
            try {
                val uri = Uri.parse("content://$packageName.updates/ready.apk")
                // The read grant flag together with ClipData lets the installer open the content
                // URI under the packageName.updates authority.
                startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).apply { clipData = ClipData.newRawUri("安装更新", uri) })
            } catch (_: Exception) { toast("无法打开系统安装器，请稍后重试，或通过下载页安装") }
        }
    }

    /**
     * The ticker posted here runs only after this check. If the user came back without granting
     * permission, the flag is cleared so the install is not retried later.
     */
    override fun onResume() { super.onResume(); visible = true; handler.post(ticker); if (waitingInstallPermission && !packageManager.canRequestPackageInstalls()) { waitingInstallPermission = false; toast("尚未授权安装；已下载的安装包会保留") } }
    /**
     * visible is cleared first so a pending prepareInstall callback sees the pause.
     */
    override fun onPause() { visible = false; handler.removeCallbacks(ticker); super.onPause() }
    override fun onSaveInstanceState(outState: Bundle) { outState.putBoolean("waiting_install", waitingInstallPermission); super.onSaveInstanceState(outState) }
}
