/*
 * Runs the ping functions against loopback and checks their JSON results. The run-level tests
 * start a real ping through startPing or startPingByJs, then poll getPingSnapshot until "running"
 * turns false and check status, summary and logs. Run state in PingNativeBridge outlives each
 * test, so the @After hook stops any run and waits for leftover ping child processes. The parsing
 * and scoring tests start no process: feed resets the bridge through reflection and passes it
 * canned ping output lines.
 */
package uts.sdk.modules.wltNativePing

import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ping functions of Index.kt, with Debian's ping against loopback. */
@RunWith(RobolectricTestRunner::class)
class PingTest {
    private val loopback = "127.0.0.1"

    /**
     * Parses a new snapshot on each call, so every poll sees the bridge's current state.
     */
    private fun snapshot() = JSONObject(getPingSnapshot())

    /**
     * Polls every 20 ms for at most 10 seconds and returns quietly on timeout, so the caller's
     * next assertion is what fails.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    private fun awaitEnd(): JSONObject {
        waitUntil { !snapshot().getBoolean("running") }
        // Reads again after the wait, because the snapshot tested inside the condition is thrown
        // away.
        return snapshot()
    }

    /**
     * Only direct children of the test JVM whose command path ends in "/ping"; a process whose
     * command can't be read counts as "" and is skipped.
     */
    private fun pingChildren() = ProcessHandle.current().children().filter { it.info().command().orElse("").endsWith("/ping") }.toList()

    private fun awaitPingArguments(): List<String> {
        waitUntil { pingChildren().isNotEmpty() }
        // single() fails if two pings are alive, so an earlier run must have been fully stopped
        // first.
        return pingChildren().single().info().arguments().get().toList()
    }

    @After
    fun stopLeftovers() {
        stopPing()
        // The 5-second limit throws TimeoutException if a ping outlives stopPing, which fails the
        // test that left it.
        pingChildren().forEach { it.onExit().get(5, TimeUnit.SECONDS) }
    }

    @Test
    fun startPingRunsToCompletionAndIsPolled() {
        // Arguments are host, countMode, count, intervalMs and timeoutSec; the spaces around the
        // host check that it is trimmed, since the run reports the bare address.
        assertTrue(JSONObject(startPing(PingStartOptions(" $loopback ", "fixed", 2, 1000, 1))).getBoolean("ok"))
        val run = awaitEnd()
        assertEquals("completed", run.getString("status"))
        assertEquals(loopback, run.getString("host"))
        val summary = run.getJSONObject("summary")
        assertEquals(2, summary.getInt("sent"))
        assertEquals(2, summary.getInt("received"))
        assertEquals(0.0, summary.getDouble("lossRate"), 0.0)
        assertTrue(summary.getDouble("avg") > 0 && summary.getInt("score") > 0)
        val logs = run.getJSONArray("logs")
        // Only the successful rows, which must carry seq 1 and 2 in order.
        val replies = (0 until logs.length()).map { logs.getJSONObject(it) }.filter { it.getBoolean("success") }
        assertEquals(listOf(1, 2), replies.map { it.getInt("seq") })

        // Runs again through the JSON-object entry point, with every field set because an unset
        // one throws.
        val options = PingStartOptionsJSONObject()
        options.host = loopback
        options.countMode = "fixed"
        options.count = 1
        options.intervalMs = 1000
        options.timeoutSec = 1
        assertTrue(JSONObject(startPingByJs(options)).getBoolean("ok"))
        assertEquals(1, awaitEnd().getJSONObject("summary").getInt("received"))
    }

    @Test
    fun stopPingStopsAndAStartRightAfterStaysStoppable() {
        startPing(PingStartOptions(loopback, "continuous", 0, 1000, 1))
        val stopped = JSONObject(stopPing())
        assertEquals("stopped", stopped.getString("status"))
        assertFalse(stopped.getBoolean("running"))
        // A second stop with nothing running answers with the "no run in progress" message instead
        // of a status.
        assertEquals("当前没有进行中的检测", JSONObject(stopPing()).getString("message"))
        // Gives the killed process time to exit before checking that no ping child is left.
        Thread.sleep(300)
        assertTrue(pingChildren().isEmpty())

        startPing(PingStartOptions(loopback, "continuous", 0, 1000, 1))
        // Each round stops a run that has replied, starts a new one at once and, 300 ms later,
        // requires it to still be running, so the stopped run's ending must not change the new
        // run's status.
        repeat(3) {
            waitUntil { snapshot().getJSONObject("summary").getInt("received") > 0 }
            stopPing()
            assertTrue(JSONObject(startPing(PingStartOptions(loopback, "continuous", 0, 1000, 1))).getBoolean("ok"))
            Thread.sleep(300)
            assertEquals("running", snapshot().getString("status"))
        }
        assertEquals("检测已停止", JSONObject(stopPing()).getString("message"))
        Thread.sleep(300)
        assertTrue(pingChildren().isEmpty())
    }

    @Test
    fun clearPingLogsEmptiesLogsAndKeepsSummary() {
        startPing(PingStartOptions(loopback, "fixed", 1, 1000, 1))
        awaitEnd()
        // clearPingLogs returns the snapshot with logs emptied while the summary counts stay.
        val cleared = JSONObject(clearPingLogs())
        assertEquals(0, cleared.getJSONArray("logs").length())
        assertEquals(1, cleared.getJSONObject("summary").getInt("received"))
    }

    @Test
    fun blankHostAndSecondStartAreRefused() {
        assertEquals("请输入域名或 IP", JSONObject(startPing(PingStartOptions("  ", "fixed", 1, 1000, 1))).getString("message"))
        startPing(PingStartOptions(loopback, "continuous", 0, 1000, 1))
        val second = JSONObject(startPing(PingStartOptions(loopback, "fixed", 1, 1000, 1)))
        assertFalse(second.getBoolean("ok"))
        assertEquals("已有检测正在进行中", second.getString("message"))
        // The refusal reports the run already in progress, so countMode is the continuous run's,
        // not the refused fixed one.
        assertEquals("continuous", second.getString("countMode"))
    }

    @Test
    fun unknownHostEndsInErrorWithTheHostErrorLast() {
        // "a..b" can't resolve, so ping itself reports the name error.
        startPing(PingStartOptions("a..b", "fixed", 1, 1000, 1))
        assertEquals("error", awaitEnd().getString("status"))
        // Gives any late output time to arrive, so the host error must still be the last log row.
        Thread.sleep(300)
        val logs = snapshot().getJSONArray("logs")
        assertTrue(logs.getJSONObject(logs.length() - 1).getString("rawLine").contains("Name or service not known"))
    }

    @Test
    fun nonPositiveOptionsAndOtherModesFallBackToDefaults() {
        startPing(PingStartOptions(loopback, "fixed", 0, 0, -1))
        // count 0, intervalMs 0 and timeoutSec -1 fall back to -c 4, -i 1 and -W 1; the whole
        // argument order is pinned.
        assertEquals(listOf("-n", "-W", "1", "-i", "1", "-c", "4", loopback), awaitPingArguments())
        // Stops the run and waits for its ping to exit, so awaitPingArguments sees only the next
        // process.
        stopLeftovers()
        // The mode check is case-sensitive: "Fixed" becomes continuous, and count 3 is dropped
        // along with -c.
        val run = JSONObject(startPing(PingStartOptions(loopback, "Fixed", 3, 1000, 1)))
        assertEquals("continuous", run.getString("countMode"))
        assertFalse(awaitPingArguments().contains("-c"))
    }

    @Test
    fun anUnsetJsonOptionThrowsBeforeAnyStart() {
        val options = PingStartOptionsJSONObject()
        options.host = loopback
        // Only host is set, so reading the first unset field throws, and the snapshot shows no run
        // began.
        assertThrows(UninitializedPropertyAccessException::class.java) { startPingByJs(options) }
        assertFalse(snapshot().getBoolean("running"))
    }

    /** Feeds ping's own output lines to a fresh run, as the reader thread does. */
    private fun feed(vararg lines: String): JSONObject {
        val bridge = PingNativeBridge::class.java
        // PingNativeBridge is a Kotlin object, so it is the receiver of both private methods; the
        // reset gives every feed an empty run.
        bridge.getDeclaredMethod("resetStateLocked").apply { isAccessible = true }.invoke(PingNativeBridge)
        val handleLine = bridge.getDeclaredMethod("handleLine", String::class.java).apply { isAccessible = true }
        lines.forEach { handleLine.invoke(PingNativeBridge, it) }
        return snapshot()
    }

    @Test
    fun lostRepliesBecomeTimeoutsAndDuplicatesCountOnce() {
        // seq 1 then 4 leaves 2 and 3 as failed rows before 4, the DUP line adds a second row for
        // 4 without raising received, the summary line's 5 sent adds a failed row for 5, and a
        // final failed row carries seq 0. avg 12 is (10 + 14) / 2, so the 30 ms duplicate stays
        // out of the averages.
        val run = feed(
            "64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=10.0 ms",
            "64 bytes from 127.0.0.1: icmp_seq=4 ttl=64 time=14.0 ms",
            "64 bytes from 127.0.0.1: icmp_seq=4 ttl=64 time=30.0 ms (DUP!)",
            "5 packets transmitted, 2 received, 60% packet loss, time 4005ms",
        )
        val logs = run.getJSONArray("logs")
        val rows = (0 until logs.length()).map { logs.getJSONObject(it) }.map { it.getInt("seq") to it.getBoolean("success") }
        assertEquals(listOf(1 to true, 2 to false, 3 to false, 4 to true, 4 to true, 5 to false, 0 to false), rows)
        val summary = run.getJSONObject("summary")
        assertEquals(5, summary.getInt("sent"))
        assertEquals(2, summary.getInt("received"))
        assertEquals(60.0, summary.getDouble("lossRate"), 0.0)
        assertEquals(12.0, summary.getDouble("avg"), 0.0)
        assertEquals(2.0, summary.getDouble("jitter"), 0.0)
    }

    /**
     * One reply, the given loss line and an rtt line whose mdev is the jitter; the result is
     * "score quality".
     */
    private fun quality(lossLine: String, avg: Double, jitter: Double): String = feed(
        "64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=$avg ms",
        lossLine,
        "rtt min/avg/max/mdev = $avg/$avg/$avg/$jitter ms",
    ).getJSONObject("summary").let { "${it.getInt("score")} ${it.getString("quality")}" }

    @Test
    fun qualityFollowsScoreAndThresholds() {
        val noLoss = "1 packets transmitted, 1 received, 0% packet loss, time 0ms"
        assertEquals("100 优秀", quality(noLoss, 20.0, 0.0))
        assertEquals("90 良好", quality(noLoss, 20.0, 31.0))
        // The label doesn't follow the score alone: 86 with 41 ms jitter is "一般", yet 78 at 130 ms
        // is "良好".
        assertEquals("86 一般", quality(noLoss, 20.0, 41.0))
        assertEquals("78 良好", quality(noLoss, 130.0, 0.0))
        assertEquals("74 一般", quality(noLoss, 150.0, 0.0))
        assertEquals("68 差", quality(noLoss, 181.0, 0.0))
        // 5% loss alone pulls a 20 ms run down to 55.
        assertEquals("55 差", quality("20 packets transmitted, 19 received, 5% packet loss, time 0ms", 20.0, 0.0))
    }
}
