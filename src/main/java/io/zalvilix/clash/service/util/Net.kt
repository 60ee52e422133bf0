package io.zalvilix.clash.service.util

fun parseCIDR(cidr: String): IPNet {
    val list = cidr.split("/", limit = 2)
    if (list.size != 2)
        throw IllegalArgumentException("Invalid address")

    // A prefix that is not a number, such as "b/c" from "a/b/c", makes toInt throw
    // NumberFormatException.
    return IPNet(list[0], list[1].toInt())
}
