/*
 * Shares one Application and a coroutine scope on the IO dispatcher across the process. Reading
 * application before init throws.
 */
package io.zalvilix.clash

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

// don't use coroutine exception handler
object Global : CoroutineScope by CoroutineScope(Dispatchers.IO) {

	private lateinit var application_: Application
	val application: Application
		get() = application_

	fun init(application: Application) {
		// Later calls are ignored, so the first Application is kept.
		if (!::application_.isInitialized)
			application_ = application
	}

	fun destroy() {
		cancel()
	}
}
