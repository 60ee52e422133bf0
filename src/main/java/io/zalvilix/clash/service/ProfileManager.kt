/*
 * Writes profile text as UTF-8 to a fixed config.yaml inside the dx_profile folder of the profile
 * directory. The last chosen group and proxy are kept in a shared companion field that lives only
 * in memory.
 */
package io.zalvilix.clash.service

import android.content.Context
import io.zalvilix.clash.app.util.getProfileDir
import java.io.IOException
import kotlin.text.Charsets

class ProfileManager(private val context: Context) {
    companion object {
        const val PROFILE_DIR_NAME = "dx_profile"
        var currentSelection: Pair<String, String> = "" to ""

        /**
         * The profile that writeConfigFile writes and TunService loads.
         */
        fun configFile(context: Context) = context.getProfileDir().resolve(PROFILE_DIR_NAME).resolve("config.yaml")
    }

    fun writeConfigFile(profileText: String, groupName: String? = "", proxyName: String? = "") {
        // 仅在内存中记住当前选择
        if (!groupName.isNullOrBlank() && !proxyName.isNullOrBlank()) {
            // The selection changes only when both names are non-blank; otherwise the previous
            // pair stays.
            currentSelection = groupName to proxyName
        }

        // 目标配置文件路径
        val targetPath = configFile(context)

        // 创建父目录
        targetPath.parentFile?.mkdirs()

        // 先删除旧文件
        if (targetPath.exists()) {
            // This also clears a directory sitting at the target path, which outputStream could
            // not open.
            targetPath.deleteRecursively()
        }

        // 写入新的配置文件
        try {
            targetPath.outputStream().use { out ->
                out.write(profileText.toByteArray(Charsets.UTF_8))
            }
        } catch (e: IOException) {
            // The new message names only the folder, and the original error stays attached as the
            // cause.
            throw IOException("Failed to write profile file: $PROFILE_DIR_NAME", e)
        }
    }
}
