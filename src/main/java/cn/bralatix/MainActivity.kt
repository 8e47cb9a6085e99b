/*
 * Draws every screen of the app in code and sends the user's taps to work on one background
 * thread. Each show method calls screen(), which clears the per-screen fields (top, live, nearby,
 * map, redraw) before building a new page, so only the screen shown last answers the ticker and
 * failed actions. The ticker runs between onResume and onPause and calls redraw each second. On
 * the team screen, when no monitoring service is active, it also starts a refresh at most every
 * ten seconds. Results from the system (permissions, enabling Bluetooth, the export file) come
 * back through the request codes in the companion.
 */
package cn.bralatix

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * The open search for nearby teams. It is closed and cleared on going home and on destroy, and
     * a failed action on the search screen starts it again.
     */
    var discovery: TeamDiscovery? = null
    /**
     * An elapsed-realtime moment compared by the search button; before it, a search request only
     * shows a toast. This class reads it but never sets it.
     */
    var nextManualSearch = 0L

    /**
     * One thread, so background actions run one at a time, in the order they were queued.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The action waiting for the permission dialog's answer. It is cleared before it runs, so a
     * repeated result cannot run it twice.
     */
    private var afterPermissions: (() -> Unit)? = null
    // The screen that the ticker and a failed background action draw again; forms keep what was typed.
    private var redraw: () -> Unit = {}
    /**
     * True only on the home and team screens, where Back leaves the activity; every other screen
     * goes back to one of these two.
     */
    private var top = false
    /**
     * The containers of the current screen. Each is non-null only while its screen is shown, and
     * that is how the ticker and the renderers tell which screen is up.
     */
    private var live: LinearLayout? = null
    private var nearby: LinearLayout? = null
    private var map: TeamMapView? = null
    /**
     * The elapsed-realtime moment of the next self refresh. It starts at 0, so the first tick on
     * the team screen refreshes at once.
     */
    private var nextRefresh = 0L
    /**
     * The history chosen for export, kept while the file picker is open, until onActivityResult
     * writes it.
     */
    private var exportKey = ""

    private val ticker = object : Runnable {
        override fun run() {
            // Without the service nothing else syncs, so the team screen refreshes itself.
            if (live != null && !State.serviceActive && SystemClock.elapsedRealtime() >= nextRefresh) {
                // This is set before the refresh is queued, so ticks during a slow refresh queue
                // no more: a refresh at 50 000 ms allows the next one at 60 000 ms.
                nextRefresh = SystemClock.elapsedRealtime() + 10_000
                background(PendingExitOrSnapshot, ShowTeamSessionGuard(this@MainActivity))
            }
            redraw()
            // The ticker posts itself again every second; onPause removes it, so a paused activity
            // stops ticking.
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A stored session means this phone is still in a team, so the app opens on the team
        // screen.
        if (Store.get("session").isNotBlank()) showTeam() else showHome()
        AppUpdates.checkForUpdates(false)
    }

    override fun onResume() { super.onResume(); handler.post(ticker) }
    override fun onPause() { handler.removeCallbacks(ticker); super.onPause() }
    override fun onDestroy() { discovery?.close(); discovery = null; super.onDestroy() }

    @Deprecated("Back is handled by the screens themselves")
    override fun onBackPressed() {
        // From any screen that is not top, Back returns to the team screen if a session is stored,
        // and otherwise goes home.
        if (top) super.onBackPressed() else if (Store.get("session").isNotBlank()) showTeam() else showHome()
    }

    /**
     * Runs action on the one background thread; then runs on the main thread after a success.
     */
    fun background(action: () -> Unit, then: () -> Unit = BackgroundAction) {
        // The then block runs on the main thread only if the action returned without an exception.
        worker.execute {
            try {
                action()
                handler.post { then() }
            } catch (e: Exception) {
                // ApiException and argument or state errors show their own message, or a fixed
                // text if they have none; any other exception shows its class name.
                val text = when (e) {
                    is ApiException, is IllegalArgumentException, is IllegalStateException -> e.message ?: "操作失败"
                    else -> "操作失败（${e.javaClass.simpleName}），请稍后重试"
                }
                // A join closes the search first; if it fails on the search screen, the search starts again.
                handler.post { toast(text); if (nearby != null && discovery == null) beginDiscovery(); redraw() }
            }
        }
    }

    /**
     * Long toast, shown on the calling thread.
     */
    fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    /**
     * Refused permissions still let the action run; monitoring then reports what is missing.
     */
    fun permissionsThen(action: () -> Unit) {
        // Location, notifications and BluetoothReadiness's permissions; only those not yet granted
        // are requested.
        val missing = (arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS) + BluetoothReadiness.permissions)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // With nothing missing, the action runs at once and no dialog appears.
        if (missing.isEmpty()) return action()
        // Only one action is kept: a second request before the answer replaces the first.
        afterPermissions = action
        requestPermissions(missing.toTypedArray(), PERMISSIONS)
    }

    override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, permissions, results)
        // The action runs whatever the user chose; the results are not checked.
        if (code == PERMISSIONS) afterPermissions?.also { afterPermissions = null }?.invoke()
    }

    fun armMonitor() {
        val session = Store.get("session")
        // With no session, or with an exit still waiting to be delivered, monitoring stays off.
        if (session.isBlank() || Store.get("pending_exit").isNotBlank()) return
        // Records which session asked for monitoring; the team screen shows the stop button only
        // while this equals the current session and the service is active.
        Store.put("monitor_requested", session)
        if (DirectApi.isHost()) background(ArmMonitorAction)
        startForegroundService(Intent(this, MonitorService::class.java))
        redraw()
    }

    private fun screen(title: String): LinearLayout {
        // Clears the state of the previous screen, so the ticker and failed actions no longer draw
        // into views that are gone.
        top = false; live = null; nearby = null; map = null; redraw = {}
        return page(title)
    }

    /**
     * A single-line, full-width field whose hint is its label; number limits the keyboard to
     * digits.
     */
    private fun addField(root: LinearLayout, hint: String, value: String = "", number: Boolean = false): EditText = EditText(this).apply {
        this.hint = hint; setText(value); setSingleLine(true); if (number) inputType = InputType.TYPE_CLASS_NUMBER; root.addView(this, LinearLayout.LayoutParams(-1, -2))
    }

    fun showHome() {
        // Going home ends any search that is still open.
        discovery?.close(); discovery = null
        val root = screen("同行守望")
        top = true
        addText(root, "领队手机建队：队员通过蓝牙或同一 Wi-Fi 加入", 20f)
        val nick = addField(root, "我的昵称", Store.get("nickname"))
        val name = addField(root, "队伍名称")
        val threshold = addField(root, "距离阈值（100～2000 米）", "200", true)
        addButton(root, "创建队伍", HomeCreateClick(nick, name, threshold, this))
        addButton(root, "搜索附近队伍", HomeSearchClick(this))
        addText(root, "互联网队伍服务", 20f)
        val server = addField(root, "https://192.168.1.20:8443", Store.get("server"))
        addButton(root, "连接服务", CloudConnectClick(server, this))
        // The internet team screen is offered only once a token is stored.
        if (Store.secretGet("token").isNotBlank()) addButton(root, "创建或加入互联网队伍") { showCloudHome() }
        addButton(root, "活动历史") { showHistory() }
        addButton(root, "应用更新") { startActivity(Intent(this, AppUpdateActivity::class.java)) }
    }

    fun showCloudHome() {
        val root = screen("互联网队伍")
        addText(root, Store.get("server"), 14f)
        addText(root, "创建队伍", 20f)
        val nick = addField(root, "我的昵称", Store.get("nickname"))
        val name = addField(root, "活动名称")
        val threshold = addField(root, "距离阈值（100～2000 米）", "200", true)
        addButton(root, "创建", CloudCreateClick(nick, name, threshold, this))
        addText(root, "加入队伍", 20f)
        val joinNick = addField(root, "我的昵称", Store.get("nickname"))
        val code = addField(root, "6 位邀请码", number = true)
        addButton(root, "加入", CloudJoinClick(joinNick, code, this))
        addButton(root, "返回") { showHome() }
    }

    fun showSearch() {
        val root = screen("附近队伍")
        nearby = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { root.addView(it) }
        addButton(root, "重新搜索") {
            // Searches made before nextManualSearch are refused with a toast.
            if (SystemClock.elapsedRealtime() < nextManualSearch) toast("刚刚搜索过，请稍后再试") else ManualSearch(this)()
        }
        val address = addField(root, "领队地址 IP:端口")
        addButton(root, "按地址添加队伍") {
            // Adding by address works only while a search is open; RenderNearby follows on the
            // main thread after a success.
            discovery?.let { background(AddAddress(it, address.text.toString()), RenderNearby(this)) }
        }
        addButton(root, "返回") { showHome() }
        // A search still open from an earlier visit keeps running.
        if (discovery == null) beginDiscovery()
        redraw = ::renderNearby
        renderNearby()
    }

    fun beginDiscovery() {
        // Bluetooth joins the search only when its readiness is READY; the search starts at once.
        discovery = TeamDiscovery(this, BluetoothReadiness.read(this) == BluetoothReadiness.Status.READY).also { it.start() }
    }

    fun renderNearby() {
        // The method returns without drawing when the search screen or the search is gone.
        val box = nearby ?: return
        val found = discovery ?: return
        box.removeAllViews()
        addText(box, found.statusText(), 14f)
        // Names of teams heard only over Bluetooth are read here; resolve spaces its own retries.
        found.teams.values.forEach(found::resolve)
        found.teams.values.sortedWith(NearbyTeamComparator()).forEach { team ->
            val info = team.info
            // A team whose info has not arrived is labelled by the first six characters of its
            // key, so key abcdef123 shows as 队伍 abcdef.
            addButton(box, if (info == null) "队伍 ${team.key.take(6)} · 正在读取名称" else "${info.optString("name")} · 领队 ${info.optString("leader_name")}") { askJoin(team) }
        }
    }

    private fun askJoin(team: NearbyTeam) {
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val nick = addField(form, "我的昵称", Store.get("nickname"))
        val code = addField(form, "6 位邀请码", number = true)
        AlertDialog.Builder(this).setTitle("申请加入 ${team.info?.optString("name") ?: "队伍"}").setView(form)
            .setNegativeButton("取消", null)
            .setPositiveButton("申请加入") { _, _ ->
                val nickname = nick.text.toString().trim(); val invitation = code.text.toString().trim()
                // Both fields must be filled; the join request then waits for the permission
                // dialog.
                if (nickname.isBlank() || invitation.isBlank()) toast("请填写昵称和邀请码") else permissionsThen(JoinTeamRequest(this, team, nickname, invitation))
            }
            .show()
    }

    fun showTeam() {
        val root = screen("队伍")
        top = true
        live = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { root.addView(it) }
        // The map is 340 dp tall, converted to pixels: at density 2 that is 680 px.
        map = TeamMapView(this).apply { onMemberTap = ::tapMember }
            .also { root.addView(it, LinearLayout.LayoutParams(-1, (340 * resources.displayMetrics.density).toInt())) }
        redraw = ::renderLive
        renderLive()
    }

    private fun tapMember(id: String) {
        // Only the leader's taps on the map act.
        if (!State.leader()) return
        // A member with an open request gets it acknowledged; any other member gets MapTapRemind.
        val request = openAttention().firstOrNull { it.optString("sender") == id }
        if (request != null) background(MapTapAck(request), MapTapRenderLive(this))
        else background(MapTapRemind(id), MapTapRemindDone(this))
    }

    /**
     * Empty when there is no snapshot or no attention array.
     */
    private fun openAttention(): List<JSONObject> = State.snapshot?.optJSONArray("attention")?.objects().orEmpty()
        .filter { it.optString("status") in listOf("sent", "delivered") }

    fun renderLive() {
        val box = live ?: return
        // A background action may clear the session; the team screen then gives way to home.
        if (Store.get("session").isBlank()) return showHome()
        box.removeAllViews()
        val snapshot = State.snapshot
        val leader = State.leader()
        val me = State.me()
        addText(box, snapshot?.optString("name").orEmpty().ifBlank { "队伍" }, 22f)
        // The threshold shows 200 both when the field is missing and when there is no snapshot.
        addText(box, "活动${if (snapshot?.optString("status") == "ended") "已结束" else "进行中"} · 阈值 ${snapshot?.optInt("threshold_m", 200) ?: 200} 米\n" +
            "我是${if (leader) "领队" else "队员"} · ${HistoryJournal.membership(me?.optString("status") ?: "unknown")}")
        val notes = mutableListOf(Wire.availability(this), State.networkMessage, State.bluetoothMessage, State.locationMessage)
        if (DirectApi.enabled()) notes += listOf(DirectApi.channel) + DirectApi.localAddresses().map { "领队地址 $it" }
        if (History.error.isNotBlank()) notes += History.error
        addText(box, notes.joinToString("\n"), 14f)
        if (leader) {
            addText(box, "邀请码 ${Store.get("invite").ifBlank { "尚未取得" }}", 20f)
            addButton(box, "更换邀请码") { background(FetchInviteCode, ExitRenderLive(this)) }
        }
        for (member in State.members()) {
            val id = member.optString("id")
            val assessment = State.assessments[id]
            addText(box, "${member.optString("nickname")} · ${if (member.optString("role") == "leader") "领队" else "队员"} · ${HistoryJournal.membership(member.optString("status"))}" +
                (assessment?.let { a -> "\n${a.title}：${a.explanation}" + (a.distance?.let { " · 约 ${it.toInt()} 米" } ?: "") } ?: ""))
            // The leader sees Approve for pending members and Remove for active ones, but never
            // for their own row; other statuses get no button.
            if (leader && id != State.myId()) when (member.optString("status")) {
                "pending" -> addButton(box, "批准 ${member.optString("nickname")}") { background(ApproveMember(id), ExitRenderLive(this)) }
                "active" -> addButton(box, "移除 ${member.optString("nickname")}", RemoveMemberRequest(this, id))
            }
        }
        val attention = openAttention()
        if (leader) attention.forEach { item ->
            val sender = State.members().firstOrNull { it.optString("id") == item.optString("sender") }?.optString("nickname") ?: "队员"
            addButton(box, "确认收到 $sender 的关注请求") { background(AttentionAck(item.getString("id")), ExitRenderLive(this)) }
        } else {
            // The order matters. An open request of their own can be cancelled. A request still
            // waiting in pending_attention only shows text. Otherwise only an active member may
            // ask.
            val own = attention.firstOrNull { it.optString("sender") == State.myId() }
            when {
                own != null -> addButton(box, "取消关注请求", AttentionCancelRequest(own.getString("id"), this))
                Store.get("pending_attention").isNotBlank() -> addText(box, "关注请求等待发送")
                me?.optString("status") == "active" -> addButton(box, "请求领队关注") {
                    // The request is only queued with a random id and its creation time, and the
                    // screen is drawn again to show it waiting.
                    Store.put("pending_attention", JSONObject().put("id", UUID.randomUUID().toString()).put("created_at", System.currentTimeMillis()).toString())
                    renderLive()
                }
            }
        }
        // An undelivered exit hides the normal controls, leaving only a retry or a local close.
        if (Store.get("pending_exit").isNotBlank()) {
            addText(box, "退出请求尚未送达领队或服务")
            addButton(box, "重试退出") { background(LivePendingExit, LiveShowHome(this)) }
            addButton(box, "仅本机关闭", ClearSessionShowHome(this))
        } else {
            val session = Store.get("session")
            // The stop button needs both the request for this session and a running service;
            // otherwise the button resumes monitoring after the permissions.
            if (Store.get("monitor_requested") == session && State.serviceActive) addButton(box, "停止自动监测", StopMonitor(this))
            else addButton(box, "恢复自动监测") { permissionsThen { armMonitor() } }
            if (BluetoothReadiness.read(this) == BluetoothReadiness.Status.OFF) addButton(box, "开启蓝牙") {
                startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ENABLE_BLUETOOTH)
            }
            addButton(box, "立即同步") { background(SnapshotUnlessExiting, ExitRenderLive(this)) }
            addButton(box, if (leader) "结束活动" else "退出队伍") {
                AlertDialog.Builder(this).setTitle(if (leader) "结束本次活动？" else "退出队伍？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定") { _, _ -> ExitActivityAction(leader, this, if (leader) "end" else "leave")() }
                    .show()
            }
        }
        // Asks the map to draw again, so it follows the fresh state.
        map?.invalidate()
    }

    private fun showHistory() {
        val root = screen("活动历史")
        // These boxes carry the worker thread's result to the then block, which runs only after
        // the load succeeded.
        val records = Ref.ObjectRef<List<JSONObject>>()
        background(LoadHistoryRecords(records)) {
            if (records.element.isEmpty()) addText(root, "还没有活动记录")
            records.element.forEach {
                addButton(root, "${it.optString("name")} · ${HistoryJournal.status(it)}\n${it.optInt("event_count")} 条记录 · ${time(it.optLong("last_recorded_at_ms"))}", OpenHistoryRecord(this, it))
            }
            // The history screen is not top, so Back goes on to the team screen or home.
            addButton(root, "返回") { onBackPressed() }
        }
    }

    fun showHistoryDetail(key: String, limit: Int = 100) {
        val record = Ref.ObjectRef<JSONObject>()
        // The screen is built only after the load, so a failed load leaves the previous screen up.
        background(LoadHistoryRecord(record, key)) {
            val value = record.element
            val root = screen(value.optString("name"))
            addText(root, "${HistoryJournal.status(value)} · 领队 ${value.optString("leader_name")} · 阈值 ${value.optInt("threshold_m", 200)} 米")
            val events = value.getJSONArray("events").objects()
            // Newest first: 250 events with limit 100 show events 151–250, the latest at the top,
            // and add a button for the earlier ones.
            events.takeLast(limit).asReversed().forEach {
                addText(root, "${time(it.optLong("recorded_at_ms"))} · ${it.optString("title")} · ${it.optString("source")}", 14f)
            }
            if (events.size > limit) addButton(root, "更早的记录", ShowDetailMore(this, key, limit))
            addButton(root, "刷新", ShowDetailAgain(this, key, limit))
            addButton(root, "导出", ExportHistory(this, key))
            addButton(root, "返回") { showHistory() }
        }
    }

    /**
     * A new formatter on each call, in local time.
     */
    private fun time(ms: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date(ms))

    fun exportHistory(key: String) {
        exportKey = key
        startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/json").putExtra(Intent.EXTRA_TITLE, "bralatix-history.json"), EXPORT)
    }

    @Deprecated("Activity results of a plain Activity")
    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        super.onActivityResult(code, result, data)
        // Only an accepted request to turn Bluetooth on redraws.
        if (code == ENABLE_BLUETOOTH && result == RESULT_OK) BluetoothEnabledRender(this)()
        val uri = data?.data
        // A cancelled picker, or one that returns no uri, writes nothing.
        if (code == EXPORT && result == RESULT_OK && uri != null) {
            // The key is copied before the action is queued, so a later export choice cannot
            // change which history this file gets.
            val key = exportKey
            background({ contentResolver.openOutputStream(uri)!!.use { it.write(History.export(key).toByteArray()) } }) { toast("活动历史已导出") }
        }
    }

    companion object {
        /**
         * Request codes that tell apart the permission, Bluetooth and export results.
         */
        private const val PERMISSIONS = 1
        private const val ENABLE_BLUETOOTH = 2
        private const val EXPORT = 3
    }
}
