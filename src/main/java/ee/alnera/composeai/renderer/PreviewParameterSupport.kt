/*
 * Calls a compiled composable with some arguments left to its own defaults. The JVM signature
 * carries the real parameters, then a Composer, then $changed ints, then $default bit masks. This
 * code checks that shape by counting, then replaces each null with its type's zero and sets that
 * position's mask bit, so the method uses its declared default.
 */
package ee.alnera.composeai.renderer

import androidx.compose.runtime.Composer
import androidx.compose.runtime.reflect.ComposableMethod
import java.lang.reflect.Modifier

object PreviewParameterSupport {
    private const val CHANGED_SLOTS_PER_INT = 10
    private const val DEFAULT_BITS_PER_INT = 31

    /**
     * [ComposableMethod.invoke] passes a defaulted null as it is, which fails for a primitive. So with
     * a null in [args] and `$default` masks, this invokes with the type's zero in its place and
     * returns true; otherwise it returns false.
     */
    fun invokeWithDefaultMask(
        method: ComposableMethod,
        instance: Any?,
        args: List<Any?>,
        composer: Composer,
    ): Boolean {
        if (args.none { it == null }) return false
        val jvmMethod = method.asMethod()
        val real = method.parameterCount
        val thisParams = if (Modifier.isStatic(jvmMethod.modifiers)) 0 else 1
        // One $changed int covers ten parameters, counting the receiver of an instance method, and
        // one mask covers 31. For the static LoggedPreview(label, count): changed is 1 and
        // defaults is 1, so the JVM count is 2 + 1 + 1 + 1 = 5.
        val changed = maxOf(1, ceilDiv(real + thisParams, CHANGED_SLOTS_PER_INT))
        val defaults = ceilDiv(real, DEFAULT_BITS_PER_INT)
        if (defaults == 0 || jvmMethod.parameterCount != real + 1 + changed + defaults) return false
        val types = jvmMethod.parameterTypes
        val masks = Array(defaults) { 0 }
        val values =
            Array(real) { i ->
                args.getOrNull(i)
                    ?: zeroOf(types[i]).also {
                        // Positions past the end of args also count as null. For ["seeded", null],
                        // only bit 1 is set, so masks is [2].
                        masks[i / DEFAULT_BITS_PER_INT] =
                            masks[i / DEFAULT_BITS_PER_INT] or (1 shl (i % DEFAULT_BITS_PER_INT))
                    }
            }
        jvmMethod.invoke(instance, *values, composer, *Array(changed) { 0 }, *masks)
        return true
    }

    private fun ceilDiv(a: Int, b: Int): Int = (a + b - 1) / b

    private fun zeroOf(type: Class<*>): Any? =
        if (type.isPrimitive) java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0) else null
}
