/*
 * Runs the JustinSdk singleton's unlock job against an UnlockLock that is started before and
 * stopped after each test. Each callback is recorded as a string in events. The SDK is initialised
 * with the Robolectric application and stopped in tearDown. Every unlock is followed by idling the
 * main looper for simulated seconds before the events are read. Cases cover a successful unlock,
 * the failure codes, a second unlock during one in progress, and stop during an unlock.
 */
package unlock

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.unlock.UnlockLock
import java.time.Duration

/** The unlock job through the SDK facade, against the lock stand-in. */
@RunWith(RobolectricTestRunner::class)
class JustinSdkTest {
    private val lock = UnlockLock()
    private val events = mutableListOf<String>()
    /**
     * Holds the last result handed to onSuccess, read once the looper has been idled.
     */
    private var result: UnlockResult? = null

    private val callback = object : UnlockCallback {
        override fun onShowLoading() { events.add("loading") }
        override fun onSuccess(unlockResult: UnlockResult?) { events.add("success"); result = unlockResult }
        override fun onFailure(error: UnlockError) { events.add("failure " + error.errorCode) }
    }

    @Before
    fun setUp() {
        lock.start()
        JustinSdk.getInstance().init(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        JustinSdk.getInstance().stop()
        lock.stop()
    }

    private fun unlock(key: String, seconds: Long = 12) {
        JustinSdk.getInstance().unlock(key, callback)
        // Idles the main looper by a simulated 12 seconds by default, so queued and delayed SDK
        // work runs before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }

    @Test
    fun unlockWithTheLocksKeyOpensItAndAnswersItsAudit() {
        unlock(lock.digitalKey())
        assertEquals(listOf("loading", "success"), events)
        assertEquals(1, result!!.opResult)
        assertNotNull(result!!.auditTrailEvents)
        assertEquals(1, lock.unlocks)
    }

    @Test
    fun failuresComeAsCodes() {
        unlock(lock.digitalKey(ByteArray(16)))          // another kN: the lock refuses the session
        unlock("not a key")                             // no valid key
        lock.stop()
        unlock(lock.digitalKey())                       // no lock in range
        // The refused session (413) and the bad key (402) each follow a loading event, while the
        // missing lock (410) fails without one.
        assertEquals(listOf("loading", "failure 413", "loading", "failure 402", "failure 410"), events)
        assertEquals(0, lock.unlocks)
    }

    @Test
    fun aSecondUnlockWhileOneRunsIsRefusedToItsOwnCaller() {
        val second = mutableListOf<String>()
        JustinSdk.getInstance().unlock(lock.digitalKey(), callback)
        JustinSdk.getInstance().unlock(lock.digitalKey(), object : UnlockCallback {
            override fun onShowLoading() { second.add("loading") }
            override fun onSuccess(unlockResult: UnlockResult?) { second.add("success") }
            override fun onFailure(error: UnlockError) { second.add("failure " + error.errorCode) }
        })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        // The second caller gets failure 401 and never loading, while the first run completes on
        // its own callback.
        assertEquals(listOf("failure 401"), second)
        assertEquals(listOf("loading", "success"), events)
    }

    @Test
    fun stopEndsTheUnlock() {
        JustinSdk.getInstance().unlock(lock.digitalKey(), callback)
        // stop comes before the looper runs anything, so no callback fires and the lock counts no
        // unlock.
        JustinSdk.getInstance().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        assertTrue(events.isEmpty())
        assertEquals(0, lock.unlocks)
    }
}
