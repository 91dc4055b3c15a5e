/*
 * Runs MainActivity as a user and the rest of the phone would: it starts the help server, points
 * the app's endpoint at it, grants permissions and launches from the launcher entry. settle
 * advances real time, the Compose clock and the main looper together, then runs started services
 * and follows started activities, so screens and services keep pace with what the app asked for.
 * tap, type and login find nodes by text and settle afterwards, while call, token and requestHelp
 * use the server's HTTP API directly. screen renders the semantics tree as indented text that
 * tests search.
 */
package com.example.nvihelp.start

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.nvihelp.IncomingHelpService
import com.example.nvihelp.MainActivity
import com.example.stubs.AndroidKeyStoreStandIn
import com.example.stubs.CompanionTravelProvider
import com.example.stubs.StubHelpServer
import java.net.URL
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * What the start and the tests share: the stub help server, the device stand-ins, the launcher
 * start of MainActivity, and the steps a person takes on the screen.
 */
class AppHarness(val compose: ComposeTestRule) {
    /**
     * Each harness starts its own server, and the endpoint written in init sends the app there.
     */
    val server = StubHelpServer().start()
    val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * One controller per service class, so a repeated start reaches the running instance.
     */
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
    // The app's open screens as Android keeps them, the one in front last.
    private val screens = mutableListOf<ActivityScenario<Activity>>()
    // The intents the app handed on to other apps' activities, in order.
    val handedOn = mutableListOf<Intent>()

    init {
        // A new process starts with background receiving off; an earlier test in this JVM may have
        // left the service's flags set.
        IncomingHelpService.stop(app)
        IncomingHelpService.retry()
        AndroidKeyStoreStandIn.install()
        CompanionTravelProvider.register()
        // The endpoint setting points the app at the stub on this machine; the user allows the
        // permissions the first start asks for.
        app.getSharedPreferences("help_settings", Context.MODE_PRIVATE).edit()
            .putString("endpoint", server.url).commit()
        shadowOf(app).grantPermissions(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }

    /**
     * Resolves the launcher activity through the package manager, so the start goes where the
     * manifest says; single() fails unless exactly one activity matches.
     */
    fun launch(): ActivityScenario<MainActivity> {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val found = app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo
        return ActivityScenario.launch<MainActivity>(launcher.setClassName(found.packageName, found.name))
            .also { @Suppress("UNCHECKED_CAST") screens.add(it as ActivityScenario<Activity>); settle() }
    }

    // Lets network replies and timers land: real time passes, and the main looper's clock and the
    // screens' Compose clock with it. Services and activities the app started run as Android would run them.
    fun settle(millis: Long = 1_500) {
        // Steps of 50 ms: the default 1,500 gives 30 steps, and 1,520 still gives 30; anything
        // under 50 gives none and only waits for Compose to go idle.
        repeat((millis / 50).toInt()) {
            Thread.sleep(50)
            // Compose's clock first: the layout its frames ask for runs on the looper.
            compose.mainClock.advanceTimeBy(50)
            // The looper's clock moves by the same 50 ms, so posted delays fire when they would in
            // the app.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Services and activities are handled on every step, so a chain of starts settles
            // within one call.
            runStartedServices()
            followActivities()
        }
        compose.waitForIdle()
    }

    // An intent for one of the app's screens that is open goes to its onNewIntent (singleTop; the
    // screens above it close); one for another of its screens opens it on top and the one beneath
    // stops. A screen that finished closes and the one beneath comes to the front. Other apps'
    // activities are not opened: their intents are printed.
    fun followActivities() {
        // Robolectric gives the newest start first.
        for (intent in generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()) {
            // Only explicit intents for the app's own package open screens; implicit ones, and
            // those for other packages, go to handedOn.
            val name = intent.component?.takeIf { it.packageName == app.packageName }?.className
            if (name == null) {
                handedOn += intent
                println("handed on: ${intent.component?.flattenToShortString() ?: intent.action} ${intent.dataString.orEmpty()}")
                continue
            }
            // A destroyed scenario has no activity, so it never matches.
            val open = screens.indexOfFirst { activity(it)?.javaClass?.name == name }
            if (open < 0) {
                // The screen in front stops before the new one starts on top of it.
                screens.lastOrNull()?.moveToState(Lifecycle.State.CREATED)
                screens += ActivityScenario.launch<Activity>(intent)
            } else {
                while (screens.size > open + 1) screens.removeLast().close()
                // The intent arrives while the screen is stopped, before it comes back to the front.
                // ActivityScenario knows its activity by the intent it started with and ignores it
                // (moveToState never returns) once the app's onNewIntent has set another: it is told.
                screens[open].moveToState(Lifecycle.State.CREATED)
                screens[open].onActivity {
                    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent)
                    // Points the scenario's startActivityIntent at the activity's current intent
                    // through reflection, so the next moveToState can find the activity.
                    ActivityScenario::class.java.getDeclaredField("startActivityIntent")
                        .apply { isAccessible = true }.set(screens[open], it.intent)
                }
                screens[open].moveToState(Lifecycle.State.RESUMED)
            }
        }
        // Only the front screen is checked, one per call; settle calls this every step, so a stack
        // of finished screens clears over successive steps.
        if (screens.lastOrNull()?.let { it.state == Lifecycle.State.DESTROYED || activity(it)!!.isFinishing } == true) {
            screens.removeLast().close()
            screens.lastOrNull()?.moveToState(Lifecycle.State.RESUMED)
        }
    }

    // Closes the app's screens, the one in front first, as a test ends.
    fun close() = screens.asReversed().forEach { it.close() }

    /**
     * onActivity runs the block before returning, so found is set by the time it is read.
     */
    private fun activity(screen: ActivityScenario<Activity>): Activity? =
        if (screen.state == Lifecycle.State.DESTROYED) null else { var found: Activity? = null; screen.onActivity { found = it }; found }

    /**
     * Drops services that stopped themselves first, so a new start for that class creates a fresh
     * instance; then started services run and stopped ones are destroyed, in that order.
     */
    fun runStartedServices() {
        // A service that stopped itself is destroyed, as Android does; a later start creates it anew.
        services.entries.removeAll { (_, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val type = Class.forName(intent.component!!.className)
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(type) {
                // Created once per class with the first intent seen; later intents reach the same
                // instance through withIntent.
                Robolectric.buildService(type as Class<Service>, intent).create()
            }
            // Every start is given flags 0 and start id 1.
            controller.withIntent(intent).startCommand(0, 1)
        }
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: break
            // A stop for a service that was never started finds no controller and does nothing.
            services.remove(Class.forName(intent.component!!.className))?.destroy()
        }
    }

    /**
     * Matches text or a content description and takes the first match in tree order.
     * performScrollTo fails for a node with no scrollable ancestor, and that failure is ignored.
     */
    fun node(text: String): SemanticsNodeInteraction =
        compose.onAllNodes(hasText(text) or hasContentDescription(text)).onFirst()
            .apply { runCatching { performScrollTo() } }

    fun tap(text: String) {
        node(text).performClick()
        // Waits the full 1,500 ms so that requests the tap sends can return.
        settle()
    }

    fun type(label: String, text: String) {
        // Finds the field by its label among nodes that accept text input, then replaces the
        // field's whole content.
        fields(label).onFirst()
            .apply { runCatching { performScrollTo() } }.performTextReplacement(text)
        // Typing settles only 200 ms, which is four 50 ms steps.
        settle(200)
    }

    private fun fields(label: String) = compose.onAllNodes(hasSetTextAction() and hasText(label))

    fun hasField(label: String) = fields(label).fetchSemanticsNodes().isNotEmpty()

    // A GPS fix taken now, as the phone's location service hands it to the app.
    fun gps(lat: Double, lon: Double) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            // 5 m accuracy, with both clocks set to now, so the fix reads as current.
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    /**
     * Exact match by default; substring = true accepts any node whose text contains the given
     * text.
     */
    fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    fun login(username: String, password: String = "pass123") {
        // The default pass123 is the same password token sends.
        type("用户名", username)
        type("密码", password)
        tap("登录")
        // After the tap's own 1,500 ms, it waits 2,000 more, 3,500 ms in all, for the login reply
        // and the next screen.
        settle(2_000)
    }

    // The server's API as another person's phone would use it.
    fun call(token: String?, method: String, path: String, body: JSONObject? = null): JSONObject {
        val connection = URL(server.url + path).openConnection() as HttpsURLConnection
        connection.requestMethod = method
        // A null token sends no Authorization header, as the login in token needs.
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Status 400 or above reads the error body, so error replies come back as JSON instead of
        // throwing; a reply that is not JSON makes JSONObject throw.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return JSONObject(stream.bufferedReader().readText())
    }

    // A requester's phone asks for help, its position going out with the heartbeat just before;
    // helpers become available with their next heartbeat.
    fun requestHelp(token: String, position: JSONObject = JSONObject()): String {
        // Up to 20 rounds of heartbeat then call, 500 ms apart, about 10 s in all before giving
        // up.
        repeat(20) {
            call(token, "POST", "/v1/heartbeat", position)
            val call = call(token, "POST", "/v1/calls", JSONObject())
            if (call.has("id")) return call.getString("id")
            settle(500)
        }
        error("no helper became available")
    }

    /**
     * Logs in through the API with the shared password and returns the token; getString throws if
     * the reply has none.
     */
    fun token(username: String) =
        call(null, "POST", "/v1/login", JSONObject().put("username", username).put("password", "pass123")).getString("token")

    // The screen in front, then each open dialog, a window of its own, after it.
    fun screen(): String = buildString {
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { index, root ->
            if (index > 0) append("-- dialog --\n")
            describe(root, 0)
        }
    }

    private fun StringBuilder.describe(node: SemanticsNode, depth: Int) {
        val config = node.config
        // A node's line joins its role, text in quotes, edit text in brackets, description in
        // parentheses and toggle state; the password reader in RememberPasswordJobsTest relies on
        // this quoting.
        val parts = listOfNotNull(
            config.getOrNull(SemanticsProperties.Role)?.toString(),
            config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.let { "\"$it\"" },
            config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
            config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
            config.getOrNull(SemanticsProperties.ToggleableState)?.toString(),
        )
        if (parts.isNotEmpty()) append("  ".repeat(depth)).append(parts.joinToString(" ")).append('\n')
        // Nodes with nothing to show add no line and no indent, so their children line up with
        // them.
        node.children.forEach { describe(it, if (parts.isEmpty()) depth else depth + 1) }
    }
}
