/*
 * Robolectric tests of the care screen: trip sharing, meet-up bookings, service areas, family
 * proposals, reminder notifications and the voice shortcut. start launches one AppHarness per
 * test, and stop closes it along with its server. One user drives the UI by taps while other users
 * act through the server API with their own tokens, and each step is checked against the server's
 * care state. openCare switches users by leaving the care screen and logging out first, so
 * careOpen must track whether the care screen is open.
 */
package com.example.nvihelp

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.example.nvihelp.start.AppHarness
import com.example.stubs.CompanionTravelProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class CareJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var h: AppHarness
    /**
     * Set by openCare; tells the next openCare to tap back out of the care screen first.
     */
    private var careOpen = false

    @Before
    fun start() {
        h = AppHarness(compose)
        h.launch()
    }

    @After
    fun stop() {
        h.close()
        h.server.stop()
    }

    // Home screen as [user] (the care screen's 返回 leads back to it), then the care screen its button opens.
    private fun openCare(user: String, tab: String? = null) {
        if (careOpen) h.tap("返回")
        // Logs out only when a session is showing, so the first call logs straight in.
        if (h.shows("退出登录")) h.tap("退出登录")
        h.login(user)
        h.tap("出行关怀")
        careOpen = true
        // Gives the care screen 2,000 ms of settled time before a tab is tapped.
        h.settle(2_000)
        tab?.let(h::tap)
    }

    // Fills the open booking form and saves it, confirmed.
    private fun saveBooking(place: String, lat: String, lon: String) {
        h.type("会合地点名称", place)
        h.type("GPS 纬度 WGS84", lat)
        h.type("GPS 经度 WGS84", lon)
        h.tap("保存预约")
        // Confirms the dialog that saving opens.
        h.tap("确定")
    }

    private fun state(user: String) = h.call(h.token(user), "GET", "/v1/care/state")
    private fun booking(user: String) = state(user).getJSONArray("bookings").getJSONObject(0)
    private fun act(user: String, action: String, body: JSONObject = JSONObject()) = booking(user).let {
        // Always acts on the first booking and sends its current revision; a reply that carries
        // detail fails the test.
        h.call(h.token(user), "POST", "/v1/care/reservations/${it.getString("id")}/$action", body.put("revision", it.getInt("revision")))
            .also { reply -> assertFalse(reply.toString(), reply.has("detail")) }
    }

    @Test
    fun tripIsSharedWithChosenFamilyUntilEnded() {
        openCare("requester")
        h.gps(39.9, 116.4)
        h.tap("分享给李芳")
        h.tap("开始分享本次行程")
        h.tap("确定")
        h.settle(2_000)
        // Starting the share puts the trip's QR text on the clipboard.
        val clip = h.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertTrue(clip.toString(), clip.startsWith("QR:nvihelp-trip:"))
        val trip = state("family").getJSONArray("trips").getJSONObject(0)
        assertEquals(listOf("active", "李芳"), listOf(trip.getString("state"), trip.getJSONArray("family_names").getString(0)))
        // The shared position carries the longitude set by gps, compared within 1e-9.
        assertEquals(116.4, trip.getJSONObject("position").getDouble("lon"), 1e-9)
        assertTrue(h.shows("分享给：李芳"))

        h.tap("结束分享")
        h.tap("确定")
        // Ending the share turns the family's trip to ended.
        assertEquals("ended", state("family").getJSONArray("trips").getJSONObject(0).getString("state"))
        assertTrue(h.shows("目的地：当前目的地 · 已结束"))
    }

    @Test
    fun bookingRunsFromCreateToCompleteWithChangesCancelAndNavigation() {
        openCare("requester", "预约")
        h.tap("Nova rezervacija")
        h.tap("保存预约")
        // Saving an empty form is refused with the place, coordinate and 10–480 minute rule.
        assertTrue(h.shows("请填写地点、有效 GPS 坐标及 10–480 分钟的时长"))
        saveBooking("东门", "39.9", "116.4")
        assertEquals("open", booking("requester").getString("state"))

        // The helper accepts; the owner's edit waits for it and is confirmed.
        act("nearby", "accept")
        // Waits 4,500 ms so the owner's screen picks up the helper's accept.
        h.settle(4_500)
        h.tap("修改")
        h.type("会合地点名称", "西门")
        h.tap("编辑并重新确认")
        h.tap("确定")
        // The owner's edit stays a pending change until the helper confirms it.
        assertEquals("西门", booking("nearby").getJSONObject("change").getString("place"))
        act("nearby", "confirm_change")
        // The helper's edit is rejected on the owner's screen.
        act("nearby", "change", JSONObject().put("details", booking("nearby").getJSONObject("details").put("place", "南门")))
        h.settle(4_500)
        h.tap("拒绝并保留原预约")
        // Rejecting the helper's edit clears change and keeps the earlier details.
        assertTrue(booking("requester").isNull("change"))
        act("nearby", "depart")
        act("nearby", "arrive")
        h.settle(4_500)
        h.tap("完成并通知帮助者")
        h.tap("确定")
        // The booking completes with the confirmed place, not the rejected one.
        assertEquals(listOf("completed", "西门"), booking("requester").let { listOf(it.getString("state"), it.getJSONObject("details").getString("place")) })

        // A second booking: the helper accepts on its screen, navigates there and cancels.
        h.tap("Nova rezervacija")
        saveBooking("北门", "39.91", "116.41")
        // One at the same time is refused in the user's words.
        h.tap("Nova rezervacija")
        saveBooking("北门", "39.91", "116.41")
        // A third booking with the same details as the second is refused for overlapping it.
        assertTrue(h.shows("该时段已有预约（含待确认变更），请选择其他时间"))
        // Installing this package gives the navigation button an app to hand the route to.
        shadowOf(h.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.autonavi.minimap" })
        openCare("nearby", "预约")
        h.gps(39.9, 116.4)
        h.tap("接受挂单")
        h.tap("确定")
        h.tap("导航")
        val route = h.handedOn.last()
        assertEquals("com.autonavi.minimap", route.`package`)
        // The route URI carries the booking's latitude 39.91 as dlat.
        assertTrue(route.dataString!!, route.dataString!!.startsWith("amapuri://route/plan/?") && "dlat=39.91" in route.dataString!!)
        h.tap("取消")
        h.tap("确定")
        // The cancelled booking is the owner's second, at index 1.
        assertEquals("cancelled", state("requester").getJSONArray("bookings").getJSONObject(1).getString("state"))
    }

    @Test
    fun serviceAreaIsSavedAndSmallRadiusRefused() {
        openCare("nearby", "预约")
        h.type("中心 GPS 纬度 WGS84", "39.9")
        h.type("中心 GPS 经度 WGS84", "116.4")
        // 10 is below the 50 m minimum, so saving shows the range error.
        h.type("服务半径（米，50–50000）", "10")
        h.tap("保存区域")
        assertTrue(h.shows("请填写有效的中心坐标及 50–50000 米的服务半径"))
        h.tap("接收区域内的未来预约")
        h.type("服务半径（米，50–50000）", "800")
        h.tap("保存区域")
        val area = state("nearby").getJSONObject("area")
        // After the area toggle is switched on, radius 800 is stored with enabled true.
        assertEquals(listOf(true, 800), listOf(area.getBoolean("enabled"), area.getInt("radius")))
    }

    @Test
    fun familyProposalsAreApprovedIntoCompanionOrRejected() {
        // The provider instance is read directly to see what approved proposals wrote.
        val companion = h.app.contentResolver.acquireContentProviderClient(CompanionTravelProvider.AUTHORITY)!!
            .localContentProvider as CompanionTravelProvider
        openCare("family", "亲情设置")
        for ((button, name) in listOf("建议常用目的地" to "药店", "建议下一次目的地" to "公园")) {
            h.tap(button)
            h.type("地点昵称", name)
            h.type("纬度", "39.9")
            h.type("经度", "116.4")
            h.tap("提交给真人确认")
        }
        assertTrue(h.shows("李芳 · 待确认"))

        openCare("requester", "亲情设置")
        h.tap("查看改动和打开主程序")
        h.tap("同意")
        // Approving the first proposal adds it to the companion's favorites.
        assertEquals("药店", companion.favorites.getJSONObject(0).getString("name"))
        h.tap("查看改动和打开主程序")
        h.tap("拒绝")
        assertEquals(listOf("applied", "rejected"), state("family").getJSONArray("proposals").let { p -> List(2) { p.getJSONObject(it).getString("state") } })
        // Rejecting the second leaves no next destination in the companion provider.
        assertEquals(null, companion.nextDestination)
    }

    @Test
    fun remindersBecomeNotificationsUntilSwitchedOff() {
        openCare("requester", "提醒")
        // The family user posts a proposal for owner u1 through the API while the owner's reminder
        // tab is open.
        h.call(h.token("family"), "POST", "/v1/care/proposals", JSONObject().put("owner", "u1").put("kind", "destination")
            .put("payload", JSONObject().put("name", "公园").put("lat", 39.9).put("lon", 116.4)))
        h.tap("保持后台提醒服务")
        h.settle(2_000)
        val texts = shadowOf(h.app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence("android.text").toString() }
        assertTrue(texts.toString(), "李芳提交了下一次目的地，请查看并确认" in texts)
        // Once the event is shown as a notification, it no longer appears in the owner's event
        // list.
        assertEquals(0, state("requester").getJSONArray("events").length())
        assertTrue(CareService.running)

        h.tap("保持后台提醒服务")
        h.settle(2_000)
        // Switching the toggle off again stops the service.
        assertFalse(CareService.running)
    }

    @Test
    fun voiceShortcutReturnsToNavigationWithTicket() {
        val recognizer = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(h.app.packageManager).addServiceIfNotPresent(recognizer)
        // Registers a recognition service so the care screen can create a SpeechRecognizer.
        shadowOf(h.app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        openCare("requester")
        // Delivers the spoken phrase as the recognizer's result.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("返回导航")) })
        // The care screen closes and the home screen, given the ticket, hands on to the companion app.
        h.settle(4_000)
        assertEquals("com.example.nvidashboard.action.RESUME_NAVIGATION", h.handedOn.last().action)
        assertTrue(h.shows("退出登录"))
    }
}
