/*
 * Draws a radial map of the active team centred on the leader, placing each other member by
 * bearing from the leader and pushing them outward by sync state, and reports a tapped member's
 * id. Each onDraw reads State, classifies members through TeamMapModel.classify, draws rings,
 * dashed warning circles and markers, and refills a fixed pool of hit boxes that onTouchEvent
 * scans on release. A self-reposting ticker invalidates every 180 ms so pulsing alphas advance.
 * One shared Paint is mutated by each draw helper, so each helper sets the colour and style it
 * needs before drawing.
 */
package cn.bralatix

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.json.JSONObject
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class TeamMapView(context: Context): View(context) {
    /**
     * Invoked from performClick only after a tap lands inside a member's hit box; receives that
     * member's id.
     */
    var onMemberTap: ((String) -> Unit)? = null
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dash = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.5f * density; pathEffect = DashPathEffect(floatArrayOf(8f*density,6f*density), 0f) }
    /**
     * Elapsed-realtime of the last tick; alphaPulse uses it as the sine phase.
     */
    private var pulse = 0L
    private data class Hit(var id: String = "", var left: Float = 0f, var top: Float = 0f, var right: Float = 0f, var bottom: Float = 0f)
    /**
     * Twenty reused boxes refilled on each draw; hitCount says how many are valid, and members
     * past the twentieth are drawn but cannot be tapped.
     */
    private val hitPool = Array(20) { Hit() }
    private var hitCount = 0
    private var downX = 0f; private var downY = 0f
    /**
     * Carries the hit id from onTouchEvent to performClick, which clears it before invoking the
     * callback.
     */
    private var pendingTapId = ""
    /**
     * Software rendering lets the shadow layers set on circles in drawFlag and drawMember render.
     */
    init { setLayerType(LAYER_TYPE_SOFTWARE, null); setBackgroundColor(Color.rgb(248,251,252)); contentDescription = "队伍实时分布图，点击异常队员可提醒立即同步" }
    /**
     * Reposts itself every 180 ms; it is started on attach and removed on detach, so it stops
     * running once the view leaves the window.
     */
    private val ticker = object : Runnable { override fun run() { pulse = SystemClock.elapsedRealtime(); invalidate(); postDelayed(this, 180) } }
    override fun onAttachedToWindow() { super.onAttachedToWindow(); post(ticker) }
    override fun onDetachedFromWindow() { removeCallbacks(ticker); super.onDetachedFromWindow() }
    private fun dp(v: Float) = v * density
    private fun age(member: JSONObject) = State.memberAge(member)
    /**
     * True when the snapshot's attention array holds an entry from this sender whose status is
     * sent or delivered; a missing snapshot or array yields false.
     */
    private fun attention(memberId: String): Boolean = State.snapshot?.optJSONArray("attention")?.let { arr -> (0 until arr.length()).any { val m=arr.getJSONObject(it); m.optString("sender")==memberId && m.optString("status") in listOf("sent","delivered") } }==true
    private fun colorFor(state: MapMemberState) = when(state) { MapMemberState.MEMBER_NORMAL -> Color.rgb(38,165,93); MapMemberState.MEMBER_DRIFTING -> Color.rgb(116,180,66); MapMemberState.MEMBER_WARNING -> Color.rgb(235,174,28); MapMemberState.MEMBER_STALE -> Color.rgb(245,151,151); MapMemberState.MEMBER_OFFLINE, MapMemberState.LEADER_OFFLINE -> Color.rgb(210,55,57); MapMemberState.ATTENTION -> Color.WHITE; MapMemberState.LEADER_ONLINE -> Color.rgb(211,42,44) }
    /**
     * The sine term keeps the result between 100 and 255. The phase is pulse/period radians, so
     * period 260 completes a cycle in about 1.6 s and 1100 in about 6.9 s.
     */
    private fun alphaPulse(period: Long) = (100 + 155*(0.5+0.5*sin(pulse.toDouble()/period))).toInt().coerceIn(90,255)
    /**
     * Stable fallback bearing from the id hash: masked non-negative, taken mod 6283 and divided by
     * 1000 into 0 to 6.282 rad. For example, a hash of 10000 gives 3.717 rad.
     */
    private fun angle(id: String) = (id.hashCode().toLong() and 0x7fffffffL) % 6283 / 1000.0

    override fun onDraw(canvas: Canvas) {
        // Resetting hitCount stops taps from matching boxes left over from the previous frame.
        super.onDraw(canvas); hitCount = 0
        val members = State.members().filter{it.optString("status") == "active"}
        // Without an active leader nothing is drawn and no member is tappable.
        val leader = members.firstOrNull{it.optString("role") == "leader"} ?: return
        // Outer ring radius is 42% of the shorter side; a 1080×1920 view gives maxR 453.6 px.
        val cx = width / 2f; val cy = height / 2f - dp(8f); val maxR = min(width, height) * .42f
        // Members are already filtered to active, so for them only health.monitoring == false
        // marks them offline; missing health counts as online.
        fun offline(m: JSONObject) = if (m.optString("status")!="active") true else m.optJSONObject("health")?.let{!it.optBoolean("monitoring",true)} ?: false
        val leaderOffline = offline(leader)
        val leaderState = TeamMapModel.classify("leader", leader.optString("status"), age(leader), false, leaderOffline)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = dp(1f); paint.color = Color.rgb(224,235,238)
        for (i in 1..3) canvas.drawCircle(cx, cy, maxR*i/3f, paint)
        paint.color = Color.rgb(220,230,233); paint.strokeWidth = dp(.7f)
        canvas.drawLine(cx-maxR, cy, cx+maxR, cy, paint); canvas.drawLine(cx, cy-maxR, cx, cy+maxR, paint)
        val states = members.associate { m -> m.optString("id") to TeamMapModel.classify(m.optString("role"), m.optString("status"), age(m), attention(m.optString("id")), offline(m)) }
        // The dashed rings at 0.55, 0.78 and 0.96 of maxR match the desired radii below, so
        // warning, stale and offline dots sit on or beside their ring.
        if (states.values.any{it == MapMemberState.MEMBER_WARNING}) { dash.color = Color.rgb(225,165,20); canvas.drawCircle(cx, cy, maxR*.55f, dash) }
        if (states.values.any{it == MapMemberState.MEMBER_STALE}) { dash.color = Color.rgb(238,147,147); canvas.drawCircle(cx, cy, maxR*.78f, dash) }
        if (states.values.any{it == MapMemberState.MEMBER_OFFLINE}) { dash.color = Color.rgb(205,48,52); dash.strokeWidth = dp(2f); canvas.drawCircle(cx, cy, maxR*.96f, dash); dash.strokeWidth = dp(1.5f) }
        drawFlag(canvas, cx, cy, leaderState == MapMemberState.LEADER_OFFLINE)
        drawLabel(canvas, leader.optString("nickname","领队"), cx + dp(12f), cy - dp(20f), Color.rgb(151,35,38))
        val scaleMeters = 150.0
        // The leader's own position comes from the local fix when the leader is this device,
        // otherwise from the remote fix.
        val leaderFix = if (leader.optString("id") == State.myId()) State.local?.fix() else State.remoteFix(leader)
        val fixes = members.mapNotNull { m -> State.remoteFix(m)?.let { m.optString("id") to it } }.toMap()
        // Farthest fix from the leader in metres, never below 150; with no leader fix every
        // distance is 0, giving 150. With the farthest at 600 m and maxR 453.6, pixelPerMeter is
        // 326.6/600 ≈ 0.544, so that member lands at 72% of maxR.
        val maxDistance = fixes.values.maxOfOrNull { f -> leaderFix?.let{distanceMeters(it.lat,it.lon,f.lat,f.lon)} ?: 0.0 }?.coerceAtLeast(scaleMeters) ?: scaleMeters
        val pixelPerMeter = maxR * .72f / maxDistance.toFloat()
        for (m in members.filter{it.optString("role") != "leader"}) {
            val id = m.optString("id"); val state = states[id] ?: continue
            // Approximate metre offsets of the member east (dx) and north (dy) of the leader.
            val heading = leaderFix?.let { lf -> fixes[id]?.let { f -> val dx = (f.lon-lf.lon)*111320.0*cos(Math.toRadians(lf.lat)); val dy = (f.lat-lf.lat)*110540.0; if (hypot(dx,dy) > .5) atan2(dx,dy) else null } } ?: angle(id)
            // True distance in pixels, or 0 when either fix is missing.
            val actual = leaderFix?.let { lf -> fixes[id]?.let { f -> val dx = (f.lon-lf.lon)*111320.0*cos(Math.toRadians(lf.lat)); val dy = (f.lat-lf.lat)*110540.0; hypot(dx,dy).toFloat()*pixelPerMeter } } ?: 0f
            val desired = when(state) {
                MapMemberState.MEMBER_NORMAL -> dp(38f)
                MapMemberState.MEMBER_DRIFTING -> dp(72f)
                MapMemberState.MEMBER_WARNING -> maxR*.55f+dp(13f)
                MapMemberState.MEMBER_STALE -> maxR*.78f-dp(10f)
                MapMemberState.MEMBER_OFFLINE -> maxR*1.03f
                MapMemberState.ATTENTION -> dp(38f)
                else -> dp(38f)
            }
            // Normal and attention dots use their true distance clamped to 24dp..45% of maxR.
            // Other states use at least the desired radius. For example, a stale member with
            // actual 100 px, maxR 453.6 and density 3 gets 353.8 − 30 = 323.8 px. Every radius is
            // capped at 1.12·maxR.
            val radius = when(state) { MapMemberState.MEMBER_NORMAL, MapMemberState.ATTENTION -> max(dp(24f), min(actual, maxR*.45f)); else -> max(actual, desired) }.coerceAtMost(maxR*1.12f)
            // Screen y grows downward, so north uses −cos.
            val x = cx + sin(heading).toFloat()*radius; val y = cy - cos(heading).toFloat()*radius; val color = colorFor(state); drawMember(canvas, x, y, color, state)
            drawLabel(canvas, m.optString("nickname","队员"), x + dp(9f), y + dp(4f), if (state==MapMemberState.ATTENTION) Color.WHITE else Color.rgb(59,76,83))
            // A 56dp square centred on the dot; once the pool is full the member gets no box.
            if (hitCount < hitPool.size) { val hit = hitPool[hitCount++]; hit.id = id; hit.left = x - dp(28f); hit.top = y - dp(28f); hit.right = x + dp(28f); hit.bottom = y + dp(28f) }
        }
        paint.style = Paint.Style.FILL; paint.textSize = dp(11f); paint.color = Color.rgb(83,104,120)
        canvas.drawText("领队中心 · 同步越久，队员显示越远", dp(10f), height - dp(10f), paint)
    }

    private fun drawFlag(canvas: Canvas, x: Float, y: Float, offline: Boolean) {
        // An offline leader pulses faster (period 260 vs 1100) and gets a larger halo.
        val a = alphaPulse(if(offline) 260 else 1100)
        paint.style = Paint.Style.FILL; paint.color = Color.argb(a/2,218,35,38); paint.setShadowLayer(dp(if(offline)16f else 10f),0f,0f,Color.rgb(235,53,55)); canvas.drawCircle(x,y,dp(if(offline)18f else 13f),paint); paint.clearShadowLayer()
        paint.color = Color.rgb(210,34,38); paint.strokeWidth = dp(2f); canvas.drawLine(x,y+dp(14f),x,y-dp(14f),paint)
        val p = Path(); p.moveTo(x,y-dp(14f)); p.lineTo(x+dp(17f),y-dp(9f)); p.lineTo(x,y-dp(3f)); p.close(); canvas.drawPath(p,paint)
    }
    private fun drawMember(canvas: Canvas, x: Float, y: Float, color: Int, state: MapMemberState) {
        val pulsing = state == MapMemberState.ATTENTION || state == MapMemberState.MEMBER_STALE || state == MapMemberState.MEMBER_OFFLINE
        // Only attention, stale and offline dots pulse; the rest hold alpha 235.
        val a = if (pulsing) alphaPulse(if(state==MapMemberState.ATTENTION) 260 else 300) else 235
        // The halo uses half the marker alpha and is 10dp for warnings and 8dp otherwise, under a
        // solid 5dp core.
        paint.style = Paint.Style.FILL; paint.color = Color.argb(a/2,Color.red(color),Color.green(color),Color.blue(color)); paint.setShadowLayer(dp(if(pulsing)15f else 7f),0f,0f,color); canvas.drawCircle(x,y,dp(if(state==MapMemberState.MEMBER_WARNING)10f else 8f),paint); paint.clearShadowLayer()
        paint.color = Color.argb(a,Color.red(color),Color.green(color),Color.blue(color)); canvas.drawCircle(x,y,dp(5f),paint)
        if (state == MapMemberState.ATTENTION) { paint.style = Paint.Style.STROKE; paint.strokeWidth = dp(2f); paint.color = Color.WHITE; canvas.drawCircle(x,y,dp(11f),paint) }
    }
    /**
     * Labels are cut to eight characters.
     */
    private fun drawLabel(canvas: Canvas, text: String, x: Float, y: Float, color: Int) { paint.style = Paint.Style.FILL; paint.textSize = dp(11f); paint.color = color; canvas.drawText(text.take(8), x, y, paint) }
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // DOWN is consumed so UP arrives. An UP counts as a tap only when it moved under 24dp, and
        // the first box in draw order containing it wins.
        when(event.actionMasked) { MotionEvent.ACTION_DOWN -> { downX=event.x; downY=event.y; return true }; MotionEvent.ACTION_UP -> { if (hypot((event.x-downX).toDouble(),(event.y-downY).toDouble()).toFloat() < dp(24f)) for(i in 0 until hitCount) { val h=hitPool[i]; if(event.x in h.left..h.right && event.y in h.top..h.bottom) { pendingTapId=h.id; performClick(); return true } } }; else -> return true }
        return true
    }
    /**
     * super runs first for click listeners and accessibility; clicks with no pending id invoke
     * nothing.
     */
    override fun performClick(): Boolean { super.performClick(); if(pendingTapId.isNotBlank()) { val id=pendingTapId; pendingTapId=""; onMemberTap?.invoke(id) }; return true }
}
