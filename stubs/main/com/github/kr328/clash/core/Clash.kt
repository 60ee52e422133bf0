package com.github.kr328.clash.core

import java.io.File
import org.yaml.snakeyaml.Yaml

/**
 * Stand-in for the native Clash core, which cannot be had here. It reads a profile's proxy groups
 * with snakeyaml, holds the tun's fd while started, and keeps the proxy selected in each group.
 */
object Clash {
    private var groups: Map<String, List<String>>? = null
    private val selected = mutableMapOf<String, String>()
    private var tunFd: Int? = null

    /**
     * Throws when the file cannot be read or is not a YAML mapping.
     */
    @Synchronized
    fun load(profile: File) {
        val root = Yaml().load<Any?>(profile.readText()) as? Map<*, *>
            ?: throw IllegalArgumentException("Invalid profile $profile")
        groups = (root["proxy-groups"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
            .associate { it["name"].toString() to (it["proxies"] as? List<*>).orEmpty().map(Any?::toString) }
        selected.clear()
    }

    @Synchronized
    fun startTun(fd: Int, stack: String) {
        tunFd = fd
    }

    /**
     * Stops the tun and unloads the profile.
     */
    @Synchronized
    fun stopTun() {
        tunFd = null
        groups = null
    }

    @Synchronized
    fun patchSelector(group: String, proxy: String): Boolean {
        if (groups?.get(group)?.contains(proxy) != true) return false
        selected[group] = proxy
        return true
    }
}
