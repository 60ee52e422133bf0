package io.zalvilix.clash

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.github.kr328.clash.core.bridge.Content
import io.zalvilix.clash.app.util.getClashDir
import io.zalvilix.clash.app.util.getProfileDir
import io.zalvilix.clash.service.ProfileManager
import java.io.File
import org.apache.cordova.PluginResult.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowVpnService

class JobsTest : PluginHarness() {
    private val ok = Status.OK.ordinal
    private val error = Status.ERROR.ordinal

    private fun startWithConsent(status: Callback) {
        ShadowVpnService.setPrepareResult(null)
        answered(exec("start", PROFILE, "Proxy", "b"))
        runStartedTun()
        until { status.messages.contains(ok to "0") }
    }

    @Test
    fun startAsksConsentThenRunsTheProfile() {
        val status = exec("onStatusChange")
        val start = exec("start", PROFILE, "Proxy", "b")
        assertTrue(start.results.isEmpty())
        consent(Activity.RESULT_OK)
        answered(start)
        assertEquals(ok, start.results.single().status)
        assertEquals(PROFILE, File(app.getProfileDir(), "dx_profile/config.yaml").readText())
        assertEquals("Proxy" to "b", ProfileManager.currentSelection)
        runStartedTun()
        until { status.messages.contains(ok to "0") }
        assertEquals(ok, exec("changeProxy", "Proxy", "b").results.single().status)
    }

    @Test
    fun stopEndsTheServiceAndReportsStopped() {
        val status = exec("onStatusChange")
        startWithConsent(status)
        answered(exec("stop"))
        destroyStoppedTun()
        until { status.messages.last() == ok to "1" }
    }

    @Test
    fun changeProxyNeedsTheGroupAndProxyOfTheRunningProfile() {
        startWithConsent(exec("onStatusChange"))
        assertEquals(ok, exec("changeProxy", "Proxy", "a").results.single().status)
        assertEquals(listOf(error to "-1"), exec("changeProxy", "Proxy", "c").messages)
    }

    @Test
    fun onStatusChangeKeepsOneCallbackForEveryStatus() {
        val status = exec("onStatusChange")
        assertTrue(status.results.single().keepCallback)
        startWithConsent(status)
        answered(exec("stop"))
        destroyStoppedTun()
        until { status.results.size == 3 }
        assertEquals(listOf(ok to "0", ok to "1"), status.messages.drop(1))
        assertTrue(status.results.all { it.keepCallback })
    }

    @Test
    fun isRunningFollowsTheService() {
        assertEquals("false", exec("isRunning").results.single().message)
        startWithConsent(exec("onStatusChange"))
        assertEquals("true", exec("isRunning").results.single().message)
        answered(exec("stop"))
        destroyStoppedTun()
        assertEquals("false", exec("isRunning").results.single().message)
    }

    @Test
    fun requestNotificationAnswersFromThePermission() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(listOf(ok to "1"), exec("requestNotification").messages)

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        for ((grant, answer) in listOf(PackageManager.PERMISSION_GRANTED to "1", PackageManager.PERMISSION_DENIED to "0")) {
            val request = exec("requestNotification")
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions.single())
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(grant))
            assertEquals(listOf(ok to answer), request.messages)
        }
    }

    @Test
    fun quitApplicationFinishesTheActivity() {
        exec("quitApplication")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun startUpExtractsTheGeoFiles() {
        assertTrue(File(app.getClashDir(), "geoip.metadb").isFile)
        assertTrue(File(app.getClashDir(), "geosite.dat").isFile)
    }

    @Test
    @Config(shadows = [ShadowDetachableParcelFileDescriptor::class])
    fun contentOpenGivesAReadableFd() {
        Robolectric.setupContentProvider(FileProvider::class.java, "io.zalvilix.test")
        val fd = Content.open("content://io.zalvilix.test/profile")
        assertEquals("profile", File("/proc/self/fd/$fd").readText())
    }

    @Test
    fun prepareVpnAnswersFromConsent() {
        val declined = exec("prepareVpn")
        consent(Activity.RESULT_CANCELED)
        assertEquals(listOf(error to "-1"), declined.messages)
        val granted = exec("prepareVpn")
        consent(Activity.RESULT_OK)
        answered(granted)
        assertEquals(ok, granted.results.single().status)
        ShadowVpnService.setPrepareResult(null)
        val held = exec("prepareVpn")
        answered(held)
        assertEquals(ok, held.results.single().status)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertNull(shadowOf(app).nextStartedService)
    }
}

/** A content provider that answers with a file holding "profile". */
class FileProvider : ContentProvider() {
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File.createTempFile("profile", null).apply { writeText("profile") }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun onCreate() = true
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** Robolectric cannot detach a descriptor; this does as Android does and hands out the raw fd. */
@Implements(ParcelFileDescriptor::class)
class ShadowDetachableParcelFileDescriptor : ShadowParcelFileDescriptor() {
    @Implementation
    fun detachFd(): Int = fd
}
