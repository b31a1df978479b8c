/*
 * Checks that build() throws IllegalArgumentException for an ftp upload URL instead of starting.
 */
package guru.core.analytics

import guru.core.analytics.utils.AndroidUtils
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BadUploadUrlTest {

    @Test
    fun uploadUrlWithoutHttpSchemeThrowsAtStart() {
        val app = RuntimeEnvironment.getApplication()
        // The main process is set to this one, as a real start needs.
        assertThrows(IllegalArgumentException::class.java) {
            GuruAnalytics.Builder(app)
                .setUploadEventBaseUrl("ftp://collect.example.com/")
                .setMainProcess(AndroidUtils.getProcessName(app)!!)
                .build()
        }
    }
}
