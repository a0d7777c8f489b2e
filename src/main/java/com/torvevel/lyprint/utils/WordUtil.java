/*
 * Converts a Word file to an HTML file in the app temp folder and keeps that file's path. It can
 * also render a range of PDF pages to image files. A .docx file goes through XWPF and
 * XHTMLConverter, with images written beside the HTML. Any other extension is parsed as a binary
 * .doc through HWPF and WordToHtmlConverter, then serialised with an XML Transformer.
 */
package com.torvevel.lyprint.utils;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.Utils;
import com.core.util.CoreUtil;
import com.torvevel.lyprint.AppConstants;
import com.torvevel.lyprint.ui.home.adapter.CustomPDFAdapter;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.converter.WordToHtmlConverter;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

import fr.opensagres.poi.xwpf.converter.core.FileImageExtractor;
import fr.opensagres.poi.xwpf.converter.core.FileURIResolver;
import fr.opensagres.poi.xwpf.converter.xhtml.XHTMLConverter;
import fr.opensagres.poi.xwpf.converter.xhtml.XHTMLOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Word 文件（.doc / .docx）转成 HTML 文件；PDF 页面转成图片
 */
public class WordUtil {

    /**
     * Set only after a conversion succeeds, and always an absolute path.
     */
    private final String htmlPath;

    /**
     * Converts in the constructor, so the call blocks until the HTML is written. Any read or parse
     * failure is thrown to the caller.
     */
    public WordUtil(String wordFilePath) throws Exception {
        // The HTML is named after the Word file: for example, /a/report.docx becomes
        // TEMP/report.html. Two sources with the same base name overwrite each other.
        File html = new File(AppConstants.PATH.TEMP, FileUtils.getFileNameNoExtension(wordFilePath) + ".html");
        FileUtils.createOrExistsDir(html.getParentFile());
        // Try-with-resources closes both streams even when conversion throws, though a partly
        // written HTML file may remain.
        try (InputStream in = new FileInputStream(wordFilePath); OutputStream out = new FileOutputStream(html)) {
            // The extension check ignores case, so .DOCX counts too. Every other extension,
            // including a missing one, goes down the .doc path.
            if ("docx".equalsIgnoreCase(FileUtils.getFileExtension(wordFilePath))) {
                // 图片写到同名文件夹，HTML 里用文件地址引用
                File images = new File(html.getParent(), FileUtils.getFileNameNoExtension(html) + "_files");
                XHTMLOptions options = XHTMLOptions.create();
                options.setExtractor(new FileImageExtractor(images));
                options.URIResolver(new FileURIResolver(images));
                XHTMLConverter.getInstance().convert(new XWPFDocument(in), out, options);
            } else {
                WordToHtmlConverter converter = new WordToHtmlConverter(
                        DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
                converter.processDocument(new HWPFDocument(in));
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                // Writes UTF-8 with the html output method, so the result is HTML rather than XML.
                transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
                transformer.setOutputProperty(OutputKeys.METHOD, "html");
                transformer.transform(new DOMSource(converter.getDocument()), new StreamResult(out));
            }
        }
        htmlPath = html.getAbsolutePath();
    }

    public String getHtmlPath() {
        return htmlPath;
    }

    /**
     * 第 start 到 end 页（从 0 开始，end 为 -1 时到最后一页）存成图片，按页序返回路径
     */
    public static ArrayList<String> pdfToBitmap(String pdfPath, int start, int end) {
        ArrayList<String> paths = new ArrayList<>();
        CustomPDFAdapter adapter = new CustomPDFAdapter(Utils.getApp(), pdfPath);
        int last = end < 0 ? adapter.getCount() - 1 : Math.min(end, adapter.getCount() - 1);
        for (int i = Math.max(start, 0); i <= last; i++) {
            // Adds each page bitmap through CoreUtil.saveBitmap and keeps the returned path, so
            // paths stay in page order.
            paths.add(CoreUtil.saveBitmap(adapter.getBitmap(i)));
        }
        adapter.close();
        return paths;
    }
}
