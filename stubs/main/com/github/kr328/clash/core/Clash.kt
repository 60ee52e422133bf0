package com.github.kr328.clash.core

import java.io.File
import org.yaml.snakeyaml.Yaml

/**
 * Stand-in for the native Clash core, which cannot be had here. It reads a profile's proxy groups
 * with snakeyaml and accepts a selection only of a proxy that its group lists.
 */
object Clash {
    private var groups: Map<String, List<String>>? = null

    /**
     * Throws when the file cannot be read or is not a YAML mapping.
     */
    @Synchronized
    fun load(profile: File) {
        val root = Yaml().load<Any?>(profile.readText()) as? Map<*, *>
            ?: throw IllegalArgumentException("Invalid profile $profile")
        groups = (root["proxy-groups"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
            .associate { it["name"].toString() to (it["proxies"] as? List<*>).orEmpty().map(Any?::toString) }
    }

    /**
     * The stand-in routes no traffic, so the tun's fd is not read.
     */
    fun startTun(fd: Int, stack: String) = Unit

    /**
     * Stops the tun and unloads the profile.
     */
    @Synchronized
    fun stopTun() {
        groups = null
    }

    @Synchronized
    fun patchSelector(group: String, proxy: String): Boolean {
        return groups?.get(group)?.contains(proxy) == true
    }
}
