package com.termux.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.termux.terminal.TerminalBuffer;
import com.termux.terminal.TerminalEmulator;
import com.termux.terminal.TerminalRow;
import com.termux.terminal.TextStyle;

/** Draws an emulator's rows at one text size and line height, with a face per bold and italic. */
public final class TerminalRenderer {

    /** Pixel height of a row: the text size times the line height, in whole pixels. */
    public final int fontLineSpacing;
    /** Pixel width of a cell. */
    final float fontWidth;

    /** Regular, bold, italic and bold italic. */
    private final Typeface[] mFaces;
    private final Paint mPaint = new Paint();
    /** The baseline's distance from a row's top. */
    private final float mBaseline;

    TerminalRenderer(int textSize, Typeface[] faces, float lineHeight) {
        mFaces = faces;
        mPaint.setAntiAlias(true);
        mPaint.setTypeface(faces[0]);
        mPaint.setTextSize(textSize);
        fontLineSpacing = Math.max(1, (int) Math.ceil(textSize * lineHeight));
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        float ink = metrics.descent - metrics.ascent;
        // Glyphs taller than the line are drawn smaller; shorter ones sit in its middle.
        float scale = GlyphFit.scale(ink, fontLineSpacing);
        if (scale != 1) {
            mPaint.setTextSize(textSize * scale);
            metrics = mPaint.getFontMetrics();
            ink = metrics.descent - metrics.ascent;
        }
        mBaseline = GlyphFit.inset(ink, fontLineSpacing) - metrics.ascent;
        fontWidth = Math.max(1, mPaint.measureText("X"));
    }

    /**
     * Draws the rows from {@code topRow} down with row 0 of the grid at y = {@code reach}, and, when
     * {@code open}, the rows above it in the strip over the grid. The band's rows are drawn moved by
     * {@code displaced} rows, within the band; what opens at its edge stays blank until the program
     * draws it. {@code selection} is {column, row, column, row} from start to end, or null.
     */
    void render(Canvas canvas, TerminalEmulator emulator, int topRow, int reach, boolean open, int height,
                double displaced, int bandTop, int bandBottom, int[] selection, int selectionColor) {
        TerminalBuffer screen = emulator.getScreen();
        int line = fontLineSpacing;
        int first = Math.max(-screen.getActiveTranscriptRows(), open ? topRow - (reach + line - 1) / line : topRow);
        int shift = (int) Math.round(displaced * line);
        for (int r = first; r < topRow + emulator.mRows; r++) {
            int i = r - topRow;
            float y = reach + i * line;
            boolean inBand = shift != 0 && i >= bandTop && i < bandBottom;
            if (inBand) {
                canvas.save();
                canvas.clipRect(0, reach + bandTop * line, canvas.getWidth(), reach + bandBottom * line);
                y += shift;
            }
            if (y < height && y + line > 0) {
                boolean cursor = r == emulator.getCursorRow() && emulator.isCursorVisible();
                drawRow(canvas, screen.getRow(r), r, y, emulator, cursor, selection, selectionColor);
            }
            if (inBand) {
                canvas.restore();
            }
        }
    }

    private void drawRow(Canvas canvas, TerminalRow row, int r, float y, TerminalEmulator emulator, boolean cursor,
                         int[] selection, int selectionColor) {
        int[] palette = emulator.mColors.mCurrentColors;
        int columns = Math.min(row.length(), emulator.mColumns);
        int start = 0;
        while (start < columns) {
            // A run of one style, broken before and after wide characters so every cell stays on its column.
            long style = row.style(start);
            int end = start + 1;
            boolean wide = end < columns && row.codePoint(end) == TerminalRow.WIDE_TAIL;
            if (wide) {
                end++;
            } else {
                while (end < columns && row.style(end) == style
                        && !(end + 1 < columns && row.codePoint(end + 1) == TerminalRow.WIDE_TAIL)) {
                    end++;
                }
            }
            drawRun(canvas, row, start, end, y, style, palette);
            start = end;
        }
        if (selection != null) {
            int from = r == selection[1] ? selection[0] : 0, to = r == selection[3] ? selection[2] + 1 : columns;
            if (r >= selection[1] && r <= selection[3] && to > from) {
                mPaint.setColor(selectionColor);
                canvas.drawRect(from * fontWidth, y, to * fontWidth, y + fontLineSpacing, mPaint);
            }
        }
        int col = emulator.getCursorCol();
        if (cursor && col < columns) {
            mPaint.setColor(palette[TextStyle.COLOR_CURSOR]);
            canvas.drawRect(col * fontWidth, y, (col + 1) * fontWidth, y + fontLineSpacing, mPaint);
            long style = row.style(col);
            int back = TextStyle.argb(TextStyle.background(style), palette);
            drawText(canvas, row, col, col + 1, y, style, back);
        }
    }

    private void drawRun(Canvas canvas, TerminalRow row, int start, int end, float y, long style, int[] palette) {
        int effect = TextStyle.effect(style);
        int fore = TextStyle.foreground(style), back = TextStyle.background(style);
        // Bold text in one of the first eight colours takes its bright twin.
        if ((effect & TextStyle.BOLD) != 0 && fore < 8) {
            fore += 8;
        }
        int fg = TextStyle.argb(fore, palette), bg = TextStyle.argb(back, palette);
        if ((effect & TextStyle.INVERSE) != 0) {
            int swap = fg;
            fg = bg;
            bg = swap;
        }
        if ((effect & TextStyle.INVERSE) != 0 || back != TextStyle.COLOR_BACKGROUND) {
            mPaint.setColor(bg);
            canvas.drawRect(start * fontWidth, y, end * fontWidth, y + fontLineSpacing, mPaint);
        }
        if ((effect & TextStyle.DIM) != 0) {
            fg = fg & 0xffffff | 0x99000000;
        }
        if ((effect & TextStyle.INVISIBLE) == 0) {
            drawText(canvas, row, start, end, y, style, fg);
        }
    }

    private void drawText(Canvas canvas, TerminalRow row, int start, int end, float y, long style, int color) {
        StringBuilder text = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            if (row.codePoint(i) != TerminalRow.WIDE_TAIL) {
                text.appendCodePoint(row.codePoint(i));
            }
        }
        if (text.toString().trim().isEmpty()) {
            return;
        }
        int effect = TextStyle.effect(style);
        mPaint.setTypeface(mFaces[((effect & TextStyle.BOLD) != 0 ? 1 : 0) + ((effect & TextStyle.ITALIC) != 0 ? 2 : 0)]);
        mPaint.setUnderlineText((effect & TextStyle.UNDERLINE) != 0);
        mPaint.setStrikeThruText((effect & TextStyle.STRIKETHROUGH) != 0);
        mPaint.setColor(color);
        canvas.drawText(text, 0, text.length(), start * fontWidth, y + mBaseline, mPaint);
    }

}
