/*
 * Builds a PDF on A4 pages with iText. The constructor creates the document, binds a PdfWriter to
 * a FileOutputStream at the given path and opens the document, so content can be added right away.
 * Each add method appends one element and returns this, so calls can be chained. close() finishes
 * the file and must come last. Body text uses the bundled CJK font at regular 14 pt, and titles
 * use it in bold at 18 pt.
 */
package com.torvevel.lyprint.utils;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.ObjectUtils;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.codec.PngImage;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PdfItextUtil {

    private Document document;

    public PdfItextUtil(String path) throws FileNotFoundException, DocumentException {
        // Margins are in points, in the order left, right, top, bottom: 50, 50, 30, 30.
        this.document = new Document(PageSize.A4, 50, 50, 30, 30);
        PdfWriter.getInstance(this.document, new FileOutputStream(path));
        this.document.open();
    }

    /**
     * 关闭document
     */
    public void close() {
        // The isOpen check makes close() repeatable, so a second call does nothing.
        if (this.document.isOpen())
            this.document.close();
    }

    /***
     * 将图片加入文档
     *
     * @param filePath
     * @return
     * @throws IOException
     * @throws DocumentException
     **/
    public PdfItextUtil addImageToPdfCenterH(@NonNull String filePath, float width, float height) throws IOException, DocumentException {
        Image image = Image.getInstance(filePath);
        image.setAlignment(Image.MIDDLE);
        // scaleToFit keeps the aspect ratio. For example, a 1000x500 image in a 400x400 box
        // becomes 400x200.
        image.scaleToFit(width, height);
        this.document.add(image);
        return this;
    }

    /**
     * 加入png图片到pdf
     *
     * @param inputStream
     * @return
     * @throws DocumentException
     * @throws IOException
     */
    public PdfItextUtil addPngToPdf(InputStream inputStream) throws DocumentException, IOException {
        Image image = PngImage.getImage(inputStream);
        image.setAlignment(Image.MIDDLE);
        this.document.add(image);
        return this;
    }

    /***
     * 加入文本
     *
     * @param text
     * @return
     * @throws DocumentException
     **/
    public PdfItextUtil addTextToPdf(String text) throws DocumentException {
        Paragraph p = new Paragraph(text,this.setChineseFont(14));
        p.setAlignment(7);
        this.document.add(p);
        return this;
    }

    /***
     * 加入文本标题
     *
     * @param title
     * @return
     **/
    public PdfItextUtil addTitleToPdf(String title){
        // A DocumentException is printed and swallowed, so the chain goes on without the title and
        // nothing is thrown.
        try {
            Paragraph p = new Paragraph(title, setChineseTiltleFont(18));
            p.setAlignment(Image.MIDDLE);
            this.document.add(p);
        } catch (DocumentException e) {
            e.printStackTrace();
        }

        return this;
    }

    public PdfItextUtil addTxtFileToPdf(String txtPath) throws DocumentException {
       // getTxtContent returns whatever it read before an IOException, or an empty string if it
       // read nothing, so an unreadable file adds an empty paragraph instead of failing.
       String txtContent = getTxtContent(txtPath);
       this.addTextToPdf(txtContent);
        return this;
    }

    private static String getTxtContent(String filePath) {

        StringBuilder content = new StringBuilder();
        BufferedReader reader = null;
        try {
            // InputStreamReader decodes with the platform default charset, since none is given.
            InputStream instream = new FileInputStream(filePath);
            if (ObjectUtils.isNotEmpty(instream)) {
                InputStreamReader inputreader = new InputStreamReader(instream);
                reader = new BufferedReader(inputreader);
                String line = "";
                while ((line = reader.readLine()) != null) {
                    // Every line gets a trailing newline, including the last one, so a file
                    // holding "a\nb" yields "a\nb\n".
                    content.append(line);
                    content.append("\n");
                }
                instream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            // Closing the reader also closes the wrapped stream when the loop throws. If opening
            // the file fails, reader is still null and nothing is closed.
            if (ObjectUtils.isNotEmpty(reader)) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return content.toString();
    }

    private Font setChineseFont() {
        return setChineseFont(12);
    }

    private Font setChineseFont(int size) {
        BaseFont baseFont = null;
        try {
            // IDENTITY_H encoding lets any Unicode glyph in the font be written, CJK included. The
            // false argument is the embed flag, so the font is not embedded.
            baseFont = BaseFont.createFont("assets/fonts/NotoSansCJKtc-Light.ttf",
                    BaseFont.IDENTITY_H, false);
            return new Font(baseFont, size, Font.NORMAL);
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On failure the stack trace is printed and null is returned, which is then passed to
        // Paragraph.
        return null;
    }

    private Font setChineseTiltleFont(int size) {
        BaseFont baseFont = null;
        try {
            baseFont = BaseFont.createFont("assets/fonts/NotoSansCJKtc-Light.ttf",
                    BaseFont.IDENTITY_H, false);
            return new Font(baseFont, size, Font.BOLD);
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
