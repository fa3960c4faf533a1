package ee.alnera.composeai.daemon

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.runtime.reflect.ComposableMethod
import androidx.compose.runtime.reflect.getDeclaredComposableMethod
import androidx.compose.runtime.tooling.LocalInspectionTables
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import ee.alnera.composeai.daemon.devices.DeviceDimensions
import ee.alnera.composeai.data.render.PreviewBackground
import ee.alnera.composeai.data.render.PreviewDeviceSpec
import ee.alnera.composeai.data.render.extensions.isStructuralPreviewWrapper
import ee.alnera.composeai.data.render.extensions.loadPreviewWrapperClass
import ee.alnera.composeai.data.theme.ThemePayload
import ee.alnera.composeai.renderer.PreviewKnobArguments
import ee.alnera.composeai.renderer.PreviewParameterSupport
import java.io.File
import java.util.Locale
import kotlin.reflect.KClass
import org.jetbrains.compose.resources.JvmResourceReader
import org.jetbrains.compose.resources.ResourceReader

fun previewResourceReader(classLoader: ClassLoader): ResourceReader = JvmResourceReader(classLoader)

/**
 * The background colour for a render frame: the argb resolved by [previewBackgroundArgb],
 * carried as a Compose [Color].
 */
fun previewBackgroundColor(spec: RenderSpec): Color = Color(previewBackgroundArgb(spec))

/**
 * Only the DARK ui mode counts as dark; every other mode resolves as light.
 */
fun previewBackgroundArgb(spec: RenderSpec): Int =
    PreviewBackground.resolveArgb(
        showBackground = spec.showBackground,
        backgroundColor = spec.backgroundColor,
        isDark = spec.uiMode == RenderSpec.SpecUiMode.DARK,
        clearBackground = spec.clearBackground,
    )

fun previewBackgroundHex(spec: RenderSpec): String? {
    val color = previewBackgroundColor(spec)
    // A fully transparent background yields null rather than a colour string.
    if (color.alpha <= 0f) return null
    // Always eight hex digits, alpha first: argb 0x80FF0000 gives "#80FF0000".
    return "#" + String.format(Locale.US, "%08X", color.toArgb())
}

internal fun bindKnobArguments(spec: RenderSpec): List<Any?> {
    if (spec.knobs.isEmpty()) return emptyList()
    val knobs =
        spec.knobs.mapNotNull { knob ->
            val type =
                PreviewKnobArguments.Type.entries.firstOrNull { it.name == knob.type } ?: return@mapNotNull null
            PreviewKnobArguments.Knob(name = knob.name, index = knob.index, type = type)
        }
    return PreviewKnobArguments.bind(knobs, PreviewKnobSeeds.texts(spec.overrides?.namedOverrides))
}

/**
 * Invoke the found @Composable preview function via its [ComposableMethod], passing the current
 * composer. [PreviewParameterSupport] gets the first chance to handle the call.
 */
@Composable
private fun InvokeComposable(
    composableMethod: ComposableMethod,
    previewArgs: List<Any?>,
) {
    // When the parameter support handles the call it returns true; otherwise the method is invoked
    // with a null instance and the bound arguments.
    if (PreviewParameterSupport.invokeWithDefaultMask(composableMethod, null, previewArgs, currentComposer)) return
    composableMethod.invoke(currentComposer, null, *previewArgs.toTypedArray())
}

/**
 * Runs the preview inside its wrappers: the theme-provider wrapper (if any) outermost, the declared
 * `@PreviewWrapper` (if kept) inside it.
 */
@Composable
internal fun InvokeWithOptionalWrapper(
    composableMethod: ComposableMethod,
    wrapperFqnFromSpec: String?,
    themeProviderFqn: String? = null,
    previewArgs: List<Any?> = emptyList(),
) {
    // Keyed only on the method and the two names, so class loading and reflection run once per key
    // rather than on every recomposition; previewArgs is not a key.
    val wrappers =
        remember(composableMethod, wrapperFqnFromSpec, themeProviderFqn) {
            resolveWrapperStack(composableMethod, wrapperFqnFromSpec, themeProviderFqn)
        }
    val body: @Composable () -> Unit = { InvokeComposable(composableMethod, previewArgs) }
    val declared = wrappers.declared
    val inner: @Composable () -> Unit =
        if (declared == null) body
        else {
            { declared.first.invoke(currentComposer, declared.second, body) }
        }
    val theme = wrappers.theme
    if (theme == null) {
        inner()
    } else {
        theme.first.invoke(currentComposer, theme.second, inner)
    }
}

/** The wrappers resolved for one preview, outermost first. */
internal data class WrapperStack(
    /** Theme-provider wrapper (outer). Null when none is given or it fails to load. */
    val theme: Pair<ComposableMethod, Any>?,
    /**
     * Declared `@PreviewWrapper` (inner). Null when nothing is declared, or when a theme wrapper
     * resolved and the declared one is not structural.
     */
    val declared: Pair<ComposableMethod, Any>?,
)

private fun resolveWrapperStack(
    composableMethod: ComposableMethod,
    wrapperFqnFromSpec: String?,
    themeProviderFqn: String?,
): WrapperStack {
    val declaredFqn = declaredWrapperFqnOrNull(composableMethod, wrapperFqnFromSpec)
    // A blank theme provider name is treated the same as none.
    val theme = themeProviderFqn?.takeIf { it.isNotBlank() }?.let { loadWrapperByFqnOrNull(it) }
    // A theme replaces the declared wrapper unless that one is structural.
    val keepDeclared = theme == null || (declaredFqn != null && isStructuralWrapperFqn(declaredFqn))
    // With no theme, a declared wrapper is always kept; a load failure leaves this layer null and
    // the body runs unwrapped.
    val declared = if (keepDeclared) declaredFqn?.let { loadWrapperByFqnOrNull(it) } else null
    return WrapperStack(theme = theme, declared = declared)
}

private const val REMOTE_PREVIEW_WRAPPER_FQN =
    "androidx.compose.remote.tooling.preview.RemotePreviewWrapper"

fun isStructuralWrapperFqn(wrapperFqn: String): Boolean =
    wrapperFqn == REMOTE_PREVIEW_WRAPPER_FQN || isStructuralPreviewWrapper(wrapperFqn)

/**
 * Resolves the declared wrapper of a preview: the explicit [wrapperFqnFromSpec] if not blank,
 * otherwise the `@PreviewWrapper` annotation on the method; null when neither is present or
 * loading fails.
 */
fun resolveWrapperOrNull(
    composableMethod: ComposableMethod,
    wrapperFqnFromSpec: String? = null,
): Pair<ComposableMethod, Any>? {
    val wrapper = declaredWrapperFqnOrNull(composableMethod, wrapperFqnFromSpec) ?: return null
    return loadWrapperByFqnOrNull(wrapper)
}

private fun declaredWrapperFqnOrNull(
    composableMethod: ComposableMethod,
    wrapperFqnFromSpec: String?,
): String? {
    // An explicit non-blank name takes precedence over the annotation; a blank name counts as
    // absent.
    if (!wrapperFqnFromSpec.isNullOrBlank()) return wrapperFqnFromSpec
    return resolveWrapperFqnViaReflection(composableMethod)
}

private fun resolveWrapperFqnViaReflection(composableMethod: ComposableMethod): String? {
    // Finds `@PreviewWrapper` on the JVM method by name and reads its `wrapper` member reflectively.
    val annotation =
        composableMethod.asMethod().annotations.firstOrNull {
            // Matched by class name rather than class identity, so an annotation class loaded by
            // another class loader still matches.
            it.annotationClass.java.name == "androidx.compose.ui.tooling.preview.PreviewWrapper"
        } ?: return null
    // `wrapper` may surface as either a Class or a KClass.
    val wrapperValue =
        runCatching { annotation.annotationClass.java.getDeclaredMethod("wrapper").invoke(annotation) }
            .getOrNull() ?: return null
    // Any other value type yields null, so the preview renders without a declared wrapper.
    return when (wrapperValue) {
        is Class<*> -> wrapperValue.name
        is KClass<*> -> wrapperValue.java.name
        else -> null
    }
}

private fun loadWrapperByFqnOrNull(wrapperFqn: String): Pair<ComposableMethod, Any>? =
    runCatching {
            val cls = loadPreviewWrapperClass(wrapperFqn)
            // Requires a no-argument constructor; a private one is allowed, and any failure is
            // logged and yields null.
            val ctor = cls.getDeclaredConstructor().also { it.isAccessible = true }
            val instance = ctor.newInstance()
            // PreviewWrapper.Wrap is `@Composable fun Wrap(content: @Composable () -> Unit)`.
            val wrapMethod = cls.getDeclaredComposableMethod("Wrap", Function2::class.java)
            wrapMethod to instance
        }
        .onFailure { e ->
            System.err.println(
                "compose-ai-daemon: [render] wrapper resolution failed for $wrapperFqn " +
                    "(${e.javaClass.simpleName}: ${e.message}); rendering without wrapper"
            )
        }
        .getOrNull()

@Composable
internal fun CaptureMaterialTheme(
    onCaptured:
        (
            ColorScheme,
            Typography,
            Shapes,
            ThemePayload,
        ) -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography
    val shapes = MaterialTheme.shapes
    // SideEffect runs only after a composition is applied, so the callback never sees values from
    // a discarded composition; it runs again on each recomposition.
    SideEffect {
        onCaptured(
            colorScheme,
            typography,
            shapes,
            themePayloadFromMaterialTheme(colorScheme, typography, shapes),
        )
    }
}

@Composable
internal fun InspectablePreviewContent(
    capture: PreviewSlotTableCapture,
    content: @Composable () -> Unit,
) {
    // Parameter collection is switched on before the content composes, so the recorded composition
    // data holds parameter information for the inspection tables.
    currentComposer.collectParameterInformation()
    capture.store.add(currentComposer.compositionData)
    // Providing the store through LocalInspectionTables lets nested compositions add their tables
    // to the same capture as this one.
    CompositionLocalProvider(LocalInspectionTables provides capture.store, content = content)
}

internal fun DeviceDimensions.DeviceSpec.previewDeviceSpec(): PreviewDeviceSpec =
    PreviewDeviceSpec(
        widthDp = widthDp,
        heightDp = heightDp,
        density = density,
        isRound = isRound,
    )

/** True only when the system property equals `"true"`, ignoring case. */
private fun isSystemPropertyTrue(prop: String): Boolean =
    System.getProperty(prop)?.lowercase(Locale.ROOT) == "true"

internal fun figmaFontResolver(): FigmaFontResolver? {
    // Embedding is on unless the property is "false" in any case, so an unset property enables it.
    val embed = System.getProperty("composeai.svg.embedFonts")?.lowercase(Locale.ROOT) != "false"
    // `composeai.figma.fidelity=true` overrides an explicit `composeai.svg.embedFonts=false`.
    val figmaFidelity = isSystemPropertyTrue("composeai.figma.fidelity")
    // Returns null only when embedding is disabled and figma fidelity is off.
    if (!embed && !figmaFidelity) return null
    val dir = System.getProperty("composeai.fonts.cacheDir")?.let { File(it) }
    val offline = isSystemPropertyTrue("composeai.fonts.offline")
    return GoogleFontsWoff2Resolver(cacheRoot = dir, offline = offline)
}
