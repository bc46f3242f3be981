/*
 * Checks FileMeta.of against in-memory inputs: UTF-8 text, zip archives built on the fly and small
 * PDF fragments. The checks cover the detected kind, word and page counts, and the description
 * strings. Word files are read from their zipped XML, PDFs from their page tree, and text files
 * are paged by length.
 */
package com.synetec.app;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;

public class FileMetaTest {
    private static byte[] b(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    /**
     * Arguments alternate entry name and entry text. An odd count throws on the missing text.
     */
    private static byte[] zip(String... nameText) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            for (int i = 0; i < nameText.length; i += 2) { z.putNextEntry(new ZipEntry(nameText[i])); z.write(b(nameText[i + 1])); }
        }
        return bo.toByteArray();
    }

    @Test public void countWords() {
        assertEquals(4, FileMeta.countWords("ab中cd 2024"));
        assertEquals(4, FileMeta.countWords("Hello, world! 你好。"));
        assertEquals(0, FileMeta.countWords(null));
    }

    @Test public void docx() throws Exception {
        String body = "<w:document><w:body><w:p><w:r><w:t>" + "字".repeat(800) + "</w:t></w:r></w:p><w:p><w:r><w:t>end&amp;go</w:t></w:r></w:p></w:body></w:document>";
        FileMeta m = FileMeta.of("a.DOCX", null, zip("word/document.xml", body));
        assertEquals("WORD", m.kind);
        // The body has no app.xml, so these counts come from the document XML itself: 800
        // characters plus the second paragraph give 802 words on 2 pages.
        assertEquals(802, m.words);
        assertEquals(2, m.pages);
        // With app.xml present, its Pages and Words are what desc shows: 12 pages, and 8400 words
        // written as 8.4 thousand.
        m = FileMeta.of("a.docx", null, zip("word/document.xml", body, "docProps/app.xml", "<Properties><Pages>12</Pages><Words>8400</Words></Properties>"));
        assertEquals("Word · 12 页 · 约 8.4 千字", m.desc());
        // Bytes that are not a zip give zero counts rather than an exception.
        m = FileMeta.of("a.docx", null, b("not a zip"));
        assertEquals(0, m.pages + m.words);
    }

    @Test public void pdf() {
        String tree = "%PDF-1.4\n1 0 obj << /Type /Pages /Kids [2 0 R 3 0 R] /Count 2 >>\n";
        assertEquals(2, FileMeta.of("x.pdf", null, b(tree + "2 0 obj <</Type/Page>>\n3 0 obj << /Type /Page >>")).pages);
        // The kind comes from the MIME type when the name has no extension, and the count of the
        // /Type /Pages dictionary (7) wins over the later /Count 3.
        assertEquals(7, FileMeta.of("x", "application/pdf", b("<< /Type /Pages /Count 7 >> << /Count 3 >>")).pages);
        // A PNG MIME type outweighs the .pdf extension.
        assertEquals("IMG", FileMeta.of("scan.pdf", "image/png", b(tree)).kind);
    }

    @Test public void txt() {
        FileMeta m = FileMeta.of("a.txt", "text/plain", b("字".repeat(2500)));
        // At 1000 characters per page, 2500 characters round up to 3 pages.
        assertEquals(3, m.pages);
        assertEquals("📐 文本 · 3 页 · 约 2500 字（按 1000 字/页估）", m.line());
    }
}
