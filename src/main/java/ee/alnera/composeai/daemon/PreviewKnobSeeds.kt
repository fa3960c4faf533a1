/*
 * Keeps only non-null overrides and turns each into its toString text, so 5 becomes "5".
 */
package ee.alnera.composeai.daemon

/** Turns the spec's named overrides into the texts that knob binding parses. */
object PreviewKnobSeeds {
    fun texts(namedOverrides: Map<String, Any?>?): Map<String, String> =
        namedOverrides.orEmpty().mapNotNull { (name, value) -> value?.let { name to it.toString() } }.toMap()
}
