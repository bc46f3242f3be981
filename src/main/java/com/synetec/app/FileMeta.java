/*
 * Works out a file's kind, display label, page/slide/sheet count, word count and a note on how
 * those numbers were counted, from its name, MIME type and raw bytes. `of` checks media and
 * archive types first and returns them with no counts. It then sends PDF, docx, xlsx, pptx and
 * plain text to counters that fill `pages` and `words`, and any other extension keeps kind FILE.
 * The Office files are read as ZIP archives: their XML entries are stripped to text by `xmlText`
 * and measured by `countWords`, while PDFs are scanned as ISO-8859-1 text. `desc` and `line` then
 * format the filled fields for display.
 */
package com.synetec.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 文件元信息：不依赖第三方库。
 * docx/xlsx/pptx = ZIP+XML，txt 按 1000 字/页；
 * 老版 doc/xls/ppt 二进制算不出，降级标注。
 */
public final class FileMeta {
    public String kind = "FILE"; // PDF WORD EXCEL PPT TXT IMG AUDIO VIDEO ZIP DOC XLS PPT FILE
    public int pages;            // 页码/表数/幻灯片数（未知 0）
    public int words;            // 字数（未知 0）
    public String label = "文件"; // 类型文案
    public String note = "";     // 统计口径说明

    /**
     * The checks run in order, so a media MIME prefix wins over a later extension check: a file
     * named a.pdf with MIME image/png becomes IMG. The extension is the lowercased text after the
     * last dot, so "Report.DOCX" gives "docx" and a name without a dot gives "". The raw bytes are
     * only read for the PDF, Office and text kinds.
     */
    public static FileMeta of(String name, String mime, byte[] raw) {
        FileMeta m = new FileMeta();
        String n = name == null ? "" : name.toLowerCase();
        String ext = n.contains(".") ? n.substring(n.lastIndexOf('.') + 1) : "";
        String mt = mime == null ? "" : mime.toLowerCase();
        if (mt.startsWith("image/") || isIn(ext, "jpg jpeg png webp bmp heic gif")) {
            m.kind = "IMG"; m.label = "图片"; return m;
        }
        if (mt.startsWith("audio/") || isIn(ext, "m4a amr mp3 wav aac")) {
            m.kind = "AUDIO"; m.label = "音频"; return m;
        }
        if (mt.startsWith("video/") || isIn(ext, "mp4 mov avi mkv")) {
            m.kind = "VIDEO"; m.label = "视频"; return m;
        }
        if (isIn(ext, "zip rar 7z tar gz")) {
            m.kind = "ZIP"; m.label = "压缩包"; return m;
        }
        // Any MIME containing "pdf" counts here, so a PDF sent under another file name is still
        // paged.
        if ("pdf".equals(ext) || mt.contains("pdf")) {
            m.kind = "PDF"; m.label = "PDF";
            m.pages = countPdfPages(raw);
            return m;
        }
        if ("docx".equals(ext)) { m.kind = "WORD"; m.label = "Word"; docx(m, raw); return m; }
        if ("xlsx".equals(ext)) { m.kind = "EXCEL"; m.label = "Excel"; xlsx(m, raw); return m; }
        if ("pptx".equals(ext)) { m.kind = "PPT"; m.label = "PPT"; pptx(m, raw); return m; }
        if (isIn(ext, "txt md csv log")) {
            m.kind = "TXT"; m.label = "文本";
            String s = new String(raw, StandardCharsets.UTF_8);
            m.words = countWords(s);
            // Worked example: 2,345 words gives ceil(2.345) = 3 pages, and 0 words gives 0 pages.
            m.pages = (int) Math.ceil(m.words / 1000.0);
            m.note = "按 1000 字/页估";
            return m;
        }
        // Old binary Office files keep pages and words at 0, and their kind is just the extension
        // uppercased, e.g. "xls" becomes "XLS".
        if (isIn(ext, "doc xls ppt")) {
            m.kind = ext.toUpperCase();
            m.label = ext.toUpperCase() + "（老版）";
            m.note = "老版 Office 格式算不出页数，客服会人工核";
        }
        return m;
    }

    // ---- docx：word/document.xml + docProps/app.xml ----
    private static void docx(FileMeta m, byte[] raw) {
        // The word count from the body text comes first; the Pages and Words values in app.xml
        // replace it only when they are positive, and only a positive Pages changes the note.
        String doc = zipText(raw, "word/document.xml");
        if (doc != null) {
            m.words = countWords(xmlText(doc));
            m.note = "按文档正文统计";
        }
        String app = zipText(raw, "docProps/app.xml");
        if (app != null) {
            int p = intTag(app, "Pages"), w = intTag(app, "Words");
            if (p > 0) { m.pages = p; m.note = "文档自带统计"; }
            if (w > 0) m.words = w;
        }
        // Used only when there is still no page count: 1,700 words gives ceil(2.125) = 3 pages.
        // The note is set only if document.xml was missing and app.xml alone supplied the words.
        if (m.pages <= 0 && m.words > 0) {
            m.pages = (int) Math.ceil(m.words / 800.0);
            if (m.note.isEmpty()) m.note = "按 800 字/页估";
        }
    }

    // ---- xlsx：工作表数 + 共享字符串字数 ----
    private static void xlsx(FileMeta m, byte[] raw) {
        // Words come only from the shared-strings entry, so cell text outside it is not counted.
        // Sheets are counted in a separate pass over every entry, and a ZIP error keeps the sheets
        // found so far.
        int sheets = 0;
        String shared = zipText(raw, "xl/sharedStrings.xml");
        if (shared != null) m.words = countWords(xmlText(shared));
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(raw))) {
            ZipEntry e; while ((e = zis.getNextEntry()) != null) {
                if (e.getName().startsWith("xl/worksheets/") && e.getName().endsWith(".xml")) sheets++;
            }
        } catch (Throwable ignored) { }
        m.pages = sheets; m.note = "按工作表数";
    }

    // ---- pptx：ppt/slides/slideN.xml ----
    private static void pptx(FileMeta m, byte[] raw) {
        // An entry such as ppt/slides/slide3.xml counts as one slide, and `readAll` reads that
        // entry's bytes from the same stream. If an error stops the loop, the totals counted so
        // far are kept.
        int slides = 0, words = 0;
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(raw))) {
            ZipEntry e; while ((e = zis.getNextEntry()) != null) {
                String nm = e.getName();
                if (nm.startsWith("ppt/slides/slide") && nm.endsWith(".xml")) {
                    slides++; words += countWords(xmlText(readAll(zis)));
                }
            }
        } catch (Throwable ignored) { }
        m.pages = slides; m.words = words; m.note = "按幻灯片数";
    }

    // ---- PDF：/Type /Page 计数，降级取 /Count ----
    private static int countPdfPages(byte[] raw) {
        try {
            // PDF 二进制不好整体转 UTF-8，但 /Type /Page 关键字是 ASCII，逐字按 ISO-8859-1 没问题
            String s = new String(raw, StandardCharsets.ISO_8859_1);
            // The lookahead keeps "/Type /Pages" tree nodes from matching, so each page object is
            // counted once.
            Matcher mt = Pattern.compile("/Type\\s*/Page(?![s])").matcher(s);
            int n = 0; while (mt.find()) n++;
            if (n > 0) return n;
            // Used when no page object matched: the largest /Count value is taken, so counts 3, 5
            // and 8 give 8. A count too big for an int is skipped.
            mt = Pattern.compile("/Count\\s+(\\d+)").matcher(s);
            int best = 0; while (mt.find()) {
                try { best = Math.max(best, Integer.parseInt(mt.group(1))); } catch (Throwable ignored) { }
            }
            return best;
        } catch (Throwable ignored) { return 0; }
    }

    // ---- 字数：中文每字 1 个词，其余按连续字母/数字计 ----
    public static int countWords(String s) {
        // Each char from U+4E00 to U+9FFF is one word and ends any letter run, and each run of
        // letters or digits is one word. For example, "abc 12中文x" counts abc, 12, 中, 文 and x,
        // which is 5.
        if (s == null || s.isEmpty()) return 0;
        int cjk = 0, latin = 0; boolean inWord = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= 0x4E00 && ch <= 0x9FFF) { cjk++; inWord = false; continue; }
            if (Character.isLetterOrDigit(ch)) { if (!inWord) { latin++; inWord = true; } }
            else { inWord = false; }
        }
        return cjk + latin;
    }

    private static boolean isIn(String ext, String list) {
        // Needs an exact match against a space-separated list, so "jpeg" matches but "jpe" does
        // not.
        for (String s : list.split(" ")) if (s.equals(ext)) return true;
        return false;
    }

    // ---- ZIP 取单条目文本 ----
    private static String zipText(byte[] raw, String entry) {
        // Returns the first entry with exactly this name, decoded as UTF-8. It returns null when
        // the entry is absent or the bytes can't be read as a ZIP, and callers treat null as "no
        // data".
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(raw))) {
            ZipEntry e; while ((e = zis.getNextEntry()) != null) {
                if (entry.equals(e.getName())) return readAll(zis);
            }
        } catch (Throwable ignored) { }
        return null;
    }
    /**
     * Reads only to the end of the current ZIP entry, and returns "" instead of null on a read
     * error.
     */
    private static String readAll(ZipInputStream zis) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = zis.read(buf)) > 0) bo.write(buf, 0, n);
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable e) { return ""; }
    }

    // ---- XML → 可读文本（<a:p>→换行、<w:p>→换行、去尖括号、转义）----
    private static String xmlText(String xml) {
        if (xml == null) return "";
        // Paragraph tags get a newline in front so the last word of one paragraph doesn't join the
        // first word of the next. Every tag then becomes a space, so "<w:t>ab</w:t><w:t>cd</w:t>"
        // counts as two words.
        String s = xml.replaceAll("<w:p[ >]", "\n<w:p ").replaceAll("<a:p>", "\n<a:p>")
            .replaceAll("<[^>]+>", " ");
        return s.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&apos;", "'").replace("&nbsp;", " ");
    }
    private static int intTag(String xml, String tag) {
        try {
            // Finds the first <Tag>digits</Tag>. The tag is put into the regex as written, so
            // plain names like Pages are expected. It returns 0 when the tag is absent or the
            // number doesn't fit in an int.
            Matcher mm = Pattern.compile("<" + tag + ">(\\d+)</" + tag + ">").matcher(xml);
            if (mm.find()) return Integer.parseInt(mm.group(1));
        } catch (Throwable ignored) { }
        return 0;
    }

    // ---- 对用户的描述 ----
    /** "Word · 12 页 · 约 8.4 千字" / "PDF · 6 页" */
    public String desc() {
        StringBuilder sb = new StringBuilder(label);
        if (pages > 0) sb.append(" · ").append(pages).append(" 页");
        // Counts of 1,000 or more are shown in thousands with one decimal, truncated: 8,467 / 100
        // = 84, and 84 / 10.0 gives 8.4.
        if (words > 0) sb.append(" · 约 ").append(words >= 1000
            ? (words / 100 / 10.0) + " 千字" : words + " 字");
        return sb.toString();
    }
    /** 一行说明："📐 Word · 12 页 · 约 8400 字（按文档正文统计）" */
    public String line() {
        // Returns an empty string when neither count is known, so media and unknown kinds get no
        // line.
        if (pages <= 0 && words <= 0) return "";
        StringBuilder sb = new StringBuilder("📐 ").append(label);
        if (pages > 0) sb.append(" · ").append(pages).append(" 页");
        if (words > 0) sb.append(" · 约 ").append(words).append(" 字");
        if (!note.isEmpty()) sb.append("（").append(note).append("）");
        return sb.toString();
    }
}
