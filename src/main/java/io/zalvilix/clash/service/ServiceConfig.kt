/*
 * Holds service settings with their defaults in a process-wide singleton. Nothing here is
 * persisted, so every value resets when the process restarts.
 */
package io.zalvilix.clash.service

import io.zalvilix.clash.service.model.AccessControlMode
import java.util.UUID

object ServiceConfig {
    // 仅保存在内存中的服务配置
    var allowIpv6: Boolean = false
    var bypassPrivateNetwork: Boolean = true
    var accessControlMode: AccessControlMode = AccessControlMode.AcceptAll
    var accessControlPackages: Set<String> = emptySet()
    var dnsHijacking: Boolean = true
    var systemProxy: Boolean = true
    var allowBypass: Boolean = true
    var tunStackMode: String = "system"
    var dynamicNotification: Boolean = true

    /**
     * Stays null until some caller assigns a profile.
     */
    var activeProfile: UUID? = null
}
