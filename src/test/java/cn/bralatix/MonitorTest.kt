/*
 * Tests the monitoring side: the notification's stop action, the rule engine's assessment codes
 * over time, the position and radio gates, the history journal's statuses and file checks, and
 * taps on the team map. The leaderTeam helper sets a LAN address, creates a team and waits until
 * monitoring runs. events() and notes() read back the history event types and notification titles
 * that most assertions check.
 */
package cn.bralatix

import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import cn.bralatix.Phone.click
import cn.bralatix.Phone.texts
import cn.bralatix.Phone.until
import cn.bralatix.host.Host
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MonitorTest {
    @Before fun up() = Phone.fresh()
    @After fun down() = Host.stopServices()

    private fun leaderTeam(): MainActivity {
        Phone.wifi("192.168.1.23/24")
        val activity = Phone.createTeam()
        until("monitoring") { State.running }
        return activity
    }

    /**
     * Needs a current history key; the !! throws NullPointerException when there is none.
     */
    private fun events() = History.get(History.currentKey()!!).getJSONArray("events").objects().map { it.getString("type") }
    /**
     * Titles of every posted notification, with an empty string where a title is missing.
     */
    private fun notes() = shadowOf(Phone.app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString("android.title").orEmpty() }

    @Test fun leaderMonitorsAndStopsFromTheNotification() {
        leaderTeam()
        // Creating a team as leader starts monitoring by itself, and this is logged as both a
        // start and an auto start.
        assertTrue(events().containsAll(listOf("approval_wait_started", "monitor_started", "monitor_auto_started")))
        // Notification 1 carries the stop action; sending its PendingIntent must stop the service
        // and clear the monitoring request.
        val notification = shadowOf(Phone.app.getSystemService(NotificationManager::class.java)).getNotification(1)
        notification.actions.single { it.title == "停止自动监测" }.actionIntent.send()
        until("stopped") { !State.serviceActive }
        assertEquals("", Store.get("monitor_requested"))
        assertTrue(events().contains("monitor_stopped"))
        assertEquals("已停止监测", HistoryJournal.status(History.get(History.currentKey()!!)))
    }

    @Test fun farThenUnreachableThenRecovered() {
        val activity = leaderTeam()
        val member = Member(DirectApi.publicInfo(), Store.get("invite"))
        member.joined(DirectApi.receive(member.joinEnvelope))
        click(activity, "立即同步")
        until("pending") { texts(activity).contains("批准 小李") }
        click(activity, "批准 小李")
        var seq = 0L
        val locations = shadowOf(Phone.app.getSystemService(LocationManager::class.java))
        // Both phones report a position every second while the phone's clock runs.
        fun walk(seconds: Int, memberLat: Double?) = repeat(seconds) {
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 30.0; longitude = 120.0; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            if (memberLat != null) member.request("/v1/sessions/${Store.get("session")}/telemetry", JSONObject().put("seq", ++seq)
                .put("health", JSONObject().put("monitoring", true))
                .put("location", JSONObject().put("latitude", memberLat).put("longitude", 120.0).put("accuracy_m", 5.0).put("age_ms", 0)
                    .put("sample_id", "s$seq").put("captured_at", System.currentTimeMillis()).put("provider", "gps")))
            Phone.pass(1_000)
        }
        until("approved") { State.members().any { it.optString("status") == "active" && it.getString("id") == member.uid } }
        // 0.01° of latitude is about 1.1 km north, so after 45 s there the member is assessed far.
        walk(45, 30.01)
        assertEquals("far", State.assessments[member.uid]?.code)
        assertTrue(notes().contains("小李 · 距离较远"))
        // 62 silent seconds make the member unreachable.
        walk(62, null)
        assertEquals("unreachable", State.assessments[member.uid]?.code)
        assertTrue(notes().contains("小李 · 暂时联系不上"))
        // Back at the leader's position, 36 s carries the member through recovery to within.
        walk(36, 30.0)
        assertEquals("within", State.assessments[member.uid]?.code)
        assertTrue(notes().contains("小李 · 联系已恢复"))
        val codes = History.get(History.currentKey()!!).getJSONArray("events").objects()
            .filter { it.getString("type") == "assessment" }.map { it.getJSONObject("details").getString("code") }
        // Assessment codes may repeat, so only the order of their first appearances is checked.
        assertEquals(listOf("far", "unreachable", "recovering", "within"), codes.filter { it in listOf("far", "unreachable", "recovering", "within") }.distinct())
    }

    @Test fun rulesJudgeEachBranch() {
        val near = Fix(30.0, 120.0, 5.0, 1_000)
        // The defaults describe a healthy phone, heard over the network 1_000 ms ago, with both
        // fixes at the same point, so each call below changes only what it names.
        fun judge(ble: Long? = null, net: Long? = 1_000, rssi: Double? = null, weak: Boolean = false, healthy: Boolean = true,
                  local: Fix? = near, remote: Fix? = near, threshold: Double = 200.0) =
            Rules().evaluate(Evidence(100_000, 0, healthy, ble, net, rssi, weak, local, remote, threshold, "1")).code
        val far = Fix(30.01, 120.0, 5.0, 1_000)
        assertEquals("local_fault", judge(healthy = false))
        assertEquals("ble_visible", judge(ble = 1_000, net = null, remote = null))
        assertEquals("weakening", judge(ble = 1_000, weak = true, remote = null))
        assertEquals("position_unknown", judge(remote = null))
        // A fix with 50 m accuracy counts as an unknown position, like having no fix.
        assertEquals("position_unknown", judge(remote = Fix(30.0, 120.0, 50.0, 1_000)))
        // A 40_000 ms network age with no remote fix is waiting; the last line shows that 60_000
        // is unreachable.
        assertEquals("waiting", judge(net = 40_000, remote = null))
        // A strong -50 BLE signal together with a far fix is a conflict rather than far.
        assertEquals("conflict", judge(ble = 1_000, rssi = -50.0, remote = far))
        // A far fix on its own first gives far_pending.
        assertEquals("far_pending", judge(remote = far))
        // 0.0018° of latitude is about 200 m, right at the 200 m threshold, hence boundary.
        assertEquals("boundary", judge(remote = Fix(30.0018, 120.0, 5.0, 1_000)))
        assertEquals("within", judge())
        assertEquals("unreachable", judge(net = 60_000))

        // One Rules instance keeps state across calls, so these steps form a timeline; far_pending
        // at 0 becomes far at 20_000.
        val rules = Rules()
        fun at(t: Long, net: Long?, sequence: String, remote: Fix? = near) = rules.evaluate(Evidence(t, 0, true, null, net, null, false, near, remote, 200.0, sequence)).code
        assertEquals("far_pending", at(0, 1_000, "a", far))
        assertEquals("far", at(20_000, 1_000, "b", far))
        // An empty sequence with a 60_000 ms network age gives unreachable.
        assertEquals("unreachable", at(30_000, 60_000, ""))
        // Contact resumes at 31_000, but within is reported only at 36_000, not at 34_000 even
        // though the sequence has changed.
        assertEquals("recovering", at(31_000, 1_000, "c"))
        assertEquals("recovering", at(33_000, 1_000, "c"))
        assertEquals("recovering", at(34_000, 1_000, "d"))
        assertEquals("within", at(36_000, 1_000, "d"))
    }

    @Test fun policiesAndGates() {
        val now = 100_000L
        val fix = PositionCandidate(30.0, 120.0, 10.0, 90_000)
        // A fresh 10 m fix is used when there is none yet; a mock fix is refused, and so is one 40
        // s old at now = 100_000.
        assertTrue(PositionSelector.use(null, fix, now))
        assertFalse(PositionSelector.use(null, fix.copy(mock = true), now))
        assertFalse(PositionSelector.use(null, fix.copy(elapsed = 60_000), now))
        // Against a current 10 m fix, a newer one may be 12.5 m but not 13 m.
        assertTrue(PositionSelector.use(fix, fix.copy(accuracy = 12.5, elapsed = 91_000), now))
        assertFalse(PositionSelector.use(fix, fix.copy(accuracy = 13.0, elapsed = 91_000), now))
        val older = fix.copy(elapsed = 84_000)
        // When the current fix is 16 s old (84_000), a newer one is taken up to 30 m but not at 31
        // m.
        assertTrue(PositionSelector.use(older, fix.copy(accuracy = 30.0, elapsed = 99_000), now))
        assertFalse(PositionSelector.use(older, fix.copy(accuracy = 31.0, elapsed = 99_000), now))
        // A fix older than the current one is refused.
        assertFalse(PositionSelector.use(fix, fix.copy(elapsed = 89_000), now))

        // Pending status or a false last flag gives WAITING; a left status or the second flag set
        // gives STOPPED.
        assertEquals(MonitoringPolicy.Phase.WAITING, MonitoringPolicy.phase(true, false, false, "pending", true))
        assertEquals(MonitoringPolicy.Phase.WAITING, MonitoringPolicy.phase(true, false, false, "active", false))
        assertEquals(MonitoringPolicy.Phase.MONITORING, MonitoringPolicy.phase(true, false, false, "active", true))
        assertEquals(MonitoringPolicy.Phase.STOPPED, MonitoringPolicy.phase(true, false, false, "left", true))
        assertEquals(MonitoringPolicy.Phase.STOPPED, MonitoringPolicy.phase(true, true, false, "active", true))
        // radioUsable flips between 29_999 and 30_000 in its last argument.
        assertFalse(MonitoringPolicy.radioUsable(true, true, "off", 29_999))
        assertTrue(MonitoringPolicy.radioUsable(true, true, "off", 30_000))

        // After the first restart, the gate refuses at 29_999; at 40_000 it refuses while the last
        // flag is true and allows once it is false.
        val radio = RadioRestartGate()
        assertTrue(radio.allow(0, true, true, false))
        assertFalse(radio.allow(29_999, true, true, false))
        assertFalse(radio.allow(40_000, true, true, true))
        assertTrue(radio.allow(40_000, true, true, false))

        var clock = 0L
        // Thirty takes pass at once, and the next is refused until the supplied clock reaches
        // 60_000.
        val joins = JoinAttemptGate { clock }
        repeat(30) { assertTrue(joins.take()) }
        clock = 59_999
        assertFalse(joins.take())
        clock = 60_000
        assertTrue(joins.take())
    }

    @Test fun journalRecordsStatusesAndRefusesForeignFiles() {
        val dir = Files.createTempDirectory("history").toFile()
        var wall = 1_000L
        // The journal reads wall time from this variable, so the test decides when the close
        // happens.
        val journal = HistoryJournal(dir, wall = { wall })
        // The key is built from mode, server and session id, and it also names the .history file
        // used below.
        val key = HistoryJournal.key("cloud", "https://team.example", "s1")
        val context = JSONObject().put("history_id", key).put("my_id", "me").put("my_name", "小李").put("my_role", "member")
        fun snapshot(status: String, mine: String) = JSONObject().put("name", "夜爬").put("status", status).put("threshold_m", 300)
            .put("members", JSONArray().put(JSONObject().put("id", "me").put("nickname", "小李").put("role", "member").put("status", mine)))
        // The status follows the snapshot: a pending member shows waiting for approval, then
        // active plus start() shows monitoring.
        journal.observe(context, snapshot("active", "pending"))
        assertEquals("等待批准", HistoryJournal.status(journal.get(key)))
        journal.observe(context, snapshot("active", "active"))
        journal.start(key)
        assertEquals("监测中", HistoryJournal.status(journal.get(key)))
        journal.event(key, "assessment", "远", "本机判断", dedupeKey = "a:x", dedupeValue = "far")
        // The same dedupe key and value are logged twice but recorded once, as counted below.
        journal.event(key, "assessment", "远", "本机判断", dedupeKey = "a:x", dedupeValue = "far")
        // recoverInterrupted turns a started, unclosed monitor into an interrupted one.
        journal.recoverInterrupted()
        assertEquals("监测异常中断", HistoryJournal.status(journal.get(key)))
        journal.start(key); wall = 2_000
        journal.close(key, "退出")
        val record = journal.get(key)
        assertEquals("本机已关闭会话", HistoryJournal.status(record))
        val types = record.getJSONArray("events").objects().map { it.getString("type") }
        assertEquals(1, types.count { it == "assessment" })
        assertTrue(types.containsAll(listOf("activity_observed", "member_status", "monitor_started", "monitor_interrupted", "monitor_stopped", "local_session_closed")))
        // An ended team in a later snapshot overrides the local-close status.
        journal.observe(context, snapshot("ended", "active"))
        assertEquals("活动已结束", HistoryJournal.status(journal.get(key)))
        assertEquals("夜爬", journal.export(key, "test").getJSONArray("activities").getJSONObject(0).getString("name"))

        val other = HistoryJournal.key("cloud", "https://team.example", "s2")
        // A record copied under another key's file name must be refused on read with
        // IllegalStateException.
        File(dir, "$key.history").copyTo(File(dir, "$other.history"))
        assertThrows(IllegalStateException::class.java) { HistoryJournal(dir).get(other) }
    }

    @Test fun mapTapNamesTheMemberDrawnThere() {
        // This phone is the leader "lead", and both members were seen just now.
        Store.put("user_id", "lead")
        State.snapshot = JSONObject().put("members", JSONArray()
            .put(JSONObject().put("id", "lead").put("nickname", "老王").put("role", "leader").put("status", "active").put("last_seen_age_ms", 0))
            .put(JSONObject().put("id", "m1").put("nickname", "小李").put("role", "member").put("status", "active").put("last_seen_age_ms", 0)))
        // The view is laid out and drawn before any tap, so taps are matched against what was
        // drawn.
        val map = TeamMapView(Phone.app)
        map.layout(0, 0, 600, 600)
        map.draw(Canvas(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)))
        val tapped = mutableListOf<String>()
        map.onMemberTap = { tapped += it }
        fun tap(x: Float, y: Float) {
            map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
            map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        }
        // A tap just above the centre reports nothing.
        tap(300f, 300f - 8f * map.resources.displayMetrics.density)
        assertTrue(tapped.isEmpty())
        // A 10 px grid search then finds the member, and only that member is ever reported.
        for (x in 0 until 600 step 10) for (y in 0 until 600 step 10) if (tapped.isEmpty()) tap(x.toFloat(), y.toFloat())
        assertEquals(listOf("m1"), tapped)

        // 100 m north of the leader is drawn above the centre.
        State.local = LocalPosition(30.0, 120.0, 5.0, 0, SystemClock.elapsedRealtime(), "fix")
        State.snapshot!!.getJSONArray("members").getJSONObject(1).put("location", JSONObject().put("latitude", 30.0009).put("longitude", 120.0))
        map.draw(Canvas(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)))
        tapped.clear()
        // Only the centre column above y = 290 is scanned, so a hit there places the member above
        // the centre.
        for (y in 0 until 290 step 5) if (tapped.isEmpty()) tap(300f, y.toFloat())
        assertEquals(listOf("m1"), tapped)
    }
}
