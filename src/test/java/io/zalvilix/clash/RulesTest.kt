package io.zalvilix.clash

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.bridge.Content
import io.zalvilix.clash.app.util.getClashDir
import io.zalvilix.clash.app.util.getProfileDir
import io.zalvilix.clash.common.Intents
import io.zalvilix.clash.service.ProfileManager
import io.zalvilix.clash.service.util.parseCIDR
import io.zalvilix.clash.service.util.sendBroadcastSelf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import org.apache.cordova.PluginResult.Status
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class RulesTest : PluginHarness() {
    private val failed = listOf(Status.ERROR.ordinal to "-1")

    @Test
    fun executeRejectsWhatItCannotDo() {
        assertFalse(plugin.execute("CHANGE_PROXY", "[]", Callback()))

        val blank = exec("start", " ", "Proxy", "a")
        consent(Activity.RESULT_OK)
        answered(blank)
        val declined = exec("start", PROFILE, "Proxy", "a")
        consent(Activity.RESULT_CANCELED)
        assertEquals(failed, blank.messages)
        assertEquals(failed, declined.messages)
        assertNull(shadowOf(app).nextStartedService)

        val first = exec("onStatusChange")
        val later = exec("onStatusChange")
        sendBroadcastSelf(app, Intent(Intents.ACTION_CLASH_STARTED))
        idle()
        assertEquals(2, first.results.size)
        assertTrue(later.results.single().keepCallback)

        val request = exec("requestNotification")
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(0))
        assertEquals(listOf(Status.OK.ordinal to "0"), request.messages)
    }

    @Test
    fun aNewPluginKeepsGeoFilesAndFailsChangeProxyBeforeItsBind() {
        val geoIp = File(app.getClashDir(), "geoip.metadb")
        geoIp.writeText("kept")
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get().plugin("XClash")
        assertEquals("kept", geoIp.readText())

        val callback = Callback()
        second.execute("changeProxy", "[\"Proxy\",\"a\"]", callback)
        assertEquals(failed, callback.messages)
    }

    @Test
    fun blankNamesNeverReachTheCoreButAreRecorded() {
        val profile = File(app.filesDir, "blank.yaml")
        profile.writeText("proxy-groups:\n  - name: ' '\n    proxies: [b]\n")
        Clash.load(profile)
        assertFalse(remote.changeProxy(" ", "b"))
        assertEquals(" " to "b", ProfileManager.currentSelection)
    }

    @Test
    fun writeConfigFileReplacesAndKeepsTheLastSelection() {
        val target = File(app.getProfileDir(), "dx_profile/config.yaml")
        target.resolve("left").mkdirs()
        val profiles = ProfileManager(app)
        profiles.writeConfigFile("first", "Proxy", "a")
        profiles.writeConfigFile("second", " ", null)
        assertEquals("second", target.readText())
        assertEquals("Proxy" to "a", ProfileManager.currentSelection)
    }

    @Test
    fun aProfileThatFailsToLoadStopsTheService() {
        val status = exec("onStatusChange")
        ShadowVpnService.setPrepareResult(null)
        answered(exec("start", "proxy-groups: [", "Proxy", "a"))
        runStartedTun()
        destroyStoppedTun()
        assertEquals(listOf(Status.OK.ordinal to "1"), status.messages.drop(1))
    }

    @Test
    fun helpersFollowTheirRules() {
        assertThrows(UnsupportedOperationException::class.java) { Content.open("file:///profile") }
        assertThrows(FileNotFoundException::class.java) { Content.open("content://io.zalvilix.none/profile") }
        assertThrows(IllegalArgumentException::class.java) { parseCIDR("172.19.0.1") }

        assertTrue(PluginCommon.Action.hasValue("changeProxy"))
        assertFalse(PluginCommon.Action.hasValue("CHANGE_PROXY"))
        val bytes = ByteArray(3000) { it.toByte() }
        val out = ByteArrayOutputStream()
        PluginCommon.copy(ByteArrayInputStream(bytes), out)
        assertArrayEquals(bytes, out.toByteArray())

        val first = Global.application
        Global.init(Application())
        assertSame(first, Global.application)
    }
}
