/*
 * Unit tests of the help-request rules: choosing a target and categories from server state,
 * problems that block a confirmed request, building the preferences body, voice consent freshness,
 * the one-shot inboxes, the entry announcement, StateRefreshGate and the login bootstrap. States
 * are built as JSON strings through st, and times are plain millisecond numbers.
 */
package com.example.nvihelp

import java.util.concurrent.CancellationException
import kotlinx.coroutines.*
import org.json.*
import org.junit.Assert.*
import org.junit.Test

class HelpRequestRulesTest {
    /**
     * Always a requester; preferences and extra JSON members are appended only when given.
     */
    private fun st(prefs: String?, extra: String = "") =
        JSONObject("""{"user":{"requester":true}${prefs?.let { ""","preferences":$it""" } ?: ""}$extra}""")
    /**
     * Blank, literal null and missing ids; only a and b end up in the target.
     */
    private val contacts = ""","contacts":[{"id":"b"},{"id":"a"},{"id":""},{"id":"null"},{}]"""
    private val multi = ""","features":{"multi_category_help":true}"""

    @Test
    fun targetFromPreferences() {
        assertNull(HelpRequestTarget.from(st(null)))
        // A remote target drops the contact.
        assertEquals(HelpRequestTarget("remote", null), HelpRequestTarget.from(st("""{"category":"remote","contact":"c"}""")))
        assertEquals(HelpRequestTarget("family", "c"), HelpRequestTarget.from(st("""{"category":"family","contact":"c","categories":null}""")))
        // A literal null or blank contact becomes null.
        for (c in listOf("null", " ")) assertNull(HelpRequestTarget.from(st("""{"categories":["family"],"contact":"$c"}"""))!!.contact)
        for (p in listOf("""{"category":"x"}""", """{"categories":[]}""", """{"categories":"family","category":"family"}""",
            """{"categories":["remote","nearby"]}""", """{"categories":["family","family"],"family_all":true}"""))
            // Each of these preference shapes gives no target.
            assertNull(p, HelpRequestTarget.from(st(p)))
        // With family_all, the single contact is dropped and the listed contacts are collected;
        // family outranks nearby as the primary category.
        assertEquals(HelpRequestTarget("family", null, setOf("family", "nearby"), true, setOf("a", "b")),
            HelpRequestTarget.from(st("""{"categories":["nearby","family"],"family_all":true,"contact":"c"}""", contacts)))
        // Without family among the categories, no contacts are collected.
        assertEquals(HelpRequestTarget("remote", null, setOf("remote", "nearby"), true),
            HelpRequestTarget.from(st("""{"categories":["nearby","remote"],"family_all":true}""", contacts)))
        // The expected selection lists categories sorted, and names contacts only when family is
        // chosen with family_all.
        val e = { t: HelpRequestTarget -> t.expectedSelection(JSONObject()).toString() }
        assertEquals("""{"expected_categories":["family","nearby"],"expected_family_all":true,"expected_family_contacts":["a","b"]}""",
            e(HelpRequestTarget("family", null, setOf("nearby", "family"), true, setOf("b", "a"))))
        assertEquals("""{"expected_categories":["remote"],"expected_family_all":true}""", e(HelpRequestTarget("remote", null, familyAll = true, familyContacts = setOf("a"))))
        assertEquals("""{"expected_categories":["family"],"expected_family_all":false}""", e(HelpRequestTarget("family", "a", familyContacts = setOf("a"))))
    }

    @Test
    fun categorySets() {
        // Categories come back sorted.
        assertEquals(listOf("family", "nearby"), helpCategories(JSONArray("""["nearby","family"]"""))!!.toList())
        for (s in listOf("[]", """["family","remote","nearby","family"]""", """["x"]""", """["remote","remote"]"""))
            // Empty lists, repeats and unknown names give null.
            assertNull(s, helpCategories(JSONArray(s)))
        val o = { s: String -> offeredHelpCategories(JSONObject(s)).toList() }
        // eligible_categories, when present, wins over category and is sorted.
        assertEquals(listOf("family", "remote"), o("""{"eligible_categories":["remote","family"],"category":"nearby"}"""))
        // A non-array eligible_categories gives nothing, with no fallback to category.
        assertEquals(emptyList<String>(), o("""{"eligible_categories":"bad","category":"remote"}"""))
        assertEquals(listOf("nearby"), o("""{"category":"nearby"}"""))
        assertEquals(emptyList<String>(), o("""{"category":"x"}"""))
        // family is preferred over remote; nearby alone gives no accept category.
        assertEquals("family", remoteAcceptCategory(setOf("remote", "family")))
        assertEquals("remote", remoteAcceptCategory(setOf("nearby", "remote")))
        assertNull(remoteAcceptCategory(setOf("nearby")))
    }

    @Test
    fun confirmedHelpProblems() {
        val fam = """{"category":"family","contact":"a"}"""
        assertEquals("requester_required", confirmedHelpProblem(JSONObject("""{"user":{},"preferences":$fam}""")))
        // A ringing call blocks a new request; an ended one does not.
        assertEquals("already_in_call", confirmedHelpProblem(st(fam, contacts + ""","call":{"state":"ringing"}""")))
        assertNull(confirmedHelpProblem(st(fam, contacts + ""","call":{"state":"ended"}""")))
        assertEquals("help_preferences_unavailable", confirmedHelpProblem(st(null)))
        val all = """{"categories":["family","remote"],"family_all":true}"""
        // Several categories need the multi_category_help feature.
        assertEquals("multi_category_unsupported", confirmedHelpProblem(st(all)))
        assertNull(confirmedHelpProblem(st(all, multi)))
        assertNull(confirmedHelpProblem(st("""{"category":"remote"}""")))
        // A family contact that is not in the list, or none at all, must be chosen first.
        assertEquals("select_family_contact", confirmedHelpProblem(st("""{"category":"family","contact":"z"}""", contacts)))
        assertEquals("select_family_contact", confirmedHelpProblem(st("""{"category":"family"}""", contacts)))
    }

    @Test
    fun preferencesBody() {
        // Returns the ApiException code thrown for the given state and selection.
        val err = { s: JSONObject, sel: Set<String>? -> assertThrows(ApiException::class.java) { helpPreferencesBody(s, sel) }.code }
        assertEquals("help_preferences_unavailable", err(st(null), null))
        val one = st("""{"category":"remote","radius":300}""")
        assertEquals("""{"radius":300,"category":"remote"}""", helpPreferencesBody(one).toString())
        // The radius defaults to 100, and call_seconds is added only when passed.
        assertEquals("""{"radius":100,"category":"remote","call_seconds":600}""",
            helpPreferencesBody(st("""{"category":"remote"}"""), callSeconds = 600).toString())
        assertEquals("select_help_category", err(one, emptySet()))
        assertEquals("select_help_category", err(one, setOf("remote", "x")))
        // An explicit selection needs the multi-category feature, even for one category.
        assertEquals("multi_category_unsupported", err(one, setOf("remote")))
        assertEquals("multi_category_unsupported", err(st("""{"categories":["family","remote"],"family_all":true}"""), null))
        // With the feature, the selection replaces category, sorted, and radius 50 overrides 300.
        assertEquals("""{"radius":50,"categories":["family","nearby"]}""",
            helpPreferencesBody(st("""{"category":"remote","radius":300}""", multi), setOf("nearby", "family"), 50).toString())
    }

    @Test
    fun voiceConsentFreshness() {
        val c = ConfirmedHelpRequest("k", "r", 1_000)
        // A request is fresh from its confirmation time through 30,000 ms later, both ends
        // included.
        assertEquals(listOf(false, true, true, false), listOf(999L, 1_000L, 31_000L, 31_001L).map(c::fresh))
        // A negative confirmation time is not fresh.
        assertFalse(ConfirmedHelpRequest("k", "r", -1).fresh(0))
        // No confirmation means no problem; a different id or an old confirmation is reported as
        // expired.
        assertNull(helpRequestFreshnessProblem("k", null, 99_999))
        assertNull(helpRequestFreshnessProblem("k", c, 2_000))
        assertEquals("voice_help_expired", helpRequestFreshnessProblem("j", c, 2_000))
        assertEquals("voice_help_expired", helpRequestFreshnessProblem("k", c, 31_001))
    }

    @Test
    fun voiceInboxAcceptsEachIdOnce() {
        var store = "garbage"
        // Starts from an unparseable store, which the offers below treat as empty.
        val box = VoiceHelpRequestInbox({ store }, { store = it })
        val r = { id: String, t: Long -> ConfirmedHelpRequest(id, "r", t) }
        // Trace: old is already 30,001 ms old and refused; b is refused while a waits; a is taken
        // once; a reused id is refused, while b, never accepted, is accepted later; c, taken
        // 30,001 ms late, is lost and stays lost.
        assertEquals(listOf(false, true, false, null, r("a", 0), null, false, true, true, null, null), listOf(
            box.offer(r("old", 0), 30_001), box.offer(r("a", 0), 0), box.offer(r("b", 0), 10), box.take("b", 10),
            box.take("a", 10), box.take("a", 10), box.offer(r("a", 20), 20), box.offer(r("b", 0), 20),
            box.offer(r("c", 40_000), 40_000), box.take("c", 70_001), box.take("c", 40_000)))
        // Remembered ids are bounded: after n0 through n64, n0 is accepted again while n2 is still
        // refused.
        for (i in 0..64) { assertTrue(box.offer(r("n$i", 0), 0)); box.take("n$i", 0) }
        assertTrue(box.offer(r("n0", 0), 0)); box.take("n0", 0)
        assertFalse(box.offer(r("n2", 0), 0))
    }

    @Test
    fun navigationReturnTicketIsSingleUse() {
        val box = NavigationReturnInbox()
        val old = box.offer(1_000)
        val id = box.offer(1_000)
        // The second offer voids the first, and a take before the issue time still uses up the
        // ticket.
        assertEquals(listOf(false, false, false), listOf(box.take(old, 1_000), box.take(id, 999), box.take(id, 1_000)))
        val t = box.offer(1_000)
        // A ticket is good through 30,000 ms after issue, and only once.
        assertEquals(listOf(true, false), listOf(box.take(t, 31_000), box.take(t, 1_000)))
        val s = box.offer(0)
        // A late take also uses it up.
        assertEquals(listOf(false, false), listOf(box.take(s, 30_001), box.take(s, 0)))
    }

    @Test
    fun entryAnnouncementTakesFirstOutcome() {
        val a = HelpEntryAnnouncement()
        val sp = HelpEntryAnnouncement.Outcome.SPOKEN
        a.begin("a", 0)
        val u = a.takeUtterance()
        a.begin("a", 1_000)
        // A repeat begin for a pending id keeps the first utterance and the 5,000 ms deadline from
        // 0; finish after the timeout returns false, but the id may continue.
        assertEquals(listOf("help-entry-a", null, false, true, false, true),
            listOf(u, a.takeUtterance(), a.timeout(4_999), a.timeout(5_000), a.finish("help-entry-a", sp), a.canContinue("a")))
        a.begin("b", 6_000)
        // The first outcome wins even when it is an engine failure, and a stale utterance id is
        // ignored.
        assertEquals(listOf(false, false, "help-entry-b", true, false, false, true), listOf(a.canContinue("b"), a.finish("help-entry-a", sp),
            a.takeUtterance(), a.finish("help-entry-b", HelpEntryAnnouncement.Outcome.ENGINE_FAILED), a.finish("help-entry-b", sp),
            a.timeout(20_000), a.canContinue("b")))
        a.cancel()
        // cancel clears the pending state and any unclaimed utterance.
        assertEquals(listOf(false, null), listOf(a.pending, a.takeUtterance()))
    }

    @Test
    fun refreshGateDropsRepliesOlderThanAMutation() = runBlocking {
        val g = StateRefreshGate()
        val seen = mutableListOf<String>()
        suspend fun go(skip: Boolean = false, req: suspend () -> JSONObject) =
            g.refresh({ skip }, req, { seen += "ok" }, { seen += "fail ${it.message}" })
        go(skip = true) { seen += "asked"; JSONObject() }
        go { JSONObject() }
        go { throw IllegalStateException("x") }
        go { g.mutationStarted(); JSONObject() }
        go { g.mutationStarted(); throw IllegalStateException("y") }
        assertThrows(CancellationException::class.java) { runBlocking { go { throw CancellationException() } } }
        // Skipped calls never run the request, replies that arrive after a mutation are dropped,
        // and cancellation propagates.
        assertEquals(listOf("ok", "fail x"), seen)
    }

    @Test
    fun loginBootstrapPollsUnlessRejectedOrCancelled() = runBlocking {
        val log = mutableListOf<String>()
        suspend fun boot(refresh: suspend () -> Unit) =
            bootstrapLoginSession(refresh, { log += "invalid" }, { log += "report ${it.message}" }, { log += "poll" })
        boot {}
        boot { throw IllegalStateException("x") }
        assertThrows(ApiException::class.java) { runBlocking { boot { throw ApiException("login_required") } } }
        assertThrows(CancellationException::class.java) { runBlocking { boot { throw CancellationException() } } }
        launch { boot { currentCoroutineContext().cancel() } }.join()
        // A failed refresh is reported and polling still starts; login_required marks the session
        // invalid and is rethrown; cancellation, whether thrown or from the context, stops before
        // polling.
        assertEquals(listOf("poll", "report x", "poll", "invalid"), log)
    }
}
