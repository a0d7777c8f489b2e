/*
 * A text sticker whose handleResizeText just calls resizeText to lay the text out again.
 */
package com.sticker;

import android.content.Context;

/**
 * 图文编辑中的文字贴纸
 */
public class TXTSticker extends TextSticker {

    public TXTSticker(Context context) {
        super(context);
    }

    public void handleResizeText() {
        resizeText();
    }
}
