/*
 * Robolectric tests that drive the main activity through Phone helpers and then check stored
 * state. They cover the home screen, team creation, the leader's approve, remove, renew and end
 * flow, map-state thresholds, sealed storage, and the history list and export. Each test starts
 * from Phone.fresh() and stops Host services afterwards, so no monitoring or serving outlives a
 * test. Most steps poll with until(...) for the screen or stores to reach the expected state,
 * rather than asserting right after the click.
 */
package cn.bralatix

import android.app.Activity
import android.content.Intent
import android.net.Uri
import cn.bralatix.Phone.click
import cn.bralatix.Phone.texts
import cn.bralatix.Phone.type
import cn.bralatix.Phone.until
import cn.bralatix.host.Host
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Before fun up() = Phone.fresh()
    @After fun down() = Host.stopServices()

    /**
     * Builds a joining member from the leader's public info and current invite, passes its join
     * envelope straight to DirectApi.receive, feeds the reply to joined() and returns the new
     * member's uid, with no network or UI in between.
     */
    private fun memberJoins(nickname: String) = Member(DirectApi.publicInfo(), Store.get("invite"), nickname)
        .also { it.joined(DirectApi.receive(it.joinEnvelope)) }.uid

    /**
     * first{} throws NoSuchElementException when no member has that id, so call this only after
     * the join has reached the leader.
     */
    private fun member(id: String) = State.members().first { it.getString("id") == id }

    @Test fun homeOpens() {
        val home = texts(Phone.start())
        listOf("创建队伍", "搜索附近队伍", "连接服务", "活动历史", "应用更新").forEach { assertTrue(it, home.contains(it)) }
    }

    @Test fun createFormChecksThenMakesTheTeam() {
        val activity = Phone.start()
        type(activity, "我的昵称", "老王")
        type(activity, "距离阈值（100～2000 米）", "200")
        // The threshold is valid but the team name is still empty, so this first create must be
        // refused with the validation toast.
        click(activity, "创建队伍")
        assertEquals("请填写 1～32 字名称和 100～2000 米阈值", Phone.toast())
        type(activity, "队伍名称", "夜爬")
        click(activity, "创建队伍")
        until("team screen") { texts(activity).contains("邀请码 ") }
        assertTrue(DirectApi.isHost() && State.leader())
        assertTrue(InvitationCode.valid(Store.get("invite")))
        assertTrue(texts(activity).contains("邀请码 ${Store.get("invite")}"))
        until("monitoring") { State.running && DirectApi.lanReady() }
        // A fresh start must reopen the team screen with the same invite, so the team outlives the
        // activity that created it.
        assertTrue(texts(Phone.start()).contains("邀请码 ${Store.get("invite")}"))
    }

    @Test fun leaderApprovesRemovesRenewsAndEnds() {
        val activity = Phone.createTeam()
        val id = memberJoins("小李")
        // The pending member only appears on the leader's screen after a sync.
        click(activity, "立即同步")
        until("pending member") { texts(activity).contains("批准 小李") }
        click(activity, "批准 小李")
        until("approved") { member(id).getString("status") == "active" }
        val invite = Store.get("invite")
        click(activity, "更换邀请码")
        // The new invite is checked against the old stored value, because a valid-looking code
        // alone would not prove it changed.
        until("new invite") { Store.get("invite") != invite }
        assertTrue(texts(activity).contains("邀请码 ${Store.get("invite")}"))
        click(activity, "移除 小李")
        until("removed") { member(id).getString("status") == "removed" }
        // End is clicked only once monitoring runs, and Phone.pass(32_000) moves time on before
        // the cleared session is awaited.
        until("monitoring") { State.running }
        click(activity, "结束活动")
        Phone.confirm()
        Phone.pass(32_000)
        until("ended") { Store.get("session").isBlank() && texts(activity).contains("搜索附近队伍") }
        assertEquals("活动已结束", HistoryJournal.status(History.list().first()))
    }

    @Test fun mapStatesFollowTheSyncAge() {
        // The role is fixed to member so each assertion varies one argument; values sit on both
        // sides of each threshold, e.g. 14_999 stays normal while 15_000 drifts.
        fun member(age: Long?, attention: Boolean = false, offline: Boolean = false, status: String = "active") =
            TeamMapModel.classify("member", status, age, attention, offline)
        assertEquals(MapMemberState.MEMBER_NORMAL, member(14_999))
        assertEquals(MapMemberState.MEMBER_DRIFTING, member(15_000))
        assertEquals(MapMemberState.MEMBER_WARNING, member(30_000))
        assertEquals(MapMemberState.MEMBER_STALE, member(60_000))
        assertEquals(MapMemberState.MEMBER_STALE, member(null))
        assertEquals(MapMemberState.MEMBER_OFFLINE, member(120_000))
        assertEquals(MapMemberState.MEMBER_OFFLINE, member(0, offline = true))
        assertEquals(MapMemberState.MEMBER_OFFLINE, member(0, status = "left"))
        // Attention wins even at 200_000 ms, which would otherwise be offline.
        assertEquals(MapMemberState.ATTENTION, member(200_000, attention = true))
        assertEquals(MapMemberState.LEADER_ONLINE, TeamMapModel.classify("leader", "active", 59_999, false, false))
        assertEquals(MapMemberState.LEADER_OFFLINE, TeamMapModel.classify("leader", "active", 60_000, false, false))
        assertEquals(MapMemberState.LEADER_OFFLINE, TeamMapModel.classify("leader", "active", null, false, false))
        // A leader with a fresh 1_000 ms age is still offline once the offline flag is set.
        assertEquals(MapMemberState.LEADER_OFFLINE, TeamMapModel.classify("leader", "active", 1_000, false, true))
    }

    @Test fun storeKeepsSecretsSealedAndCountsOnAcrossRestarts() {
        Store.secretPut("token", "t0ken")
        assertEquals("t0ken", Store.secretGet("token"))
        // Reads the raw preference directly to prove the secret is not stored as plain text.
        val raw = Phone.app.getSharedPreferences("secrets", 0).getString("token", "")!!
        assertFalse(raw.contains("t0ken"))
        Store.remove("token")
        assertEquals("", Store.secretGet("token"))
        // A value that Store did not seal itself must read back as empty rather than be returned.
        Phone.app.getSharedPreferences("secrets", 0).edit().putString("token", "bm61HXVoBMeeNU==").commit()
        assertEquals("", Store.secretGet("token"))
        val first = Store.nextSeq()
        // Re-initialising Store acts as a restart, and the sequence must continue from where it
        // was.
        Store.init(Phone.app)
        assertEquals(first + 1, Store.nextSeq())
    }

    @Test fun historyListsDetailsAndExports() {
        val activity = Phone.createTeam()
        // 120 events force paging: the detail first shows the newest, and older ones appear only
        // after loading earlier records.
        repeat(120) { History.event("test_$it", "事件 $it") }
        Host.stopServices()
        activity.showHome()
        click(activity, "活动历史")
        until("list") { texts(activity).contains("夜爬 · ") }
        click(activity, "夜爬 · ")
        until("detail") { texts(activity).contains("事件 119") }
        // The trailing space keeps "事件 10" from matching events 100 to 109.
        assertFalse(texts(activity).contains("事件 10 "))
        click(activity, "更早的记录")
        until("more") { texts(activity).contains("事件 10 ") }
        click(activity, "导出")
        // Export asks for a target document; the test answers that request with a cache-dir file
        // URI, then reads the JSON the app wrote there.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val file = File(Phone.app.cacheDir, "export.json")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        until("exported") { Phone.toast() == "活动历史已导出" }
        val exported = JSONObject(file.readText()).getJSONArray("activities").getJSONObject(0)
        assertEquals("夜爬", exported.getString("name"))
        assertNotEquals(0, exported.getJSONArray("events").length())
    }
}
