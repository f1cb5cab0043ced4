package com.elvivia.android.ui

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.serialization.json.JsonPrimitive

/** The bundled Mermaid script the page loads. */
internal const val MERMAID_JS = "mermaid.min.js"

/** The page's Content Security Policy. */
private const val MERMAID_POLICY = "default-src 'self' 'unsafe-inline' data:"

/**
 * Builds a page that renders [source] and sets window.drawn to null while pending, a PNG data URL
 * on success, and false on any failure. For example, a 200x100 SVG at scale 2.0 gives a 400x200
 * PNG.
 */
fun mermaidPage(source: String, dark: Boolean, scale: Float): String {
    // `source` rides out as a JSON string so an HTML-shaped diagram cannot break out.
    val json = JsonPrimitive(source).toString().replace("</", "<\\/")
    // These are Mermaid's built-in theme names.
    val theme = if (dark) "dark" else "default"
    // The policy admits same-origin and inline scripts plus data: URLs, so the bundled script and
    // the SVG and PNG data URLs load, but nothing remote does.
    return "<!doctype html><meta charset=\"utf-8\">" +
        "<meta http-equiv=\"Content-Security-Policy\" " +
        "content=\"$MERMAID_POLICY\">" +
        "<style>html,body{margin:0;background:transparent}</style><div id=\"d\"></div>" +
        "<script src=\"$MERMAID_JS\"></script><script>" +
        "window.drawn=null;" +
        // Strict security level; labels stay plain SVG text rather than HTML.
        "mermaid.initialize({startOnLoad:false,securityLevel:'strict',theme:'$theme'," +
        "htmlLabels:false,flowchart:{htmlLabels:false}});" +
        "mermaid.render('m',$json).then(function(r){" +
        "var svg=new DOMParser().parseFromString(r.svg,'image/svg+xml').documentElement;" +
        "document.getElementById('d').appendChild(svg);" +
        "var b=svg.getBBox();var w=Math.ceil(svg.getBoundingClientRect().width)||Math.ceil(b.width)," +
        "h=Math.ceil(svg.getBoundingClientRect().height)||Math.ceil(b.height);" +
        "svg.setAttribute('width',w);svg.setAttribute('height',h);" +
        // Rasterise via an Image and a canvas into a PNG data URL; a failed draw leaves false.
        "var img=new Image();img.onload=function(){var c=document.createElement('canvas');" +
        "c.width=Math.ceil(w*$scale);c.height=Math.ceil(h*$scale);var g=c.getContext('2d');" +
        "g.scale($scale,$scale);g.drawImage(img,0,0,w,h);try{window.drawn=c.toDataURL('image/png')}" +
        "catch(e){window.drawn=false}};img.onerror=function(){window.drawn=false};" +
        "img.src='data:image/svg+xml;charset=utf-8,'+encodeURIComponent(new XMLSerializer().serializeToString(svg));" +
        "}).catch(function(){window.drawn=false});</script>"
}

/**
 * This is filled on the first mermaidPictures call and reused afterwards, so every caller shares
 * one drawer.
 */
private var pictures: MermaidPictures<ImageBitmap?>? = null

/** The Mermaid pictures provided to the composition; null where none were provided. */
val LocalMermaid: ProvidableCompositionLocal<MermaidPictures<ImageBitmap?>?> =
    staticCompositionLocalOf<MermaidPictures<ImageBitmap?>?> { null }

/** The process-wide Mermaid pictures, drawn by a [WebMermaid] on the application context. */
fun mermaidPictures(context: Context): MermaidPictures<ImageBitmap?> =
    pictures ?: MermaidPictures<ImageBitmap?>(WebMermaid(context.applicationContext)).also { pictures = it }
