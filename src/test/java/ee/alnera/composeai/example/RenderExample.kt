/*
 * Renders GreetingPreview to a PNG the way the daemon would, from a name, count, mode and path
 * given on the command line. The arguments become knob seeds in a RenderSpec and are bound to
 * positional arguments. The scene is sized from a device spec and filled with the spec's
 * background. It composes the preview inside the padding and brand theme wrappers while collecting
 * composition tables. A second call of the theme wrapper records the theme, which is printed after
 * rendering.
 */
package ee.alnera.composeai.example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.reflect.getDeclaredComposableMethod
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.PreviewWrapperProvider
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import ee.alnera.composeai.daemon.CaptureMaterialTheme
import ee.alnera.composeai.daemon.InspectablePreviewContent
import ee.alnera.composeai.daemon.InvokeWithOptionalWrapper
import ee.alnera.composeai.daemon.PreviewSlotTableCapture
import ee.alnera.composeai.daemon.RenderSpec
import ee.alnera.composeai.daemon.bindKnobArguments
import ee.alnera.composeai.daemon.devices.DeviceDimensions
import ee.alnera.composeai.daemon.figmaFontResolver
import ee.alnera.composeai.daemon.previewBackgroundColor
import ee.alnera.composeai.daemon.previewBackgroundHex
import ee.alnera.composeai.daemon.previewDeviceSpec
import ee.alnera.composeai.daemon.resolveWrapperOrNull
import ee.alnera.composeai.data.theme.ThemePayload
import java.io.File
import org.jetbrains.skia.EncodedImageFormat

@Composable
fun GreetingPreview(name: String = "World", count: Int = 1) {
    Text("Hello $name x $count", color = MaterialTheme.colorScheme.primary)
}

class BrandThemeWrapper : PreviewWrapperProvider {
    @Composable
    override fun Wrap(content: @Composable () -> Unit) {
        MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFFFFC107)), content = content)
    }
}

class PaddingWrapper : PreviewWrapperProvider {
    @Composable
    override fun Wrap(content: @Composable () -> Unit) {
        Box(Modifier.padding(16.dp)) { content() }
    }
}

/** Renders [GreetingPreview] as the daemon would. Arguments: name, count, dark|light, PNG path. */
fun main(args: Array<String>) {
    // Seeds stay as text, and knob binding parses count as INT, so "abc" would leave count at its
    // default of 1.
    val seeds = mapOf("name" to args.getOrElse(0) { "Ada" }, "count" to args.getOrElse(1) { "3" })
    // Any third argument other than "dark" selects light.
    val dark = args.getOrElse(2) { "dark" } == "dark"
    val spec =
        RenderSpec(
            showBackground = true,
            uiMode = if (dark) RenderSpec.SpecUiMode.DARK else RenderSpec.SpecUiMode.LIGHT,
            knobs = listOf(RenderSpec.Knob("name", 0, "STRING"), RenderSpec.Knob("count", 1, "INT")),
            overrides = RenderSpec.Overrides(seeds),
        )
    // 320 by 120 dp at density 2 gives a 640 by 240 pixel scene.
    val device = DeviceDimensions.DeviceSpec(320, 120, 2f, isRound = false).previewDeviceSpec()
    val density = device.density
    val knobArgs = bindKnobArguments(spec)
    val method =
        Class.forName("ee.alnera.composeai.example.RenderExampleKt")
            .getDeclaredComposableMethod("GreetingPreview", String::class.java, Int::class.java)
    val themeFqn = BrandThemeWrapper::class.java.name
    // This fails here if the brand theme class cannot be resolved. Below, the pair is called as a
    // method and its receiver.
    val theme = resolveWrapperOrNull(method, themeFqn)!!
    val capture = PreviewSlotTableCapture()
    var payload: ThemePayload? = null
    // Sets payload during composition, so it is read only after render.
    val capturing: @Composable () -> Unit = { CaptureMaterialTheme { _, _, _, captured -> payload = captured } }
    val scene =
        ImageComposeScene((device.widthDp * density).toInt(), (device.heightDp * density).toInt(), Density(density)) {
            // Uses the same spec that previewBackgroundHex reports below.
            Box(Modifier.fillMaxSize().background(previewBackgroundColor(spec))) {
                InspectablePreviewContent(capture) {
                    // PaddingWrapper is declared and BrandThemeWrapper is the theme, so the theme
                    // wraps the padding, as in the wrapper-order test.
                    InvokeWithOptionalWrapper(method, PaddingWrapper::class.java.name, themeFqn, knobArgs)
                }
                // Runs the theme wrapper a second time around capturing, so the captured primary
                // is "#FFFFC107".
                theme.first.invoke(currentComposer, theme.second, capturing)
            }
        }
    // Only one frame is rendered, and the PNG encoding must succeed or the !! throws.
    val png = scene.render().encodeToData(EncodedImageFormat.PNG)!!.bytes
    // The target directory must already exist for writeBytes.
    File(args.getOrElse(3) { "target/preview.png" }).writeBytes(png)
    scene.close()
    println("background: ${previewBackgroundHex(spec)}\ntheme: $payload")
    println("composition tables: ${capture.store.size}\nfont resolver: ${figmaFontResolver()}")
}
