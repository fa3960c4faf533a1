/*
 * One mutable set shared between the render that fills it and the code that reads it.
 */
package ee.alnera.composeai.daemon

import androidx.compose.runtime.tooling.CompositionData

/** The composition tables one render captures, as `LocalInspectionTables` provides them. */
class PreviewSlotTableCapture {
    val store: MutableSet<CompositionData> = mutableSetOf()
}
