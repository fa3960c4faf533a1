/*
 * Holds the daemon's screen record, which previewDeviceSpec() turns into a render frame.
 */
package ee.alnera.composeai.daemon.devices

object DeviceDimensions {
    /** A device's screen, as the daemon knows it. */
    data class DeviceSpec(
        val widthDp: Int,
        val heightDp: Int,
        val density: Float,
        val isRound: Boolean,
    )
}
