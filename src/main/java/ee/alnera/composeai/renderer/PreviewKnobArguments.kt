/*
 * Turns knob texts into the preview's positional arguments, parsing each text by its knob's type.
 */
package ee.alnera.composeai.renderer

object PreviewKnobArguments {
    enum class Type {
        STRING,
        INT,
        FLOAT,
        BOOLEAN,
    }

    data class Knob(
        val name: String,
        val index: Int,
        val type: Type,
    )

    /**
     * The preview's arguments by position. A slot with no knob, no text or text that doesn't parse
     * holds null, which the invocation reads as "use the parameter's default".
     */
    fun bind(knobs: List<Knob>, texts: Map<String, String>): List<Any?> {
        /**
         * The list reaches the highest index. No knobs give an empty list, because null becomes -1
         * and -1 + 1 is 0. Knobs at 0 and 2 give three slots, with slot 1 null.
         */
        val args = MutableList<Any?>((knobs.maxOfOrNull { it.index } ?: -1) + 1) { null }
        for (knob in knobs) {
            val text = texts[knob.name] ?: continue
            args[knob.index] =
                when (knob.type) {
                    Type.STRING -> text
                    Type.INT -> text.toIntOrNull()
                    Type.FLOAT -> text.toFloatOrNull()
                    // This is strict: only exactly "true" or "false" parse, and "True" gives null.
                    Type.BOOLEAN -> text.toBooleanStrictOrNull()
                }
        }
        return args
    }
}
