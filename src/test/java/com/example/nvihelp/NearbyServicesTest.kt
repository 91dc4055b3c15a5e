/*
 * Runs the nearby and background help services end to end. A nearby helper accepts a located
 * request, sees distance and bearing from its own GPS fix, hands off to an installed walking map,
 * marks arrival and completion, then takes and hangs up a second call. A remote helper with
 * background answering gets a notification while its activity is only CREATED. Fixes are fed with
 * h.gps and must keep arriving during waits, which walk provides. Service state is read directly
 * from NearbyHelpService.state and IncomingHelpService.running.
 */
package com.example.nvihelp

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import com.example.nvihelp.start.AppHarness
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class NearbyServicesTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val h by lazy { AppHarness(compose) }

    // The helper's phone, 200 m south of the requester until it moves.
    private var helperLat = 31.23
    /**
     * Reads helperLat on every call, so changing that field moves the helper from the next fix on.
     */
    private fun fix() = h.gps(helperLat, 121.47)

    // Settles while fresh fixes arrive.
    private fun walk(millis: Long) = repeat((millis / 500).toInt()) { fix(); h.settle(500) }

    /**
     * Sets the requester's categories to nearby and asks for help from 31.2318, 121.47 with 5 m
     * accuracy and a zero-age fix. That is 0.0018 degrees north of the helper's 31.23, about 200
     * m, which is the distance the screen shows. Returns the id of the new call.
     */
    private fun nearbyCall(requester: String): String {
        h.call(requester, "PUT", "/v1/preferences", JSONObject().put("categories", JSONArray(listOf("nearby"))))
        return h.requestHelp(requester, JSONObject().put("lat", 31.2318).put("lon", 121.47).put("accuracy", 5).put("location_age_ms", 0))
    }

    /**
     * Reads the call as the server reports it to the requester's token, independent of what the
     * app displays.
     */
    private fun serverCall(token: String) = h.call(token, "GET", "/v1/state").getJSONObject("call")

    @Test
    fun nearbyHelperWalksToRequesterAndEnds() {
        // Registers the map package with a launcher activity, so the app treats it as installed
        // and offers it in the navigation chooser.
        val amap = WalkingMap.AMAP.packageName
        shadowOf(h.app.packageManager).installPackage(PackageInfo().apply { packageName = amap })
        val launcher = ComponentName(amap, "$amap.Launcher")
        shadowOf(h.app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(h.app.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        val scenario = h.launch()
        // A fix arrives before login, so a position already exists when the helper becomes
        // available.
        fix()
        h.login("nearby")
        h.tap("可接听求助")
        walk(2_000)
        val requester = h.token("requester")
        nearbyCall(requester)
        walk(2_000)
        h.tap("接听（附近）")
        walk(3_000)
        assertTrue(NearbyHelpService.state.value.running)
        // The requester lies due north at the same longitude, so the text names the north side.
        assertTrue(h.screen(), h.shows("直线约 200 米 · 位于你的北侧", substring = true))

        h.tap("步行导航")
        // Only WalkingMap.AMAP is installed, so the chooser lists exactly its label.
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf(WalkingMap.AMAP.label), dialog.items.map(CharSequence::toString))
        dialog.clickOnItem(0)
        scenario.onActivity { activity ->
            val route = shadowOf(activity).nextStartedActivity
            assertEquals(amap, route.`package`)
            // The route starts at the helper's fix (31.23, 121.47) and ends at the requester's
            // latitude 31.2318.
            assertTrue(route.dataString!!, route.dataString!!.startsWith("amapuri://route/plan/?sourceApplication=NVI+Help&slat=31.23&slon=121.47&dlat=31.2318"))
        }

        h.tap("已到达")
        // Progress is checked on the server after each tap, not on the screen.
        assertEquals("arrived", serverCall(requester).getString("progress"))
        h.tap("完成帮助")
        walk(2_000)
        assertEquals("completed", serverCall(requester).getString("progress"))
        assertFalse(NearbyHelpService.state.value.running)
        // The helper moves on; its own screen hears the phone's position again and reports it, so
        // a second request from the same place reaches it.
        helperLat = 31.2309
        walk(2_000)
        // Confirms within 1e-9 degrees that the activity holds the new fix before the second
        // request goes out.
        scenario.onActivity { assertEquals(helperLat, it.location!!.latitude, 1e-9) }

        val second = nearbyCall(requester)
        walk(2_000)
        h.tap("接听（附近）")
        walk(2_000)
        assertTrue(NearbyHelpService.state.value.running)
        h.tap("结束通话")
        walk(1_000)
        assertFalse(NearbyHelpService.state.value.running)
        // The hang-up ends the call on the server as well as the local service: the server's
        // current call carries the new id and the state ended.
        assertEquals(second to "ended", serverCall(requester).run { getString("id") to getString("state") })
        scenario.close()
    }

    @Test
    fun backgroundCallsNotifyWhileAwayUntilSwitchedOff() {
        val scenario = h.launch()
        h.login("remote")
        h.tap("可接听求助")
        h.tap("后台接听")
        assertTrue(IncomingHelpService.running)
        // In CREATED the activity is stopped, so only IncomingHelpService can surface the request;
        // the 4,000 ms settle gives it time to post the notification.
        scenario.moveToState(Lifecycle.State.CREATED)
        val requester = h.token("requester")
        h.call(requester, "PUT", "/v1/preferences", JSONObject().put("category", "remote"))
        h.requestHelp(requester)
        h.settle(4_000)
        val notes = shadowOf(h.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertTrue(notes.any { shadowOf(it).contentTitle == "收到新的求助" })
        scenario.moveToState(Lifecycle.State.RESUMED)
        h.settle()
        // The same switch, tapped again after resuming, stops the service.
        h.tap("后台接听")
        assertFalse(IncomingHelpService.running)
        scenario.close()
    }
}
