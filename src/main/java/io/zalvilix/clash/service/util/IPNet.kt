/*
 * Holds an address string and its prefix length, as built by parseCIDR.
 */
package io.zalvilix.clash.service.util

data class IPNet(val ip: String, val prefix: Int)
