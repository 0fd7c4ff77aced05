package in.mitazo.uhf.ui.testing;

import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the bulk tag-registration upload (Excel .xlsx or CSV) into EPC rows.
 * Column A = EPC (unique key), Column B = asset/tag name.
 *
 * Hardening (the uploaded file is from a user, so it is treated as untrusted):
 *  - the .xlsx is a zip → guarded against a "zip bomb" (caps on total entries,
 *    per-entry decompressed bytes, and total decompressed bytes) and against
 *    DOCTYPE/ENTITY in any XML part
 *  - the declared file size is checked BEFORE it is decompressed, and the bytes
 *    actually read are capped as well
 *  - DOCTYPE processing is turned off in the XML parser
 *  - macro-enabled/legacy formats and VBA parts are rejected outright
 *  - row/entry/length caps bound memory
 */
public final class BulkParser {

    // --- Hard DoS / bomb caps (defence for a malicious upload) ---
    /** Uploaded file size cap, checked BEFORE decompression. */
    public static final long MAX_FILE_BYTES = 5L * 1024 * 1024;  // 5 MB uploaded file
    private static final long MAX_ENTRY_BYTES = 12L * 1024 * 1024;     // any single part, decompressed
    private static final long MAX_TOTAL_BYTES = 30L * 1024 * 1024;     // all parts combined, decompressed
    private static final int MAX_ENTRIES = 2000;                   // zip entry count
    private static final int MAX_SST_ENTRIES = 160_000;            // shared strings
    private static final int MAX_COLS = 64;                        // columns read per row
    private static final int MAX_NAME_LEN = 128;                   // asset/tag name

    private static final int MAX_ROWS = 20_000;
    private static final int MIN_EPC_HEX = 4;
    private static final int MAX_EPC_HEX = 64;

    /**
     * Rows built here hold cleanEpc output (upper-case hex) and cleanName output, which may be
     * empty.
     */
    public static class Row {
        public final String epc;
        public final String name;
        Row(String epc, String name) { this.epc = epc; this.name = name; }
    }

    public static class Result {
        public final List<Row> rows = new ArrayList<>();
        public final List<String> warnings = new ArrayList<>();
        /** Non-null when the file could not be read or was rejected (unsafe/oversized). */
        public String error;
        /** True only when the file read OK and contains at least one valid EPC. */
        public boolean ok() { return error == null && !rows.isEmpty(); }
    }

    /** The file as a grid: the first row is the header, the rest are data rows. */
    public static class Grid {
        public final List<String> headers = new ArrayList<>();
        public final List<List<String>> rows = new ArrayList<>();
        public final List<String> warnings = new ArrayList<>();
        public String error;
        /**
         * A header row alone doesn't count; at least one non-blank data row is needed.
         */
        public boolean ok() { return error == null && !rows.isEmpty(); }
    }

    private BulkParser() {}

    /** Parses pasted text: one EPC per line, optionally EPC,name or EPC\tname. */
    public static List<Row> parseText(String text) {
        List<Row> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Unlike parseCsv, no header line is skipped here; a line is kept only if its first field
        // cleans to a valid EPC not yet seen.
        if (text == null) return out;
        for (String[] rec : csvRecords(text)) {
            String epc = cleanEpc(rec.length > 0 ? rec[0] : "");
            if (!validEpc(epc) || !seen.add(epc)) continue;
            String name = rec.length > 1 ? cleanName(rec[1]) : "";
            out.add(new Row(epc, name));
            // The loop stops once MAX_ROWS rows have been kept.
            if (out.size() >= MAX_ROWS) break;
        }
        return out;
    }

    /** Parses an uploaded .xlsx or .csv into EPC rows (assumes column A=EPC, B=name). */
    public static Result parseFile(Context ctx, Uri uri, String filename, long size) {
        Result out = new Result();
        String name = filename == null ? "" : filename.toLowerCase(Locale.US);

        // These are rejected by extension alone, before the file is opened; the zip walk
        // separately rejects macro parts inside a .xlsx.
        if (name.endsWith(".xlsm") || name.endsWith(".xlsb") || name.endsWith(".xltm") || name.endsWith(".xls")) {
            out.error = "Macro-enabled or legacy Excel files aren't allowed for security.\n\n"
                    + "Open it in Excel and use “Save As → Excel Workbook (.xlsx)”, then upload that.";
            return out;
        }
        boolean isXlsx = name.endsWith(".xlsx");
        // .txt files are read as CSV.
        boolean isCsv = name.endsWith(".csv") || name.endsWith(".txt");
        if (!isXlsx && !isCsv) {
            out.error = "Unsupported file type. Upload a .xlsx or .csv with the tag EPC in column A and the asset name in column B.";
            return out;
        }
        // A declared size that is unknown or negative passes this check; CappedStream below is
        // what bounds the bytes actually read.
        if (size > MAX_FILE_BYTES) {
            out.error = "File is too large (" + mb(size) + " MB). The limit is "
                    + (MAX_FILE_BYTES / (1024 * 1024)) + " MB — remove extra sheets/rows and re-save.";
            return out;
        }

        try (InputStream raw = ctx.getContentResolver().openInputStream(uri)) {
            if (raw == null) { out.error = "Couldn't open the file. Please try again."; return out; }
            // Hard backstop: cap real bytes read even if the reported `size` lies.
            InputStream in = new CappedStream(raw, MAX_FILE_BYTES);
            if (isXlsx) parseXlsx(in, out);
            else parseCsv(in, out);
        } catch (SecurityException se) {
            // SecurityException carries the user-facing message from the cap and macro checks, so
            // it is shown as is. This catch must stay ahead of the Throwable one.
            out.error = se.getMessage();
            return out;
        } catch (Throwable t) {
            // Any other failure, parser errors included, becomes a generic message with at most 80
            // characters of detail from safeMsg.
            out.error = "Couldn't read the file (" + safeMsg(t) + ").\nMake sure it's a valid, uncorrupted .xlsx or .csv.";
            return out;
        }

        // This is also reached when every row was blank, invalid or a duplicate, or when no sheet
        // had usable rows.
        if (out.error == null && out.rows.isEmpty()) {
            out.error = "No valid tags found.\n\nPut the tag EPC (hex, "
                    + MIN_EPC_HEX + "–" + MAX_EPC_HEX + " characters) in column A and the asset name in column B. A header row is fine.";
        }
        return out;
    }

    /** Parses an uploaded .xlsx into a full grid (first row = header). */
    public static Grid parseGridFile(Context ctx, Uri uri, String filename, long size) {
        Grid out = new Grid();
        String name = filename == null ? "" : filename.toLowerCase(Locale.US);
        if (name.endsWith(".xlsm") || name.endsWith(".xlsb") || name.endsWith(".xltm") || name.endsWith(".xls")) {
            out.error = "Macro-enabled or legacy Excel files aren't allowed for security.\n\n"
                    + "Open it in Excel and use “Save As → Excel Workbook (.xlsx)”, then upload that.";
            return out;
        }
        if (!name.endsWith(".xlsx")) {
            out.error = "Unsupported file type. Upload a .xlsx workbook.";
            return out;
        }
        if (size > MAX_FILE_BYTES) {
            out.error = "File is too large (" + mb(size) + " MB). The limit is "
                    + (MAX_FILE_BYTES / (1024 * 1024)) + " MB — remove extra sheets/rows and re-save.";
            return out;
        }
        try (InputStream raw = ctx.getContentResolver().openInputStream(uri)) {
            if (raw == null) { out.error = "Couldn't open the file. Please try again."; return out; }
            InputStream in = new CappedStream(raw, MAX_FILE_BYTES);
            // Grid has no slot for parseXlsx's error, so a throwaway Result collects it and its
            // error is copied over below.
            Result tmp = new Result();     // carries parseXlsx's error output
            parseXlsx(in, tmp, (sheetXml, sst) -> {
                // A fresh grid per sheet keeps the headers and warnings of a skipped empty sheet
                // out of the final result.
                Grid g = new Grid();
                parseGrid(sheetXml, sst, g);           // full grid for THIS sheet
                if (g.rows.isEmpty()) return false;    // empty sheet → try the next
                out.headers.addAll(g.headers);
                out.rows.addAll(g.rows);
                out.warnings.addAll(g.warnings);
                return true;                           // first sheet with data, stop
            });
            if (tmp.error != null) out.error = tmp.error;
        } catch (SecurityException se) {
            out.error = se.getMessage();
            return out;
        } catch (Throwable t) {
            out.error = "Couldn't read the file (" + safeMsg(t) + ").\nMake sure it's a valid, uncorrupted .xlsx.";
            return out;
        }
        if (out.error == null && out.rows.isEmpty()) out.error = "That sheet has no data rows.";
        return out;
    }

    // ---- grid capture (all columns, header kept) ----

    private static void parseGrid(byte[] sheet, List<String> sst, Grid grid) throws Exception {
        XmlPullParser xp = newSafeParser(sheet);
        int event = xp.getEventType();
        int cellIdx = 0, cur = -1;
        String type = null;
        StringBuilder v = null;
        boolean inV = false, inIs = false, inT = false, inRPh = false, first = true;
        List<String> row = new ArrayList<>();
        int wideDropped = 0;
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String tag = xp.getName();
                if ("row".equals(tag)) { row = new ArrayList<>(); cellIdx = 0; }
                else if ("c".equals(tag)) {
                    String ref = colLetters(xp.getAttributeValue(null, "r"));
                    // A cell is placed by its r reference when present, otherwise by the running
                    // position. For example, r="C5" puts the value at index 2, and a following
                    // cell without r goes to index 3.
                    cur = ref != null ? colToIndex(ref) : cellIdx;
                    cellIdx = cur + 1;
                    type = xp.getAttributeValue(null, "t");
                    v = new StringBuilder();
                } else if ("v".equals(tag)) inV = true;
                else if ("is".equals(tag)) inIs = true;
                else if ("rPh".equals(tag)) inRPh = true;
                else if ("t".equals(tag)) inT = true;
            } else if (event == XmlPullParser.TEXT) {
                // Text is taken from <v>, or from <t> inside an inline string <is> when outside a
                // phonetic <rPh> run.
                if (v != null && (inV || (inIs && inT && !inRPh))) v.append(xp.getText());
            } else if (event == XmlPullParser.END_TAG) {
                String tag = xp.getName();
                if ("v".equals(tag)) inV = false;
                else if ("t".equals(tag)) inT = false;
                else if ("rPh".equals(tag)) inRPh = false;
                else if ("is".equals(tag)) inIs = false;
                else if ("c".equals(tag)) {
                    if (cur >= 0 && cur < MAX_COLS) {
                        while (row.size() <= cur) row.add("");
                        row.set(cur, resolveCell(type, v == null ? "" : v.toString(), sst));
                    } else if (cur >= MAX_COLS) wideDropped++;
                    // v is cleared so that text outside a <c> element is never appended to the
                    // last cell.
                    cur = -1; type = null; v = null;
                } else if ("row".equals(tag)) {
                    // Here the first row always becomes the header, unlike parseSheet, which skips
                    // it only when isHeader matches.
                    if (first) {                       // header row (indices line up with data)
                        first = false;
                        for (String h : row) grid.headers.add(cleanName(h));
                    } else if (!isBlank(row)) {
                        grid.rows.add(row);
                        if (grid.rows.size() >= MAX_ROWS) break;
                    }
                }
            }
            event = xp.next();
        }
        if (wideDropped > 0) grid.warnings.add("Columns beyond " + MAX_COLS + " were ignored.");
        if (grid.rows.size() >= MAX_ROWS) grid.warnings.add("Only the first " + MAX_ROWS + " rows were imported.");
    }

    private static boolean isBlank(List<String> row) {
        for (String c : row) if (c != null && !c.trim().isEmpty()) return false;
        return true;
    }

    // ---- xlsx (hardened) ----

    private interface SheetHandler { boolean handle(byte[] sheetXml, List<String> sst) throws Exception; }

    private static void parseXlsx(InputStream in, Result out) throws Exception {
        parseXlsx(in, out, (sheetXml, sst) -> {
            // Rows and warnings are copied into out only once a sheet yields rows.
            Result tmp = new Result();               // a fresh, per-sheet result (keeps warnings honest)
            parseSheet(sheetXml, sst, tmp);
            if (tmp.rows.isEmpty()) return false;    // nothing here → let the caller try the next sheet
            out.rows.addAll(tmp.rows);
            out.warnings.addAll(tmp.warnings);
            return true;
        });
    }

    /** Walks the zip (bomb + macro + DOCTYPE guarded), then offers each worksheet's XML
     *  to {@code onSheet} in order (sheet1 first, then the rest) until it returns true. */
    private static void parseXlsx(InputStream in, Result out, SheetHandler onSheet) throws Exception {
        byte[] sharedStrings = null;
        Map<String, byte[]> sheets = new LinkedHashMap<>();
        boolean macro = false;
        long totalOut = 0;
        int entries = 0;

        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                // This is counted before the name is looked at, so every entry, whether kept or
                // drained, counts toward MAX_ENTRIES.
                if (++entries > MAX_ENTRIES)
                    throw new SecurityException("This .xlsx has too many internal parts — it may be malformed or unsafe. Re-create it from a clean Excel file.");
                String name = e.getName();
                // Entries that aren't parsed still go through drain, so their decompressed bytes
                // count against both the per-entry and the total caps.
                if (name == null) { totalOut = drain(zip, totalOut); continue; }
                String lower = name.toLowerCase(Locale.US);

                if (lower.contains("vbaproject") || lower.endsWith(".vba")
                        || lower.contains("/macros") || lower.contains("macrosheet")) macro = true;

                boolean isShared = name.equals("xl/sharedStrings.xml");
                // This matches the exact part path case-sensitively, while the macro and meta
                // checks use the lower-cased name.
                boolean isSheet = name.startsWith("xl/worksheets/sheet") && name.endsWith(".xml");
                boolean isMeta = lower.equals("[content_types].xml") || lower.endsWith(".rels");
                if (!isShared && !isSheet && !isMeta) { totalOut = drain(zip, totalOut); continue; }

                // Only parts that are actually parsed are buffered. readBounded caps each one at
                // MAX_ENTRY_BYTES, and the running total is checked right after, so many mid-sized
                // parts still hit MAX_TOTAL_BYTES.
                byte[] data = readBounded(zip);
                totalOut += data.length;
                if (totalOut > MAX_TOTAL_BYTES)
                    throw new SecurityException("The file's contents are too large to process safely (possible zip bomb). Reduce rows/sheets and re-save as .xlsx.");
                // This scan runs on the raw bytes before any parser sees the part, so every part
                // later handed to newSafeParser has already passed it.
                if (containsCi(data, "<!DOCTYPE") || containsCi(data, "<!ENTITY"))
                    throw new SecurityException("This .xlsx contains XML document-type/entity declarations, which aren't allowed for security. Re-save it from Excel as a plain .xlsx.");

                if (isMeta) {
                    if (containsCi(data, "vbaproject") || containsCi(data, "macroenabled")
                            || containsCi(data, "macrosheet")) macro = true;
                } else if (isShared) {
                    sharedStrings = data;
                } else {
                    sheets.put(name, data);
                }
            }
        }

        // The macro flag is gathered over the whole archive and acted on only after the loop, so a
        // macro part anywhere rejects the file, whatever the entry order.
        if (macro)
            throw new SecurityException("This workbook contains macros, which aren't allowed. Remove the macros or save a fresh copy as .xlsx, then upload again.");
        if (sheets.isEmpty()) {
            out.error = "Couldn't find a worksheet in the file. Make sure it's a valid .xlsx.";
            return;
        }

        List<String> sst = sharedStrings != null ? parseSharedStrings(sharedStrings) : new ArrayList<>();

        List<String> order = new ArrayList<>();
        if (sheets.containsKey("xl/worksheets/sheet1.xml")) order.add("xl/worksheets/sheet1.xml");
        // LinkedHashMap keeps zip order, so after sheet1.xml the remaining sheets are tried in the
        // order they appear in the archive.
        for (String k : sheets.keySet()) if (!order.contains(k)) order.add(k);
        // A handler returns false for a sheet without usable rows, and the next sheet is tried. If
        // none qualifies, out gets neither rows nor an error, and the caller reports that case.
        for (String k : order) if (onSheet.handle(sheets.get(k), sst)) return;   // stop at the first usable sheet
    }

    /** Reads one zip entry, bailing if its decompressed size exceeds the per-entry cap. */
    private static byte[] readBounded(InputStream zip) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        long entryOut = 0;
        int n;
        while ((n = zip.read(buf)) > 0) {
            entryOut += n;
            if (entryOut > MAX_ENTRY_BYTES)
                throw new SecurityException("A part of the file decompresses far too large (possible zip bomb). Reduce the file size and re-save as .xlsx.");
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static long drain(InputStream zip, long totalOut) throws Exception {
        byte[] buf = new byte[16 * 1024];
        long entryOut = 0;
        int n;
        while ((n = zip.read(buf)) > 0) {
            entryOut += n;
            totalOut += n;
            if (entryOut > MAX_ENTRY_BYTES || totalOut > MAX_TOTAL_BYTES)
                throw new SecurityException("The file's contents are too large to process safely (possible zip bomb). Reduce rows/sheets and re-save as .xlsx.");
        }
        return totalOut;
    }

    /** Shared strings table. Skips phonetic runs (<rPh>). */
    private static List<String> parseSharedStrings(byte[] sst) throws Exception {
        List<String> out = new ArrayList<>();
        XmlPullParser xp = newSafeParser(sst);
        int event = xp.getEventType();
        boolean inT = false, inRPh = false;
        StringBuilder cur = null;
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String tag = xp.getName();
                // inRPh is reset for each <si>, so an <rPh> left open in one string can't hide the
                // text of the next.
                if ("si".equals(tag)) { cur = new StringBuilder(); inRPh = false; }
                else if ("rPh".equals(tag)) inRPh = true;
                else if ("t".equals(tag)) inT = true;
            } else if (event == XmlPullParser.TEXT) {
                if (inT && !inRPh && cur != null) cur.append(xp.getText());
            } else if (event == XmlPullParser.END_TAG) {
                String tag = xp.getName();
                if ("t".equals(tag)) inT = false;
                else if ("rPh".equals(tag)) inRPh = false;
                else if ("si".equals(tag)) {
                    out.add(cur == null ? "" : cur.toString());
                    cur = null;
                    // Parsing stops once the list exceeds MAX_SST_ENTRIES; an "s" index past the
                    // end of the list resolves to "" in resolveCell.
                    if (out.size() > MAX_SST_ENTRIES) return out;
                }
            }
            event = xp.next();
        }
        return out;
    }

    /** Streams a worksheet, picking out column A (EPC) and B (name) per row. */
    private static void parseSheet(byte[] sheet, List<String> sst, Result out) throws Exception {
        XmlPullParser xp = newSafeParser(sheet);

        int event = xp.getEventType();
        String colA = null, colB = null;
        String curCol = null, type = null;
        StringBuilder v = null;
        boolean inV = false, inIs = false, inT = false, inRPh = false;
        boolean first = true;
        int cellIdx = 0;
        Set<String> seen = new HashSet<>();
        int skipped = 0, duplicates = 0;

        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String tag = xp.getName();
                if ("row".equals(tag)) { colA = null; colB = null; cellIdx = 0; }
                else if ("c".equals(tag)) {
                    String ref = colLetters(xp.getAttributeValue(null, "r"));
                    // Prefer the explicit r="B7" reference; if it is absent/unparsable,
                    // fall back to the running cell position within the row.
                    // This is the same placement rule as in parseGrid: the r reference first, the
                    // running position otherwise. Only indices 0 and 1 map to a column.
                    int idx = (ref != null) ? colToIndex(ref) : cellIdx;
                    cellIdx = idx + 1;
                    // only A/B are kept; other cells are ignored
                    curCol = idx == 0 ? "A" : idx == 1 ? "B" : null;
                    type = xp.getAttributeValue(null, "t");
                    v = new StringBuilder();
                } else if ("v".equals(tag)) inV = true;
                else if ("is".equals(tag)) inIs = true;
                else if ("rPh".equals(tag)) inRPh = true;
                else if ("t".equals(tag)) inT = true;
            } else if (event == XmlPullParser.TEXT) {
                if (v != null && (inV || (inIs && inT && !inRPh))) v.append(xp.getText());
            } else if (event == XmlPullParser.END_TAG) {
                String tag = xp.getName();
                if ("v".equals(tag)) inV = false;
                else if ("t".equals(tag)) inT = false;
                else if ("rPh".equals(tag)) inRPh = false;
                else if ("is".equals(tag)) inIs = false;
                else if ("c".equals(tag)) {
                    String value = resolveCell(type, v == null ? "" : v.toString(), sst);
                    if ("A".equals(curCol)) colA = value;
                    else if ("B".equals(curCol)) colB = value;
                    curCol = null; type = null; v = null;
                } else if ("row".equals(tag)) {
                    // skip a header row; bail once we pass the row cap
                    boolean header = first && isHeader(colA);
                    first = false;
                    if (!header) {
                        int r = addOrCount(colA, colB, seen, out);
                        // The cap is checked only after an addition, so blank, invalid and
                        // duplicate rows never end the scan.
                        if (r == 1 && out.rows.size() >= MAX_ROWS) break;
                        else if (r == -1) skipped++;
                        else if (r == -2) duplicates++;
                    }
                }
            }
            event = xp.next();
        }

        if (duplicates > 0) out.warnings.add(duplicates + " duplicate EPC(s) ignored.");
        if (skipped > 0) out.warnings.add(skipped + " row(s) skipped (blank or invalid EPC in column A).");
    }

    /** @return 1 = added, 0 = blank/ignored, -1 = invalid EPC, -2 = duplicate EPC */
    private static int addOrCount(String colA, String colB, Set<String> seen, Result out) {
        // Blank rows return 0 and are counted neither as skipped nor as duplicates.
        if (colA == null || colA.trim().isEmpty()) return 0;
        String epc = cleanEpc(colA);
        if (!validEpc(epc)) return -1;
        // The first occurrence of an EPC wins; a later row with the same cleaned EPC is dropped
        // along with its name.
        if (!seen.add(epc)) return -2;                 // already have this EPC
        out.rows.add(new Row(epc, cleanName(colB)));
        return 1;
    }

    private static String resolveCell(String type, String v, List<String> sst) {
        if (v == null) return "";
        if ("s".equals(type)) {
            try {
                // A shared-string cell holds an index into sst. A non-numeric or out-of-range
                // index yields "" instead of failing the file.
                int i = Integer.parseInt(v.trim());
                return (i >= 0 && i < sst.size()) ? sst.get(i) : "";
            } catch (Exception e) { return ""; }
        }
        return v;   // inlineStr / numeric / boolean pass through
    }

    // ---- csv ----

    private static void parseCsv(InputStream in, Result out) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int n;
        long total = 0;
        while ((n = in.read(buf)) > 0) {
            total += n;
            if (total > MAX_FILE_BYTES)
                throw new SecurityException("File is too large. The limit is "
                        + (MAX_FILE_BYTES / (1024 * 1024)) + " MB — remove extra rows and re-save.");
            bos.write(buf, 0, n);
        }
        // The bytes are decoded as UTF-8. The loop above applies the same byte cap on its own.
        String text = bos.toString("UTF-8");

        Set<String> seen = new HashSet<>();
        int skipped = 0, duplicates = 0;
        boolean first = true;
        for (String[] rec : csvRecords(text)) {
            String colA = rec.length > 0 ? rec[0] : "";
            if (first) {
                first = false;
                if (isHeader(colA)) continue;
            }
            String epc = cleanEpc(colA);
            if (!validEpc(epc)) {
                // An empty first field is ignored silently; only non-blank values that fail
                // validation count as skipped.
                if (!colA.trim().isEmpty()) skipped++;
                continue;
            }
            if (!seen.add(epc)) { duplicates++; continue; }   // already have this EPC
            String colB = rec.length > 1 ? rec[1] : "";
            out.rows.add(new Row(epc, cleanName(colB)));
            if (out.rows.size() >= MAX_ROWS) break;
        }
        if (duplicates > 0) out.warnings.add(duplicates + " duplicate EPC(s) ignored.");
        if (skipped > 0) out.warnings.add(skipped + " row(s) skipped (blank or invalid EPC).");
    }

    /**
     * Splits CSV/TSV text into records of fields, honouring double-quoted fields —
     * so a quoted name like "3m, red" keeps its embedded comma/newline as one field.
     * Handles "" as an escaped quote and supports , and Tab delimiters. Bounded by MAX_ROWS.
     */
    private static List<String[]> csvRecords(String text) {
        List<String[]> records = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inQuotes = false;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (inQuotes) {
                if (c == '"') {
                    // Inside quotes, "" becomes one literal quote and a single " closes the quoted
                    // part. A quote can open anywhere in a field.
                    if (i + 1 < len && text.charAt(i + 1) == '"') { cur.append('"'); i++; }   // escaped quote
                    else inQuotes = false;
                } else {
                    cur.append(c);                     // newline/comma here are literal field content
                }
            } else if (c == '"') {
                inQuotes = true;
            } else if (c == ',' || c == '\t') {
                fields.add(cur.toString()); cur.setLength(0);
            } else if (c == '\r' || c == '\n') {
                // \r\n counts as one break, and a lone \r or \n also ends a record, so a blank
                // line yields a record with one empty field.
                if (c == '\r' && i + 1 < len && text.charAt(i + 1) == '\n') i++;
                fields.add(cur.toString()); cur.setLength(0);
                records.add(fields.toArray(new String[0])); fields = new ArrayList<>();
                if (records.size() > MAX_ROWS + 4) break;   // bound the scan (a bit past the row cap for a header)
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0 || !fields.isEmpty()) {   // final record without trailing newline
            fields.add(cur.toString());
            records.add(fields.toArray(new String[0]));
        }
        return records;
    }

    // ---- helpers ----

    private static boolean isHeader(String colA) {
        if (colA == null) return false;
        String c = colA.trim().toLowerCase(Locale.US);
        // Column A counts as a header when it names the column, or when it mentions "epc" or
        // "asset" but doesn't clean to a valid EPC.
        return c.equals("epc") || c.startsWith("epc ") || c.contains("tag id") || c.equals("tag")
                || (!validEpc(cleanEpc(colA)) && (c.contains("epc") || c.contains("asset")));
    }

    private static String cleanEpc(String s) {
        if (s == null) return "";
        // Every non-hex character is removed, so separators vanish: "e2:80:11:70" becomes
        // "E2801170".
        return s.trim().toUpperCase(Locale.US).replaceAll("[^0-9A-F]", "");
    }

    private static boolean validEpc(String epc) {
        int len = epc.length();
        // An EPC must be 4 to 64 hex digits and of even length, i.e. whole bytes; "ABC" fails on
        // its odd length.
        return len >= MIN_EPC_HEX && len <= MAX_EPC_HEX && len % 2 == 0;
    }

    /** Single-line, printable, length-capped asset name. */
    private static String cleanName(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        // The cap is checked before each append, so at most MAX_NAME_LEN characters are kept, and
        // the final trim can shorten that further.
        for (int i = 0; i < s.length() && sb.length() < MAX_NAME_LEN; i++) {
            char c = s.charAt(i);
            // Line breaks and tabs become spaces, keeping the name on a single line.
            if (c == '\n' || c == '\r' || c == '\t') { sb.append(' '); continue; }
            if (c < 0x20) continue;                              // drop control chars
            if (c >= 0x200B && c <= 0x200F) continue;            // drop zero-width marks
            if (c >= 0x202A && c <= 0x202E) continue;            // drop bidi overrides
            if (c == 0xFEFF) continue;                           // drop BOM
            sb.append(c);
        }
        return sb.toString().trim();
    }

    private static XmlPullParser newSafeParser(byte[] xml) throws Exception {
        XmlPullParser xp = Xml.newPullParser();
        try {
            // setFeature may throw on a parser that doesn't support the flag. That failure is
            // ignored, which leaves the raw-byte DOCTYPE/ENTITY scan in parseXlsx as the check for
            // xlsx parts.
            xp.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);   // don't process DOCTYPE declarations
        } catch (Exception ignored) { }
        xp.setInput(new ByteArrayInputStream(xml), "UTF-8");
        return xp;
    }

    /** "B7" -> "B"  (null if not a leading A-Z run) */
    private static String colLetters(String ref) {
        if (ref == null) return null;
        StringBuilder s = new StringBuilder(3);
        for (int i = 0; i < ref.length(); i++) {
            char c = ref.charAt(i);
            // Lower-case letters are upper-cased, so "b7" also yields "B"; a digit or any other
            // character ends the run.
            if (c >= 'A' && c <= 'Z') s.append(c);
            else if (c >= 'a' && c <= 'z') s.append((char) (c - 32));
            else break;
        }
        return s.length() == 0 ? null : s.toString();
    }

    /** "A" -> 0, "B" -> 1, "AA" -> 26 */
    private static int colToIndex(String letters) {
        int idx = 0;
        for (int i = 0; i < letters.length(); i++) {
            // This is bijective base 26: "AA" is 1*26 + 1 = 27, and minus 1 gives 26; "B" gives 2
            // - 1 = 1.
            idx = idx * 26 + (letters.charAt(i) - 'A' + 1);
        }
        return idx - 1;
    }

    /** Case-insensitive contains over raw bytes (ASCII needle). */
    private static boolean containsCi(byte[] data, String needle) {
        byte[] nb = needle.getBytes(StandardCharsets.US_ASCII);
        // An empty needle never matches.
        if (nb.length == 0 || data.length < nb.length) return false;
        outer:
        for (int i = 0; i + nb.length <= data.length; i++) {
            for (int j = 0; j < nb.length; j++) {
                if (lower(data[i + j]) != lower(nb[j])) continue outer;
            }
            return true;
        }
        return false;
    }

    private static int lower(byte b) {
        // Masking turns bytes 0x80–0xFF into positive values. Only ASCII A–Z are folded, which
        // matches the ASCII needle.
        int c = b & 0xFF;
        return (c >= 'A' && c <= 'Z') ? c + 32 : c;
    }

    private static String mb(long bytes) {
        // For example, 7,340,032 bytes prints "7.0".
        return String.format(Locale.US, "%.1f", bytes / (1024.0 * 1024.0));
    }

    private static String safeMsg(Throwable t) {
        String m = t.getMessage();
        if (m == null) m = t.getClass().getSimpleName();
        // Only the first 80 characters of the message are kept.
        return m.length() > 80 ? m.substring(0, 80) : m;
    }

    /** Wraps a stream and hard-fails past a byte cap, so a forged/undeclared upload
     *  size can't push unbounded bytes into the parsers. */
    private static final class CappedStream extends FilterInputStream {
        private final long limit;
        private long read;
        CappedStream(InputStream in, long limit) { super(in); this.limit = limit; }
        private void check() {
            // The check comes after the count, so exactly limit bytes are allowed and the first
            // byte beyond throws. SecurityException is unchecked, so it passes through the zip and
            // CSV readers to the caller's SecurityException catch.
            if (read > limit)
                throw new SecurityException("File is too large. The limit is "
                        + (limit / (1024 * 1024)) + " MB — remove extra rows/sheets and re-save.");
        }
        @Override public int read() throws IOException {
            int b = super.read();
            if (b >= 0) { read++; check(); }
            return b;
        }
        @Override public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) { read += n; check(); }
            return n;
        }
    }
}
