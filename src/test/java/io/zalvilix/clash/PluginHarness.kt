package io.zalvilix.clash

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import io.zalvilix.clash.service.TunService
import io.zalvilix.clash.service.remote.IRemoteService
import io.zalvilix.clash.service.remote.RemoteService
import java.util.concurrent.CopyOnWriteArrayList
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

const val PROFILE = "proxies: []\nproxy-groups:\n  - name: Proxy\n    type: select\n    proxies: [a, b]\n"

/** A Cordova app's MainActivity. */
class MainActivity : CordovaActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadUrl(launchUrl)
    }

    fun plugin(name: String): CordovaPlugin = appView.pluginManager.getPlugin(name)
}

/** Records what the plugin answers, as the bridge would hand it to JavaScript. */
class Callback : CallbackContext("XClash1", null) {
    val results = CopyOnWriteArrayList<PluginResult>()
    override fun sendPluginResult(pluginResult: PluginResult) {
        results += pluginResult
    }

    val messages get() = results.map { it.status to it.message }
}

/** Boots the Cordova host with the plugin loaded from config.xml and RemoteService bound. */
@RunWith(RobolectricTestRunner::class)
abstract class PluginHarness {
    val app = RuntimeEnvironment.getApplication()
    lateinit var activity: MainActivity
    lateinit var plugin: CordovaPlugin
    lateinit var remote: IRemoteService
    var tun: ServiceController<TunService>? = null

    @Before
    fun boot() {
        val binder = Robolectric.buildService(RemoteService::class.java).create().get().onBind(null)
        remote = IRemoteService.Stub.asInterface(binder)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, RemoteService::class.java), ComponentName(app, RemoteService::class.java), binder
        )
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        plugin = activity.plugin("XClash")
        idle()
        shadowOf(app).clearStartedServices()
    }

    @After
    fun destroyTun() {
        tun?.destroy()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            idle()
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    /** Calls the plugin as PluginManager.exec does for cordova.exec(ok, fail, "XClash", action, args). */
    fun exec(action: String, vararg args: String): Callback {
        val callback = Callback()
        assertTrue(plugin.execute(action, JSONArray(args).toString(), callback))
        return callback
    }

    /** Answers the VPN consent activity that the plugin opened. */
    fun consent(result: Int) {
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, result, null)
    }

    fun answered(callback: Callback) = until { callback.results.isNotEmpty() }

    /** Does Android's part of a started TunService: builds it from the intent the plugin started. */
    fun runStartedTun() {
        val intent = shadowOf(app).nextStartedService
        tun = Robolectric.buildService(TunService::class.java, intent).create().startCommand(0, 0)
    }

    /** Destroys TunService once it stopped itself, as Android does. */
    fun destroyStoppedTun() {
        until { shadowOf(tun!!.get()).isStoppedBySelf }
        tun!!.destroy()
        tun = null
    }
}
