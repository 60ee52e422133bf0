/*
 * Sends every log call to android.util.Log under one fixed tag, so all of the app's messages can
 * be filtered together. Each method returns the platform call's result.
 */
package io.zalvilix.clash.common

object Log {
    private const val TAG = "ClashDX"

    fun i(message: String, throwable: Throwable? = null): Int {
        return android.util.Log.i(TAG, message, throwable)
    }

    fun w(message: String, throwable: Throwable? = null): Int {
        return android.util.Log.w(TAG, message, throwable)
    }

    fun e(message: String, throwable: Throwable? = null): Int {
        return android.util.Log.e(TAG, message, throwable)
    }

    fun d(message: String, throwable: Throwable? = null): Int {
        return android.util.Log.d(TAG, message, throwable)
    }

    fun v(message: String, throwable: Throwable? = null): Int {
        return android.util.Log.v(TAG, message, throwable)
    }

    /**
     * Unlike the other levels, this one requires a throwable and reports through Log.wtf.
     */
    fun f(message: String, throwable: Throwable): Int {
        return android.util.Log.wtf(TAG, message, throwable)
    }
}
