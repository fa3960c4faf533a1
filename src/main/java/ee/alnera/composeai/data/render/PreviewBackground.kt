/*
 * Picks a background ARGB in priority order: clearing or hiding wins, then a given colour, then
 * the dark or light default.
 */
package ee.alnera.composeai.data.render

object PreviewBackground {
    /** 0 (transparent) when cleared or not shown; else the given colour, or white, or black when dark. */
    fun resolveArgb(
        showBackground: Boolean,
        backgroundColor: Long,
        isDark: Boolean,
        clearBackground: Boolean,
    ): Int =
        when {
            clearBackground || !showBackground -> 0
            // toInt keeps the low 32 bits, so 0x80FF0000L stays 0x80FF0000 with its alpha intact.
            backgroundColor != 0L -> backgroundColor.toInt()
            isDark -> 0xFF000000.toInt()
            else -> 0xFFFFFFFF.toInt()
        }
}
