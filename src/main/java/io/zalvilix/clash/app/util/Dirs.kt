package io.zalvilix.clash.app.util

import android.content.Context
import java.io.File

/**
 * The Clash core's home, where its geo files go.
 */
fun Context.getClashDir(): File = filesDir.resolve("clash")

fun Context.getProfileDir(): File = filesDir.resolve("profiles")
