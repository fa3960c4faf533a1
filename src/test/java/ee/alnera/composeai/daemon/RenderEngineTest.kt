/*
 * Checks the daemon's render helpers, either directly or by composing into a small
 * ImageComposeScene. The composables here append to one shared log in the order they run, so
 * wrapper nesting reads outermost first. The font test changes system properties and restores them
 * afterwards.
 */
package ee.alnera.composeai.daemon

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.reflect.getDeclaredComposableMethod
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.PreviewWrapperProvider
import ee.alnera.composeai.daemon.RenderSpec.Knob
import ee.alnera.composeai.daemon.RenderSpec.Overrides
import ee.alnera.composeai.daemon.RenderSpec.SpecUiMode
import ee.alnera.composeai.data.theme.ThemePayload
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

private val log = mutableListOf<String>()

/**
 * Its defaults, "default" and 7, show in the log when no argument reaches a parameter.
 */
@Composable
fun LoggedPreview(label: String = "default", count: Int = 7) {
    log += "preview:$label:$count"
}

@Composable
private fun Logged(name: String, content: @Composable () -> Unit) {
    // Logging before content puts an outer wrapper ahead of what it wraps.
    log += name
    content()
}

class OuterThemeWrapper : PreviewWrapperProvider {
    @Composable override fun Wrap(content: @Composable () -> Unit) = Logged("OuterTheme", content)
}

class PaddingWrapper : PreviewWrapperProvider {
    @Composable override fun Wrap(content: @Composable () -> Unit) = Logged("Padding", content)
}

class RenderEngineTest {
    /**
     * This file's top-level functions compile into RenderEngineTestKt, and the lookup names the
     * declared String and Int parameters.
     */
    private val preview =
        Class.forName("ee.alnera.composeai.daemon.RenderEngineTestKt")
            .getDeclaredComposableMethod("LoggedPreview", String::class.java, Int::class.java)

    /**
     * whileOpen runs after the first frame and before close, for checks that need the composition
     * still alive.
     */
    private fun render(content: @Composable () -> Unit, whileOpen: () -> Unit = {}) {
        val scene = ImageComposeScene(64, 64, content = content)
        try {
            scene.render()
            whileOpen()
        } finally {
            scene.close()
        }
    }

    private fun wrapped(declared: String?, theme: String?, args: List<Any?> = emptyList()): List<String> {
        // The log outlives each test, so entries from earlier renders are dropped first.
        log.clear()
        render({ InvokeWithOptionalWrapper(preview, declared, theme, args) })
        return log.toList()
    }

    @Test
    fun resolvesBackgroundHex() {
        // An explicit colour keeps its alpha. With no colour, DARK gives black and light gives
        // white. A hidden or cleared background gives no hex at all.
        assertEquals("#80FF0000", previewBackgroundHex(RenderSpec(showBackground = true, backgroundColor = 0x80FF0000)))
        assertEquals("#FF000000", previewBackgroundHex(RenderSpec(showBackground = true, uiMode = SpecUiMode.DARK)))
        assertEquals("#FFFFFFFF", previewBackgroundHex(RenderSpec(showBackground = true)))
        assertNull(previewBackgroundHex(RenderSpec(backgroundColor = 0x80FF0000)))
        assertNull(previewBackgroundHex(RenderSpec(showBackground = true, clearBackground = true)))
    }

    @Test
    fun bindsKnobArgumentsByIndex() {
        val spec =
            RenderSpec(
                knobs = listOf(Knob("n", 2, "INT"), Knob("s", 0, "STRING"), Knob("x", 3, "COLOR"), Knob("b", 1, "INT")),
                overrides = Overrides(mapOf("n" to 5, "s" to "Hi", "x" to "x", "b" to "many")),
            )
        // Traced: n's 5 becomes "5" and then 5 in slot 2, and s fills slot 0. b's "many" is no
        // INT, so slot 1 stays null. x has the unknown type COLOR and is dropped, so the list
        // stays three long.
        assertEquals(listOf("Hi", null, 5), bindKnobArguments(spec))
    }

    @Test
    fun readsResourceThroughClassLoader() {
        // A compiled class file gives known bytes to compare against a direct read from the same
        // loader.
        val path = "ee/alnera/composeai/daemon/RenderSpec.class"
        val expected = javaClass.classLoader.getResourceAsStream(path)!!.readBytes()
        assertContentEquals(expected, runBlocking { previewResourceReader(javaClass.classLoader).read(path) })
    }

    @Test
    fun wrapsPreviewThemeOutsideStructuralInside() {
        val theme = OuterThemeWrapper::class.java.name
        val plain = "preview:default:7"
        // The theme wraps outermost, the structural padding sits inside it, and the preview is
        // innermost.
        assertEquals(listOf("OuterTheme", "Padding", plain), wrapped(PaddingWrapper::class.java.name, theme))
        // A declared theme wrapper gives way to the theme provider, so this one runs once.
        assertEquals(listOf("OuterTheme", plain), wrapped(theme, theme))
        // A wrapper that fails to load leaves the preview rendered, unwrapped.
        assertEquals(listOf(plain), wrapped("ee.alnera.composeai.daemon.MissingWrapper", null))
    }

    @Test
    fun invokesPreviewWithSeedAndOwnDefault() {
        val spec =
            RenderSpec(
                knobs = listOf(Knob("label", 0, "STRING"), Knob("count", 1, "INT")),
                overrides = Overrides(mapOf("label" to "seeded")),
            )
        // Only label is seeded, so count's slot is null. The preview falls back to its own 7 even
        // though count is a primitive Int.
        assertEquals(listOf("preview:seeded:7"), wrapped(null, null, bindKnobArguments(spec)))
    }

    @Test
    fun capturesMaterialTheme() {
        var payload: ThemePayload? = null
        render({
            MaterialTheme(colorScheme = lightColorScheme(primary = Color(0xFF123456))) {
                // The callback runs during composition, so payload is read only after render
                // returns.
                CaptureMaterialTheme { _, _, _, captured -> payload = captured }
            }
        })
        assertEquals("#FF123456", payload!!.colors["primary"])
        // 16 sp is the default Material 3 bodyLarge size, since only colours were overridden.
        assertEquals(16f, payload!!.typography["bodyLarge"])
    }

    @Test
    fun capturesCompositionTablesWhileOpen() {
        val capture = PreviewSlotTableCapture()
        render({ InspectablePreviewContent(capture) { Text("x") } }) {
            assertTrue(capture.store.any { !it.isEmpty })
        }
    }

    @Test
    fun figmaFontResolverFollowsProperties() {
        val keys = listOf("svg.embedFonts", "figma.fidelity", "fonts.cacheDir", "fonts.offline").map { "composeai.$it" }
        // The saved values include nulls for unset keys, so the finally block can put every
        // property back as it was.
        val saved = keys.associateWith { System.getProperty(it) }
        try {
            keys.forEach { System.clearProperty(it) }
            // With nothing set, fonts are embedded, with no cache directory and online fetching
            // allowed.
            assertEquals(GoogleFontsWoff2Resolver(cacheRoot = null, offline = false), figmaFontResolver())
            // A capitalised "False" still turns embedding off.
            System.setProperty(keys[0], "False")
            assertNull(figmaFontResolver())
            // fidelity set to true brings the resolver back even though embedFonts stays "False".
            // "TRUE" counts as true for offline.
            keys.drop(1).zip(listOf("true", "fonts", "TRUE")).forEach { (key, value) -> System.setProperty(key, value) }
            assertEquals(GoogleFontsWoff2Resolver(cacheRoot = File("fonts"), offline = true), figmaFontResolver())
        } finally {
            saved.forEach { (key, old) -> if (old == null) System.clearProperty(key) else System.setProperty(key, old) }
        }
    }
}
