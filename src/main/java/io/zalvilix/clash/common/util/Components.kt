/*
 * Turns a Kotlin class into a ComponentName or an explicit Intent inside the running application's
 * package.
 */
package io.zalvilix.clash.common.util

import android.content.ComponentName
import android.content.Intent
import io.zalvilix.clash.Global
import kotlin.reflect.KClass

val KClass<*>.componentName: ComponentName
    get() = ComponentName(Global.application.packageName, java.name)

val KClass<*>.intent: Intent
    get() = Intent(Global.application, java)
