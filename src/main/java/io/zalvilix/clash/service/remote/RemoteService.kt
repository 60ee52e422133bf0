/*
 * Bound service whose binder lets clients pick a proxy in a group. Both binder calls first store
 * the group and proxy pair in ProfileManager.currentSelection, which is state held on the class
 * rather than on an instance. One call then writes a config file through ProfileManager, and the
 * other patches the running selector through ClashManager. Both managers are built lazily on first
 * use.
 */
package io.zalvilix.clash.service.remote

import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.IBinder
import io.zalvilix.clash.Global
import io.zalvilix.clash.service.ClashManager
import io.zalvilix.clash.service.ProfileManager

class RemoteService : Service() {
    private val profileManager by lazy { ProfileManager(applicationContext) }
    private val clashManager by lazy { ClashManager(applicationContext) }

    private val binder = object: IRemoteService.Stub() {

        override fun writeProfileConfig(profileText: String, groupName: String, proxyName: String) {
            ProfileManager.currentSelection = groupName to proxyName
            profileManager.writeConfigFile(profileText, groupName, proxyName)
        }

        override fun changeProxy(groupName: String, proxyName: String): Boolean {
            ProfileManager.currentSelection = groupName to proxyName
            // Returns whatever patchSelector reports, but the selection above is stored even when
            // it returns false.
            return clashManager.patchSelector(groupName, proxyName)
        }
    }

    override fun onCreate() {
        Global.init(applicationContext as Application)
        super.onCreate()
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }
}
