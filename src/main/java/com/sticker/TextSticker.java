/*
 * Lays out multi-line text as a sticker whose size follows the text. The setters only store
 * values. resizeText applies them to the shared TextPaint and rebuilds the StaticLayout that
 * getWidth, getHeight and drawContent read, so call it after any change and before a StickerView
 * places or measures the sticker. Empty text is laid out as a faded hint.
 */
package com.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.SizeUtils;

/**
 * 文字贴纸：字体文件、粗体、斜体、下划线、删除线、对齐和字号；改动后 resizeText 重新排版
 */
public class TextSticker extends Sticker {
    private static final String HINT = "点击输入文字";
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private StaticLayout layout;
    private String text = "";
    private String fontPath;
    private boolean textBold;
    private boolean textItalic;
    private boolean textUnderLine;
    private boolean textStrikeThru;
    private int textAlign = Gravity.LEFT;
    private int padding;

    public TextSticker(Context context) {
        paint.setTextSize(SizeUtils.sp2px(18));
        paint.setColor(Color.BLACK);
        padding = SizeUtils.dp2px(4);
        // Builds the first layout so the size getters never meet a null layout.
        resizeText();
    }

    public void setSrcText(String text) {
        // null is stored as empty text, which shows the hint.
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }

    /** 字体文件不存在（如默认字体）时用系统默认字体 */
    public void setFontPath(String fontPath) {
        this.fontPath = fontPath;
    }

    public String getFontPath() {
        return fontPath;
    }

    public void setTextSize(float px) {
        // Changes the paint at once, but the size getters keep the old layout until resizeText
        // runs.
        paint.setTextSize(px);
    }

    public float getTextSize() {
        return paint.getTextSize();
    }

    public void setTextBold(boolean bold) {
        this.textBold = bold;
    }

    public boolean isTextBold() {
        return textBold;
    }

    public void setTextItalic(boolean italic) {
        this.textItalic = italic;
    }

    public boolean isTextItalic() {
        return textItalic;
    }

    public void setTextUnderLine(boolean underLine) {
        this.textUnderLine = underLine;
    }

    public boolean isTextUnderLine() {
        return textUnderLine;
    }

    public void setTextStrikeThru(boolean strikeThru) {
        this.textStrikeThru = strikeThru;
    }

    public boolean isTextStrikeThru() {
        return textStrikeThru;
    }

    /** Gravity.LEFT / CENTER / RIGHT */
    public void setTextAlign(int gravity) {
        this.textAlign = gravity;
    }

    public int getTextAlign() {
        return textAlign;
    }

    /** 按当前文字和样式重新排版，贴纸大小随文字变化 */
    public void resizeText() {
        Typeface typeface = Typeface.DEFAULT;
        // A font file that throws while loading is skipped as well.
        if (fontPath != null && FileUtils.isFile(fontPath)) {
            try {
                typeface = Typeface.createFromFile(fontPath);
            } catch (RuntimeException ignored) {
            }
        }
        paint.setTypeface(typeface);
        paint.setFakeBoldText(textBold);
        // A skew of -0.25 slants the glyphs right for a synthetic italic.
        paint.setTextSkewX(textItalic ? -0.25f : 0);
        paint.setUnderlineText(textUnderLine);
        paint.setStrikeThruText(textStrikeThru);
        String shown = text.isEmpty() ? HINT : text;
        int width = 0;
        // The -1 limit keeps trailing empty lines, so "ab\n" measures "ab" and one empty line. The
        // widest line sets the layout width.
        for (String line : shown.split("\n", -1)) {
            width = Math.max(width, (int) Math.ceil(paint.measureText(line)));
        }
        int horizontal = textAlign & Gravity.HORIZONTAL_GRAVITY_MASK;
        // Gravity.CENTER also matches here, since its horizontal bits equal CENTER_HORIZONTAL.
        // RIGHT maps to ALIGN_OPPOSITE and anything else to normal alignment. Alignment only shows
        // between lines of different widths.
        Layout.Alignment alignment = horizontal == Gravity.CENTER_HORIZONTAL ? Layout.Alignment.ALIGN_CENTER
                : horizontal == Gravity.RIGHT ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
        // The width is at least 1 so text made only of empty lines still builds a layout.
        layout = new StaticLayout(shown, paint, Math.max(1, width), alignment, 1f, 0f, true);
    }

    @Override
    public int getWidth() {
        // Padding is added on both sides, 4dp each.
        return layout.getWidth() + padding * 2;
    }

    @Override
    public int getHeight() {
        return layout.getHeight() + padding * 2;
    }

    @Override
    protected void drawContent(Canvas canvas) {
        // The hint draws at 0x66 alpha and real text draws opaque. The alpha is set on the shared
        // paint, which the layout draws with.
        paint.setAlpha(text.isEmpty() ? 0x66 : 0xFF);
        // This translation is undone by the restore in Sticker.draw.
        canvas.translate(padding, padding);
        layout.draw(canvas);
    }
}
