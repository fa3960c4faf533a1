package ee.alnera.composeai.daemon

import java.io.File

/** Resolves the fonts that an exported SVG embeds; nothing asks one for a font yet. */
interface FigmaFontResolver

/** Keeps where fonts would be cached and whether it may go online; it fetches nothing yet. */
data class GoogleFontsWoff2Resolver(
    val cacheRoot: File?,
    val offline: Boolean,
) : FigmaFontResolver
