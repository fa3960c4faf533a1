/*
 * Carries one render's options as plain values. The background fields and uiMode settle the
 * background colour, and knobs with overrides settle the preview's arguments.
 */
package ee.alnera.composeai.daemon

/** One render's options, as the daemon hands them to the engine; every field has a default. */
data class RenderSpec(
    val showBackground: Boolean = false,
    /** ARGB, as `@Preview` takes it; 0 means none given. */
    val backgroundColor: Long = 0L,
    val uiMode: SpecUiMode = SpecUiMode.LIGHT,
    val clearBackground: Boolean = false,
    val knobs: List<Knob> = emptyList(),
    val overrides: Overrides? = null,
) {
    /**
     * Only DARK changes a default: with no colour given, the background is black instead of white.
     */
    enum class SpecUiMode {
        LIGHT,
        DARK,
    }

    /** [index] is the preview parameter's position; [type] a `PreviewKnobArguments.Type` name. */
    data class Knob(
        val name: String,
        val index: Int,
        val type: String,
    )

    /** Seed values by knob name. */
    data class Overrides(
        val namedOverrides: Map<String, Any?>?,
    )
}
