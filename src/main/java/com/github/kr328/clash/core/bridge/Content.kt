/*
 * Opens a content-scheme URL read-only through the shared application's content resolver and
 * returns its raw file descriptor number. Any other scheme throws UnsupportedOperationException.
 */
package com.github.kr328.clash.core.bridge

import android.net.Uri
import android.os.ParcelFileDescriptor
import io.zalvilix.clash.Global
import java.io.FileNotFoundException

object Content {
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun open(url: String): Int {
        val uri = Uri.parse(url)

        when (uri.scheme) {
            "content" -> {
                val fd: ParcelFileDescriptor = Global.application.contentResolver.openFileDescriptor(uri, "r")
                    ?: throw FileNotFoundException("$uri not found")

                // detachFd passes ownership of the descriptor to the caller, who must close it.
                return fd.detachFd()
            }
            else -> {
                throw UnsupportedOperationException("Unsupported scheme ${uri.scheme}")
            }
        }
    }
}
