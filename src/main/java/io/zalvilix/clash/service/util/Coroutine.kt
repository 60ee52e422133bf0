/*
 * Cancels the scope's job and blocks the calling thread until that job and its children complete.
 */
package io.zalvilix.clash.service.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

fun CoroutineScope.cancelAndJoinBlocking() = runBlocking {
    this@cancelAndJoinBlocking.coroutineContext.job.cancel()
    this@cancelAndJoinBlocking.coroutineContext.job.join()
}
