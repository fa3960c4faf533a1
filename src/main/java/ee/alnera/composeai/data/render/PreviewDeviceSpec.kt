package ee.alnera.composeai.data.render

/** The frame a preview renders into. */
data class PreviewDeviceSpec(
    val widthDp: Int,
    val heightDp: Int,
    val density: Float,
    val isRound: Boolean,
)
