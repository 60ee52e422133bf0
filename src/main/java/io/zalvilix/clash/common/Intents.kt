package io.zalvilix.clash.common

object Intents {
    const val ACTION_CLASH_STARTED = "io.zalvilix.clash.intent.action.CLASH_STARTED"
    const val ACTION_CLASH_STOPPED = "io.zalvilix.clash.intent.action.CLASH_STOPPED"
    const val ACTION_PROFILE_CHANGED = "io.zalvilix.clash.intent.action.PROFILE_CHANGED"
    const val ACTION_CLASH_REQUEST_STOP = "io.zalvilix.clash.intent.action.CLASH_REQUEST_STOP"
}
