package io.zalvilix.clash

import android.content.Context
import io.zalvilix.clash.service.TunService

class StatusClient(private val context: Context) {
    /**
     * True exactly while TunService runs.
     */
    fun isRunning(): Boolean = TunService.running
}
