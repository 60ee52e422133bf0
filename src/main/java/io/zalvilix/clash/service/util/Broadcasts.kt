package io.zalvilix.clash.service.util

import android.content.Context
import android.content.Intent
import io.zalvilix.clash.common.Permissions

/**
 * Sends a broadcast that only this app receives.
 */
fun sendBroadcastSelf(context: Context, intent: Intent) {
    context.sendBroadcast(intent.setPackage(context.packageName), Permissions.RECEIVE_SELF_BROADCASTS)
}
