package com.elvivia.android.ui

/** A drawer turning a Mermaid diagram source into a picture. */
interface MermaidDrawer<P> {
    /** Draw [source], in the dark theme when [dark], returning the picture. */
    suspend fun draw(source: String, dark: Boolean): P
}
