package io.zalvilix.clash.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the tun device: Robolectric's establish() returns null, this one a real descriptor.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe().also { it[1].close() }[0]
}
