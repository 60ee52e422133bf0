/*
 * Collects the action strings, status codes and error codes shared with plugins, plus a helper
 * that copies one stream to another.
 */
package io.zalvilix.clash

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object PluginCommon {
	enum class Action(val value: String) {
		START("start"),
		STOP("stop"),
		CHANGE_PROXY("changeProxy"),
		ON_STATUS_CHANGE("onStatusChange"),
		IS_RUNNING("isRunning"),
		REQUEST_NOTIFICATION("requestNotification"),
		PREPARE_VPN("prepareVpn"),

		QUIT("quitApplication");

		companion object {
			/**
			 * Maps each action string to its constant, so hasValue is one lookup: "changeProxy" is
			 * found but "CHANGE_PROXY" is not.
			 */
			private val actions = values().associateBy { it.value }

			fun hasValue(value: String) = actions.containsKey(value)
		}
	}

	enum class VpnStatus(val value: Int) {
		STARTED(0),
		STOPPED(1),
		RECONNECTING(2)
	}

	enum class ErrCode(val value: Int) {
		ERR_UNEXPECTED(-1),
		ERR_OK(0)
	}

	@Throws(IOException::class)
	fun copy(`in`: InputStream, out: OutputStream) {
		val buffer = ByteArray(1024)
		var bytes: Int

		while (true) {
			bytes = `in`.read(buffer)
			// read returns -1 at end of stream. Neither stream is closed here.
			if (bytes == -1) break

			out.write(buffer, 0, bytes)
		}
	}
}
