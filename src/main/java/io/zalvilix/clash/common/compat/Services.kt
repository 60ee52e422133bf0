/*
 * Starts services in a way that suits each platform version. API 26 and later use
 * startForegroundService, and older versions fall back to startService.
 */
package io.zalvilix.clash.common.compat

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build

fun Context.startForegroundServiceCompat(intent: Intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(intent)
    } else {
        startService(intent)
    }
}

fun Service.startForegroundCompat(id: Int, notification: Notification) {
    startForeground(id, notification)
}
