/*
 * Bridges a Cordova web layer to a VPN tunnel service. `execute` answers quick actions inline and
 * hands START, PREPARE_VPN and STOP to Cordova's thread pool through `executeAsync`. When the
 * system still needs VPN consent, the request is parked in `startVpnRequest` and resumed or failed
 * from `onActivityResult`. `pluginInitialize` must run before these paths work: it registers the
 * receiver that forwards started and stopped broadcasts to the kept status callback, binds
 * RemoteService for profile and proxy calls, and copies geo data assets to disk. `onDestroy`
 * undoes the receiver registration and the binding.
 */
package io.zalvilix.clash

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import io.zalvilix.clash.PluginCommon.Action
import io.zalvilix.clash.PluginCommon.ErrCode
import io.zalvilix.clash.PluginCommon.VpnStatus
import io.zalvilix.clash.PluginCommon.copy
import io.zalvilix.clash.app.util.getClashDir
import io.zalvilix.clash.common.Intents
import io.zalvilix.clash.common.Log
import io.zalvilix.clash.common.compat.startForegroundServiceCompat
import io.zalvilix.clash.common.util.intent
import io.zalvilix.clash.service.TunService
import io.zalvilix.clash.service.remote.IRemoteService
import io.zalvilix.clash.service.remote.RemoteService
import io.zalvilix.clash.service.util.sendBroadcastSelf
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray

class XClashPlugin : CordovaPlugin() {
    private companion object {
        /**
         * Matched in onActivityResult to tell the VPN consent dialog's result apart from other
         * activity results.
         */
        const val REQUEST_CODE_PREPARE_VPN = 100

        /**
         * Starts TunService as a foreground service through the compat helper rather than a plain
         * startService call.
         */
        fun startClashService(context: Context) {
            context.startForegroundServiceCompat(TunService::class.intent)
        }

        /**
         * Stops by sending ACTION_CLASH_REQUEST_STOP through sendBroadcastSelf instead of calling
         * stopService, so stopping depends on whatever receives that action.
         */
        fun stopClashService(context: Context) {
            sendBroadcastSelf(context, Intent(Intents.ACTION_CLASH_REQUEST_STOP))
        }
    }

    /**
     * Request code for the POST_NOTIFICATIONS prompt, checked in onRequestPermissionResult to
     * ignore other permission results.
     */
    private val REQUEST_CODE_NOTIFY_PERMISSION = 101
    private val vpnStatusReceiver = VpnStatusReceiver()
    /**
     * Null until remoteConn connects, and null again after a disconnect; every use goes through a
     * safe call.
     */
    private var remoteService: IRemoteService? = null
    /**
     * Only the first ON_STATUS_CHANGE caller is stored here; later callers get a kept NO_RESULT
     * but receive no status events.
     */
    private var statusChangeCallback: CallbackContext? = null
    /**
     * Pending notification permission callback, answered once and cleared in
     * onRequestPermissionResult.
     */
    private var requestNotifyCallback: CallbackContext? = null

    /**
     * Holds at most one request waiting for VPN consent; a new START or PREPARE_VPN during consent
     * overwrites the earlier one.
     */
    private var startVpnRequest: StartVpnRequest? = null
    private val remoteConn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            Log.i("remoteService connected")
            // Wraps the raw binder in the AIDL proxy so profile and proxy calls can be made on it.
            remoteService = IRemoteService.Stub.asInterface(binder)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Log.e("remoteService disconnected")
            // Dropped so calls take the not-connected path until the binding reconnects.
            remoteService = null
            baseContext.bindService(
                Intent(baseContext, RemoteService::class.java), this, Context.BIND_AUTO_CREATE
            )
        }
    }

    override fun execute(action: String, args: JSONArray, callback: CallbackContext): Boolean {
        // Returning false makes Cordova report the action as invalid to the JavaScript caller.
        if (!Action.hasValue(action)) return false

        if (action == Action.QUIT.value) {
            cordova.activity?.finish()
            return true
        }

        if (action == Action.IS_RUNNING.value) {
            // Answered synchronously on the calling thread, without using the thread pool.
            val isRunning = StatusClient(baseContext).isRunning()
            callback.sendPluginResult(PluginResult(PluginResult.Status.OK, isRunning))
            return true
        }

        if (action == Action.ON_STATUS_CHANGE.value) {
            if (statusChangeCallback == null) {
                statusChangeCallback = callback
                val pluginResult = PluginResult(PluginResult.Status.NO_RESULT)
                // A NO_RESULT with keepCallback leaves the JavaScript callback open, so
                // VpnStatusReceiver can later send several results through it.
                pluginResult.keepCallback = true
                callback.sendPluginResult(pluginResult)
            } else {
                val pluginResult = PluginResult(PluginResult.Status.NO_RESULT)
                pluginResult.keepCallback = true
                callback.sendPluginResult(pluginResult)
            }
            return true
        }

        if (action == Action.CHANGE_PROXY.value) {
            val group = args.optString(0)
            val proxy = args.optString(1)
            // Null when the remote service is not bound; both null and false fall through to the
            // ERR_UNEXPECTED error below.
            val result = remoteService?.changeProxy(group, proxy)
            Log.i("changeProxy: result=$result")

            if (result == true) {
                callback.success()
                return true
            }

            callback.error(ErrCode.ERR_UNEXPECTED.value)
            return true
        }

        if (action == Action.REQUEST_NOTIFICATION.value) {
            val activity = cordova.activity
            if (activity == null) {
                callback.error("Activity null")
                return true
            }

            // The runtime notification permission exists only from API 33 (TIRAMISU); older
            // versions answer 1 as if it were granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                if (granted) {
                    callback.success(1)
                    return true
                }

                requestNotifyCallback = callback
                // The answer is sent from onRequestPermissionResult, not here.
                cordova.requestPermissions(this, REQUEST_CODE_NOTIFY_PERMISSION, arrayOf(Manifest.permission.POST_NOTIFICATIONS))
            } else {
                callback.success(1)
            }
            return true
        }

        if (action == Action.START.value || action == Action.PREPARE_VPN.value) {
            try {
                // VpnService.prepare needs user consent the first time. In that case the START or
                // PREPARE_VPN request is parked and resumed from onActivityResult, so no callback
                // result is sent here. ActivityNotFoundException comes from launching the consent
                // activity.
                if (!prepareVpnService(REQUEST_CODE_PREPARE_VPN)) {
                    startVpnRequest = StartVpnRequest(action = action, args = args, callback = callback)
                    return true
                }
            } catch (e: ActivityNotFoundException) {
                callback.error(ErrCode.ERR_UNEXPECTED.value)
                return true
            }
        }

        // START and PREPARE_VPN only reach this point once VPN consent is already held. STOP and
        // any other listed action also go straight to the thread pool.
        executeAsync(action, args, callback)
        return true
    }

    private fun executeAsync(action: String, args: JSONArray, callback: CallbackContext) {
        // Runs off the WebView thread. Each branch ends in success or error, and any exception is
        // mapped to ERR_UNEXPECTED by the catch below.
        cordova.threadPool.execute {
            try {
                if (action == Action.START.value) {
                    val config = args.optString(0)
                    val groupName = args.optString(1)
                    val proxyName = args.optString(2)
                    // A blank config is refused before the remote service is touched or the tunnel
                    // is started.
                    if (config.isBlank()) {
                        callback.error(ErrCode.ERR_UNEXPECTED.value)
                        return@execute
                    }

                    // Runs only when the remote service is bound; the tunnel service is started
                    // either way.
                    remoteService?.writeProfileConfig(config, groupName, proxyName)
                    startClashService(baseContext)
                    callback.success()
                } else if (action == Action.PREPARE_VPN.value) {
                    // Reaching this branch means VPN consent is already held, so there is nothing
                    // more to do.
                    callback.success()
                } else if (action == Action.STOP.value) {
                    stopClashService(baseContext)
                    callback.success()
                } else {
                    // error() throws IllegalStateException, which the catch below turns into
                    // ERR_UNEXPECTED.
                    error("Unexpected action $action")
                }
            } catch (e: Exception) {
                Log.i("Unexpected error while executing action: $action", e)
                callback.error(ErrCode.ERR_UNEXPECTED.value)
            }
        }
    }

    override fun pluginInitialize() {
        val context = baseContext
        Global.init(context.applicationContext as Application)

        val filter = IntentFilter()
        filter.addAction(Intents.ACTION_CLASH_STARTED)
        filter.addAction(Intents.ACTION_CLASH_STOPPED)
        filter.addAction(Intents.ACTION_PROFILE_CHANGED)
        baseContext.registerReceiver(vpnStatusReceiver, filter)
        // BIND_AUTO_CREATE creates RemoteService if needed. The connection arrives asynchronously
        // in remoteConn, so actions sent right after init may still see remoteService as null.
        baseContext.bindService(Intent(baseContext, RemoteService::class.java), remoteConn, Context.BIND_AUTO_CREATE)
        extractGeoFiles(context)
    }

    override fun onDestroy() {
        // Mirrors the registration and binding made in pluginInitialize.
        baseContext.unregisterReceiver(vpnStatusReceiver)
        baseContext.unbindService(remoteConn)
    }

    /**
     * Prepare VPN service. Return true if VPN prepared
     */
    private fun prepareVpnService(requestCode: Int): Boolean {
        // Returns null when this app already holds VPN consent, and otherwise returns the consent
        // activity Intent to launch.
        val intent = VpnService.prepare(baseContext)
        if (intent == null) {
            return true
        }

        Log.i("Preparing VPN service...")
        // May throw ActivityNotFoundException, which execute catches and reports.
        cordova.startActivityForResult(this, intent, requestCode)
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE_PREPARE_VPN) {
            return
        }

        // Denial or cancel of the consent dialog fails the parked request with ERR_UNEXPECTED
        // instead of running it.
        if (resultCode != Activity.RESULT_OK) {
            Log.e("Failed to prepare VPN")
            startVpnRequest?.callback?.error(ErrCode.ERR_UNEXPECTED.value)
            return
        }

        startVpnRequest?.let {
            // Replays the parked action as if consent had been present: START writes the config
            // and starts the service, while PREPARE_VPN just succeeds.
            executeAsync(it.action, it.args, it.callback)
        }
        // Cleared so a later consent result cannot replay the same request.
        startVpnRequest = null
    }

    /**
     * extract geo files from asset
     */
    private fun extractGeoFiles(context: Context) {
        val baseDir = context.getClashDir()
        // The result of mkdirs is not checked; if the directory is missing, the copies below fail
        // and the failure is only logged.
        baseDir.mkdirs()

        val geoIpTarget = File(baseDir, "geoip.metadb")
        // Copies only when the file is missing, so an existing file is never refreshed from the
        // bundled asset.
        if (!geoIpTarget.exists()) {
            // runCatching keeps a failed copy from stopping the second asset or plugin
            // initialization; the failure is only logged.
            runCatching {
                context.assets.open("geoip.metadb").use { input ->
                    FileOutputStream(geoIpTarget).use { output ->
                        copy(input, output)
                    }
                }
            }.onFailure {
                Log.e("Failed to extract geoip.metadb: ${it.message}")
            }
        }

        val geoSiteTarget = File(baseDir, "geosite.dat")
        if (!geoSiteTarget.exists()) {
            runCatching {
                context.assets.open("geosite.dat").use { input ->
                    FileOutputStream(geoSiteTarget).use { output ->
                        copy(input, output)
                    }
                }
            }.onFailure {
                Log.e("Failed to extract geosite.dat: ${it.message}")
            }
        }
    }

    private fun readAssetFile(filepath: String): String? {
        return try {
            // Reads the whole asset into memory as text; bufferedReader uses UTF-8 by default.
            baseContext.assets.open(filepath).bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            Log.e("Failed to read asset file: $filepath")
            null
        }
    }

    /**
     * Evaluated on every access, so it requires cordova.activity to be set whenever it is used.
     */
    private val baseContext get() = cordova.activity.applicationContext

    override fun onRequestPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE_NOTIFY_PERMISSION) {
            return
        }

        // An empty grantResults, as after a cancelled prompt, counts as denied; the reply is 1
        // when granted and 0 otherwise.
        val isGranted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (requestNotifyCallback != null) {
            requestNotifyCallback!!.success(if (isGranted) 1 else 0)
            // Cleared so a later permission result cannot answer the same callback twice.
            requestNotifyCallback = null
        }
    }

    /**
     * An inner class so it can reach statusChangeCallback; events are dropped while no listener is
     * stored.
     */
    private inner class VpnStatusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intents.ACTION_CLASH_STARTED -> {
                    Log.i("receive: ACTION_CLASH_STARTED")
                    // keepCallback keeps the JavaScript listener open for later events, so STARTED
                    // and STOPPED reuse the same callback.
                    val pluginResult = PluginResult(PluginResult.Status.OK, VpnStatus.STARTED.value)
                    pluginResult.keepCallback = true
                    statusChangeCallback?.sendPluginResult(pluginResult)
                }

                Intents.ACTION_CLASH_STOPPED -> {
                    Log.i("receive: ACTION_CLASH_STOPPED")
                    val pluginResult = PluginResult(PluginResult.Status.OK, VpnStatus.STOPPED.value)
                    pluginResult.keepCallback = true
                    statusChangeCallback?.sendPluginResult(pluginResult)
                }

                Intents.ACTION_PROFILE_CHANGED -> {
                    // Only logged; nothing is sent to the JavaScript side.
                    Log.i("receive: ACTION_PROFILE_CHANGED")
                }
            }
        }
    }

    /**
     * Holds the START or PREPARE_VPN request across the VPN consent dialog.
     */
    private data class StartVpnRequest(val action: String, val args: JSONArray, val callback: CallbackContext)
}
