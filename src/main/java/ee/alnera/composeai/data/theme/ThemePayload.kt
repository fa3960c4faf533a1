package ee.alnera.composeai.data.theme

/** A captured Material theme, in plain values the daemon can send on. */
data class ThemePayload(
    /** Role to "#AARRGGBB". */
    val colors: Map<String, String>,
    /** Text style to font size in sp. */
    val typography: Map<String, Float>,
    /** Size to the shape's text. */
    val shapes: Map<String, String>,
)
