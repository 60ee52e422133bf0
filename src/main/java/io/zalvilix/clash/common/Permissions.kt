/*
 * Builds a broadcast permission name prefixed with the running application's package name.
 */
package io.zalvilix.clash.common

import io.zalvilix.clash.Global

object Permissions {
    val RECEIVE_SELF_BROADCASTS = "${Global.application.packageName}.permission.RECEIVE_BROADCASTS"
}
