package com.elvivia.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elvivia.android.chat.CodeToken
import com.elvivia.android.chat.Says
import com.elvivia.android.chat.codeTokens
import com.elvivia.android.preview.PreviewFile
import kotlinx.coroutines.CancellationException

// Markdown — the block pieces that turn the model's shape (Says.Shape) into pixels: fence, rule,
// task box, table. These composables carry the styling, and stay presentation-thin like the rest
// of ui/.

/** The theme's ink for text: the text color, the hover fill, and whether the text is light (a
 *  dark theme). */
fun textInk(t: Tokens.Colors): Ink = Ink(t.text, t.hover, t.text.luminance() > 0.5f)

/** A fenced block's code colored by its [codeTokens] with the light or [dark] palette. With no
 *  tokens the code stays plain text. */
fun highlighted(code: String, language: String, dark: Boolean): AnnotatedString {
    val tokens = codeTokens(code, language)
    if (tokens.isEmpty()) return AnnotatedString(code)
    // The palette follows [dark] alone, not LocalTokens, so callers choose the scheme.
    val colors = if (dark) Tokens.dark else Tokens.light
    return buildAnnotatedString {
        append(code)
        // Token offsets index into code and must lie within its length for addStyle.
        tokens.forEach { token ->
            addStyle(SpanStyle(color = codeColor(colors, token.kind)), token.from, token.to)
        }
    }
}

/** A token kind's palette color — keyword, string, comment, constant, function, type; numbers
 *  share the constant color. */
private fun codeColor(t: Tokens.Colors, kind: CodeToken): Color = when (kind) {
    CodeToken.Keyword -> t.codeKeyword
    CodeToken.String -> t.codeString
    CodeToken.Comment -> t.codeComment
    CodeToken.Number, CodeToken.Constant -> t.codeConstant
    CodeToken.Function -> t.codeFunction
    CodeToken.Type -> t.codeType
}

/** Mono body of a fenced block — compact, 12sp on a 16.2sp line. */
private fun fenceStyle(): TextStyle = mono.copy(fontSize = 12.sp, lineHeight = 16.2.sp)

/** A fenced block: `mermaid` renders as a diagram image for the current theme, any other
 *  language a mono block under a language label. */
@Composable
fun FenceBlock(shown: Shown, fence: Says.Shape.Fence, modifier: Modifier) {
    // The check ignores case, so "Mermaid" and "MERMAID" also render as diagrams.
    if (fence.language.equals("mermaid", ignoreCase = true)) {
        MermaidBlock(shown, fence, modifier)
    } else {
        // This passes the shown styled text, not the raw fence.code.
        CodeBox(shown.text.text, fence.language, modifier)
    }
}

/** A code block's well — hover fill, mono body, a label row only when there is a language or a
 *  [control]. [control] sits at the label row's end: the mermaid Source/Diagram toggle. */
@Composable
private fun CodeBox(string: AnnotatedString, language: String, modifier: Modifier, control: (@Composable () -> Unit)? = null) {
    val colors = LocalTokens.current
    val headed = language.isNotEmpty() || control != null
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(colors.hover),
    ) {
        if (headed) FenceHead(language, control)
        Text(
            string,
            color = colors.text,
            style = fenceStyle(),
            modifier = Modifier
                .fillMaxWidth()
                // Code keeps its shape: long lines scroll sideways instead of wrapping.
                .horizontalScroll(rememberScrollState())
                .padding(start = 12.dp, top = if (headed) 0.dp else 8.dp, end = 12.dp, bottom = 8.dp),
        )
    }
}

/** A fence's label row: the language, then whatever [control] holds at its end. */
@Composable
private fun FenceHead(language: String, control: (@Composable () -> Unit)?) {
    Row(
        Modifier.fillMaxWidth().padding(start = 12.dp, top = 4.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            language,
            color = LocalTokens.current.secondary,
            style = figures.copy(fontSize = 11.sp),
            modifier = Modifier.weight(1f),
        )
        // The language label's weight(1f) pushes the control to the row's end.
        control?.invoke()
    }
}

/** A mermaid block as a diagram. It opens on the cached picture when there is one, otherwise it
 *  asks for the picture of this source in this theme. Until a picture arrives, or while "Source"
 *  is on, the source shows in a code box; "Diagram" returns. The toggle appears only once there
 *  is a picture: a compile that failed stays source-only. */
@Composable
private fun MermaidBlock(shown: Shown, fence: Says.Shape.Fence, modifier: Modifier) {
    val colors = LocalTokens.current
    val mermaid = LocalMermaid.current
    // Text luminance above 0.5 means light ink, so a white text color (luminance 1.0) asks for the
    // dark picture.
    val dark = textInk(colors).dark
    // [dark] is the compiling theme's ink: toggling it is asking for a differently-colored picture.
    val picture by produceState<ImageBitmap?>(mermaid?.kept(fence.code, dark)?.picture, mermaid, fence.code, dark) {
        // The starting value is remembered only once, so new keys start again from what is kept
        // for them. It asks only while the value is still empty. With no LocalMermaid provider,
        // the block never gets a picture and stays source-only.
        value = mermaid?.kept(fence.code, dark)?.picture
        if (value == null && mermaid != null) {
            value = mermaid.picture(fence.code, dark)
        }
    }
    // This is keyed on the source, so edited code reopens on the diagram. Being saveable, the
    // choice survives configuration changes.
    var showSource by rememberSaveable(fence.code) { mutableStateOf(false) }
    val diagram = if (showSource) null else picture
    // The Source/Diagram toggle beside the "mermaid" label, only when there IS a picture.
    val flip: (@Composable () -> Unit)? = if (picture == null) null else ({
        Text(
            if (showSource) "Diagram" else "Source",
            color = colors.accentInk,
            style = figures,
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .clickable { showSource = !showSource }
                .padding(4.dp),
        )
    })
    if (diagram == null) {
        // flip is passed along, so "Diagram" stays reachable while the source is showing. Before
        // any picture exists, flip is null and no toggle appears.
        CodeBox(shown.text.text, fence.language, modifier, flip)
        return
    }
    // Bitmap pixels become dp so the image never scales past its natural size. For example, a
    // 600px picture at density 2 caps at 300dp.
    val density = LocalDensity.current
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, colors.line, RoundedCornerShape(8.dp)),
    ) {
        // The head always shows in diagram mode, so the toggle back to source stays visible.
        FenceHead(fence.language, flip)
        // The diagram's natural width, capped at the column, centered.
        Image(
            bitmap = diagram,
            contentDescription = "Diagram",
            modifier = Modifier
                .padding(12.dp)
                .widthIn(max = with(density) { diagram.width.toDp() })
                .fillMaxWidth()
                .align(Alignment.CenterHorizontally),
            contentScale = ContentScale.Fit,
        )
    }
}

/** The horizontal rule: one hairline, strong. */
@Composable
fun RuleLine(modifier: Modifier) {
    HorizontalDivider(modifier.padding(vertical = 4.dp), color = LocalTokens.current.lineStrong)
}

/** A task-list box: 12dp, radius 3; checked fills it with the accent and shows a check. */
@Composable
fun TaskBox(checked: Boolean, modifier: Modifier) {
    val colors = LocalTokens.current
    // The 16dp slot leaves a 4dp gap after the 12dp box.
    Box(modifier.width(16.dp), contentAlignment = Alignment.CenterStart) {
        Box(
            Modifier
                .size(TASK_BOX.dp)
                .clip(RoundedCornerShape(TASK_RADIUS.dp))
                .background(if (checked) colors.accent else Color.Transparent)
                .border(1.dp, if (checked) colors.accent else colors.lineStrong, RoundedCornerShape(TASK_RADIUS.dp)),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) {
                Icon(
                    imageVector = Glyphs.check,
                    contentDescription = "done",
                    tint = colors.accentText,
                    modifier = Modifier.size(10.dp),
                )
            }
        }
    }
}

/** Table cell padding. */
private const val CELL_X = 8f

/**
 * This is the vertical cell padding. Only the horizontal CELL_X enters the column widths.
 */
private const val CELL_Y = 4f

private const val TASK_BOX = 12f

private const val TASK_RADIUS = 3f

/** No column grows wider than this — text past it wraps in its cell. */
private const val COLUMN_MAX = 240f

/** A parsed table: each column sized to its widest cell (capped at [COLUMN_MAX]) plus the cell
 *  padding and the border, measured again only when [shown] or the density changes. */
@Composable
fun TableBlock(shown: Shown, table: Says.Shape.Table, modifier: Modifier) {
    val colors = LocalTokens.current
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val cellStyle = TextStyle(fontSize = 15.sp, lineHeight = 20.25.sp)
    // The column count comes from table.align, not from the rows. Short rows get blank cells, and
    // cells past the last alignment are never measured or drawn.
    val columns = table.align.size
    // Column widths in display dp, each from its widest cell + the cell padding + the border —
    // remembered because measuring is the expensive piece.
    val widths = remember(shown, density) {
        // shown.cells must hold at least one row, since maxOf throws on an empty list. A row
        // missing this column counts as 0 wide.
        List(columns) { column ->
            shown.cells.withIndex().maxOf { (row, cells) ->
                val cell = cells.getOrNull(column)
                if (cell == null) 0f else with(density) {
                    // Each code chip adds 8dp on top of its measured text, and the widest cell
                    // wins. The cap applies before the padding and line are added: a 300dp cell
                    // gives 240 + 16 + 1 = 257dp, and a 100dp cell with one chip gives 108 + 17 =
                    // 125dp.
                    measurer.measure(cell.text, cellStyle.copy(fontWeight = if (row == 0) FontWeight.SemiBold else null)).size.width.toDp().value
                } + cell.codes.size * 2 * 4f
            }.coerceAtMost(COLUMN_MAX) + CELL_X * 2 + 1f
        }
    }
    val shape = RoundedCornerShape(8.dp)
    // The table scrolls sideways rather than shrinking its columns.
    Box(
        modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier
                .clip(shape)
                .border(1.dp, colors.line, shape),
        ) {
            shown.cells.forEachIndexed { row, cells ->
                if (row > 0) HorizontalDivider(color = colors.line)
                Row(
                    Modifier
                        .height(IntrinsicSize.Min) // row height = tallest cell; the cell dividers span it
                        .background(if (row == 0) colors.hover else Color.Transparent),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (col in 0 until columns) {
                        // This 1dp column line is the +1f counted in each width.
                        if (col > 0) Box(Modifier.width(1.dp).fillMaxHeight().background(colors.line))
                        // A missing cell renders blank so the dividers and widths stay aligned
                        // across rows.
                        val cell = cells.getOrNull(col) ?: Styled(AnnotatedString(""), emptyList())
                        val align = when (table.align[col]) {
                            Says.Align.End -> TextAlign.End
                            Says.Align.Center -> TextAlign.Center
                            Says.Align.Start -> TextAlign.Start
                        }
                        Text(
                            cell.text,
                            color = colors.text,
                            style = cellStyle,
                            fontWeight = if (row == 0) FontWeight.SemiBold else null,
                            textAlign = align,
                            inlineContent = codeChips(cell.codes, cellStyle.lineHeight),
                            modifier = Modifier.width(widths[col].dp).padding(horizontal = CELL_X.dp, vertical = CELL_Y.dp),
                        )
                    }
                }
            }
        }
    }
}

/** Prose in the chat and in previews: 15sp on a 20.25sp line. */
private val prose = TextStyle(fontSize = ChatType.PROSE.sp, lineHeight = 20.25.sp)

/** The gap above a part, in dp: none above the first, more after a blank line than between
 *  lines that ran on. */
fun saidTop(shown: Shown, first: Boolean): Int = when {
    first -> 0
    shown.part.parted -> 12
    else -> 4
}

/** One part of a reply, drawn by its shape: headings, paragraphs, quotes, list items and task
 *  boxes as styled text with their code chips; fences, rules and tables by their blocks. */
@Composable
fun SaidPart(shown: Shown, modifier: Modifier = Modifier) {
    val colors = LocalTokens.current
    when (val shape = shown.part.shape) {
        is Says.Shape.Fence -> FenceBlock(shown, shape, modifier)
        Says.Shape.Rule -> RuleLine(modifier)
        is Says.Shape.Table -> TableBlock(shown, shape, modifier)
        is Says.Shape.Heading -> SaidText(shown.text, modifier, prose.copy(fontSize = 17.sp, lineHeight = 23.sp, fontWeight = FontWeight.SemiBold))
        is Says.Shape.Paragraph -> SaidText(shown.text, modifier)
        // A quote hangs off a strong bar, in the secondary ink.
        is Says.Shape.Quote -> Row(modifier.height(IntrinsicSize.Min)) {
            Box(Modifier.width(3.dp).fillMaxHeight().clip(RoundedCornerShape(2.dp)).background(colors.lineStrong))
            SaidText(shown.text, Modifier.padding(start = 10.dp), color = colors.secondary)
        }
        // Each level indents by 16dp; a task gets its box, an ordered item its number, others a bullet.
        is Says.Shape.Item -> Row(modifier.padding(start = (shape.level * 16).dp)) {
            val checked = shape.checked
            if (checked != null) TaskBox(checked, Modifier.padding(top = 4.dp, end = 4.dp))
            else Text(shape.marker.ifEmpty { "•" }, Modifier.widthIn(min = 18.dp).padding(end = 4.dp), color = colors.secondary, style = prose)
            SaidText(shown.text, Modifier.weight(1f))
        }
    }
}

/** Styled text with its inline code chips. */
@Composable
private fun SaidText(text: Styled, modifier: Modifier, style: TextStyle = prose, color: Color = LocalTokens.current.text) {
    Text(text.text, modifier, color = color, style = style, inlineContent = codeChips(text.codes, style.lineHeight))
}

/** The inline code chips of a text, one per id `"$CODE$i"`: [codes]`[i]` in mono on the hover
 *  fill, as wide as its characters plus 4 on each side. */
fun codeChips(codes: List<String>, lineHeight: TextUnit): Map<String, InlineTextContent> =
    codes.withIndex().associate { (i, code) ->
        // Mono glyphs are 0.6em wide, so a chip's width follows from its length alone.
        "$CODE$i" to InlineTextContent(
            Placeholder((code.length * 0.6f * ChatType.MONO + 8f).sp, lineHeight * 0.9f, PlaceholderVerticalAlign.TextCenter),
        ) {
            val colors = LocalTokens.current
            Box(Modifier.fillMaxSize().clip(RoundedCornerShape(4.dp)).background(colors.hover), contentAlignment = Alignment.Center) {
                Text(code, color = colors.text, style = mono.copy(fontSize = ChatType.MONO.sp, fontWeight = FontWeight.Medium), maxLines = 1, softWrap = false)
            }
        }
    }

/** A picture file as a thumbnail that opens its preview on tap; until it is read (or when it
 *  cannot be), its name. */
@Composable
fun FileImage(file: PreviewFile, onOpen: () -> Unit) {
    val colors = LocalTokens.current
    val previews = LocalPreviews.current
    val picture by produceState(previews?.cached(file), previews, file) {
        if (value == null && previews != null) value = try {
            previews.picture(file)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }
    val shape = RoundedCornerShape(8.dp)
    val shown = picture
    if (shown != null) {
        Image(
            bitmap = shown,
            contentDescription = file.name,
            modifier = Modifier.heightIn(max = 240.dp).clip(shape).border(1.dp, colors.line, shape).clickable(onClick = onOpen),
            contentScale = ContentScale.Fit,
        )
    } else {
        Row(
            Modifier.clip(shape).border(1.dp, colors.line, shape).clickable(onClick = onOpen).padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Glyphs.file, null, Modifier.size(16.dp), tint = colors.secondary)
            Text(file.name, color = colors.secondary, fontSize = ChatType.ROW.sp)
        }
    }
}
