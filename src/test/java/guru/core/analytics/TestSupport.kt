package guru.core.analytics

import java.util.concurrent.Executors

/**
 * Room refuses queries on the main thread, which under Robolectric is the test's own thread.
 */
fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().let { executor ->
    try {
        executor.submit(block).get()
    } finally {
        executor.shutdown()
    }
}

/**
 * Polls until the condition holds, failing after the timeout.
 */
fun waitUntil(timeoutMs: Long = 30_000, what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(100)
    }
}
