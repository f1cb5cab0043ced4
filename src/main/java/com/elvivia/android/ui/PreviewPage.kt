package com.elvivia.android.ui

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.elvivia.android.chat.Says
import com.elvivia.android.preview.FileRead
import com.elvivia.android.preview.PreviewFile
import com.elvivia.android.preview.PreviewKind
import com.elvivia.android.preview.TextShown
import com.elvivia.android.preview.linkedFile
import com.elvivia.android.preview.linkedPreview
import com.elvivia.android.preview.previewUrl
import com.elvivia.android.preview.sizeText
import com.elvivia.android.preview.textShown

import java.util.concurrent.CancellationException

/**
 * One opened file, over the whole screen: a picture to zoom, Markdown, a web page, or text at its
 * line. Back or the close button closes it.
 */
@Composable
fun PreviewPage(file: PreviewFile, previews: Previews) {
    // A dialog of its own, so the preview stands over everything, sheets included; back closes it.
    Dialog({ previews.close(file) }, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Preview(file, previews)
    }
}

@Composable
private fun Preview(file: PreviewFile, previews: Previews) {
    val tokens = LocalTokens.current
    // Links in the page: a file opens its own preview, anything else goes to the outer handler,
    // which asks before it opens the web.
    val links = rememberFileLinks { previews.open(linkedPreview(file.copy(path = linkedFile(it, file.path.substringBeforeLast('/'))), it)) }
    Column(Modifier.fillMaxSize().background(tokens.phoneCanvas).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(file.name, Modifier.weight(1f), color = tokens.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            RoundButton(Glyphs.close, "Close", 32.dp, iconSize = 15.dp) { previews.close(file) }
        }
        Box(Modifier.fillMaxSize().clipToBounds()) {
            CompositionLocalProvider(LocalUriHandler provides links) {
                if (file.kind == PreviewKind.Image) Picture(file, previews) else Read(file, previews)
            }
        }
    }
}

/** A picture, once read and decoded. */
@Composable
private fun Picture(file: PreviewFile, previews: Previews) {
    // The picture, and whether its read is over.
    val got by produceState(previews.cached(file).let { it to (it != null) }, file) {
        if (!value.second) value = try {
            previews.picture(file)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        } to true
    }
    val (picture, done) = got
    when {
        picture != null -> Zoomed(picture)
        done -> Said("This picture cannot be shown")
        else -> Waiting()
    }
}

/** Any other file, by its kind, once read. */
@Composable
private fun Read(file: PreviewFile, previews: Previews) {
    val read by produceState<FileRead?>(null, file) {
        value = try {
            previews.read(file)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileRead.Failed(e.message ?: "The file could not be read")
        }
    }
    when (val got = read) {
        null -> Waiting()
        is FileRead.Failed -> Said(got.why)
        is FileRead.TooLarge -> Said("Too large to show" + (got.size?.let { " (${sizeText(it)})" } ?: ""))
        is FileRead.Bytes -> when (file.kind) {
            PreviewKind.Markdown -> Markdown(file, got.bytes, previews)
            PreviewKind.Html -> Page(file, got.bytes, previews)
            else -> PlainText(file, got.bytes)
        }
    }
}

@Composable
private fun Waiting() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/** A line of its own in the middle of the page. */
@Composable
private fun Said(text: String) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = LocalTokens.current.secondary, fontSize = 15.sp)
    }
}

/** A picture fitted to the page; a pinch zooms and pans it, and a double tap goes between the fit
 *  and its own size. */
@Composable
private fun Zoomed(picture: ImageBitmap) {
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // At most 8, the deepest zoom, so a tiny picture's fit stays within the zoom's range.
        val fit = minOf(constraints.maxWidth.toFloat() / picture.width, constraints.maxHeight.toFloat() / picture.height, 8f)
        val scale = remember(fit) { mutableFloatStateOf(fit) }
        val moved = remember(fit) { mutableStateOf(Offset.Zero) }
        val density = LocalDensity.current
        Image(
            picture, null,
            Modifier.requiredSize(with(density) { picture.width.toDp() }, with(density) { picture.height.toDp() })
                .graphicsLayer {
                    scaleX = scale.floatValue
                    scaleY = scale.floatValue
                    translationX = moved.value.x
                    translationY = moved.value.y
                },
        )
        Box(
            Modifier.fillMaxSize()
                .pointerInput(fit, ZoomTapHandler(fit, scale, moved))
                .pointerInput(fit, ZoomTransformHandler(fit, scale, moved)),
        )
    }
}

/** A Markdown file's blocks, its pictures drawn in place. */
@Composable
private fun Markdown(file: PreviewFile, bytes: ByteArray, previews: Previews) {
    val ink = textInk(LocalTokens.current)
    val blocks = remember(bytes, ink) { markdownBlocks(bytes.decodeToString(), ink, file.path.substringBeforeLast('/')) }
    val content = remember(blocks) { MarkdownItemContent(blocks, file, previews) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        items(blocks.size, MarkdownItemKey({ i, _ -> i }, blocks), MarkdownItemContentType(blocks)) { content(this, it) }
    }
}

/** Markdown as blocks: a part that shows pictures gives one block for each, resolved against
 *  [folder]; every other part is its styled text. */
internal fun markdownBlocks(text: String, ink: Ink, folder: String): List<MarkdownBlock> = shown(text, ink).flatMap { part ->
    val pictures = (part.part.shape as? Says.Shape.Written)?.runs.orEmpty()
        .mapNotNull { run -> run.image?.let { MarkdownBlock.Picture(linkedFile(it, folder), run.text) } }
    pictures.ifEmpty { listOf(MarkdownBlock.Text(part)) }
}

/** A web page in a WebView that reaches only the files beside it; web links go to the outer
 *  handler, which asks first. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun Page(file: PreviewFile, bytes: ByteArray, previews: Previews) {
    val uris = LocalUriHandler.current
    val onWeb by rememberUpdatedState<(String) -> Unit> { uris.openUri(it) }
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                webViewClient = PreviewClient(file, bytes, previews) { onWeb(it) }
                loadUrl(previewUrl(file.path))
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}

/** A text file with its line numbers, opened at the file's line, which is marked. */
@Composable
private fun PlainText(file: PreviewFile, bytes: ByteArray) {
    val tokens = LocalTokens.current
    when (val text = remember(bytes) { textShown(bytes) }) {
        TextShown.NotText -> Said("Not a text file")
        is TextShown.TooLarge -> Said("Too large to show (${sizeText(text.size)})")
        is TextShown.Lines -> {
            val lines = text.lines
            val at = file.line?.minus(1)?.takeIf { it in lines.indices }
            // The marked line opens a few lines down from the top.
            val list = rememberLazyListState(((at ?: 0) - 3).coerceAtLeast(0))
            val sideways = rememberScrollState()
            val style = mono.copy(fontSize = ChatType.MONO.sp)
            val content = remember(lines, at, tokens) {
                PlainTextItemContent(lines, at, tokens, lines.size.toString().length, 12f, style, sideways)
            }
            LazyColumn(Modifier.fillMaxSize(), list) {
                items(lines.size, PlainTextItemKey({ i, _ -> i }, lines), PlainTextItemContentType(lines)) { content(this, it) }
            }
        }
    }
}

/**
 * A UriHandler for styled text whose file links ([FILE_LINK]) go to [open] with their path; every
 * other link goes to the handler around it.
 */
@Composable
internal fun rememberFileLinks(open: (String) -> Unit): UriHandler {
    val outer = LocalUriHandler.current
    val latest by rememberUpdatedState(open)
    return remember(outer) {
        object : UriHandler {
            override fun openUri(uri: String) {
                if (uri.startsWith(FILE_LINK)) latest(uri.removePrefix(FILE_LINK)) else outer.openUri(uri)
            }
        }
    }
}
