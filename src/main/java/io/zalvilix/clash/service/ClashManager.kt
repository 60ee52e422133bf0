/*
 * Selects a proxy in the core, but returns false without calling it when either name is null or
 * blank.
 */
package io.zalvilix.clash.service

import android.content.Context
import com.github.kr328.clash.core.Clash

class ClashManager(private val context: Context) {

    fun patchSelector(group: String?, proxy: String?): Boolean {
        if (group.isNullOrBlank() || proxy.isNullOrBlank()) return false

        return Clash.patchSelector(group, proxy)
    }
}
