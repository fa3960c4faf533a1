package ee.alnera.composeai.data.render.extensions

/** Through the context class loader, where the daemon puts the preview's classes. */
fun loadPreviewWrapperClass(wrapperFqn: String): Class<*> =
    Class.forName(wrapperFqn, true, Thread.currentThread().contextClassLoader)

/** A wrapper is structural unless it is a theme wrapper itself, told by "Theme" in its simple name. */
fun isStructuralPreviewWrapper(wrapperFqn: String): Boolean =
    !wrapperFqn.substringAfterLast('.').substringAfterLast('$').contains("Theme")
