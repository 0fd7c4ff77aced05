package in.mitazo.uhf.ui.custom;

import android.content.Context;
import android.net.Uri;

import in.mitazo.uhf.ui.testing.BulkParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * An imported reconciliation sheet: a list of {@link Item}s keyed by their EPC, plus the original
 * columns.
 *
 * <p>Only the EPC column is mandatory. The item name is taken from whichever column reads like a
 * name ({@code name}, {@code itemname}, {@code item}, …) or, failing that, the first non-EPC column.
 * Rows with no usable EPC are dropped and counted.
 */
public final class ItemSheet {

    /** Headers accepted as the tag-ID column. Matched after normalisation. */
    private static final String[] EPC_HEADERS = {
            "epc", "epccode", "epcid", "epchex", "tagepc", "tagid", "rfid", "rfidtag", "tag",
    };

    /** Headers accepted as the item-name column, most specific first. */
    private static final String[] NAME_HEADERS = {
            "itemname", "item", "name", "productname", "product", "description",
            "assetname", "asset", "title", "sku", "style", "articlename", "article",
    };

    /** Headers that read like a category / bucket, preferred as the default dashboard grouping. */
    private static final String[] CATEGORY_HEADERS = {
            "category", "categories", "type", "group", "department", "section", "class",
    };

    /** One row of the sheet. */
    public static final class Item {
        /**
         * Upper-case hex only, with every other character removed at import. Also the key in
         * byEpc.
         */
        public final String epc;
        public String name;
        /** Original columns, keyed by header. */
        public final Map<String, String> fields;

        Item(String epc, String name, Map<String, String> fields) {
            this.epc = epc;
            this.name = name;
            this.fields = fields;
        }

        public String get(String header) {
            String v = fields.get(header);
            return v == null ? "" : v;
        }
    }

    /** Non-null when the sheet could not be used. */
    public String error;

    public final List<String> headers = new ArrayList<>();
    /**
     * Insertion order is file order. The first row for an EPC wins.
     */
    public final Map<String, Item> byEpc = new LinkedHashMap<>();
    public final List<String> warnings = new ArrayList<>();
    public String sourceName = "";

    /** Index of the EPC column in {@link #headers}. */
    public int epcCol = -1;
    /** Index of the name column in {@link #headers}. */
    public int nameCol = -1;

    /**
     * Needs both no error and at least one row. A sheet can carry warnings and still be ok.
     */
    public boolean ok() {
        return error == null && !byEpc.isEmpty();
    }

    public int size() { return byEpc.size(); }

    public List<Item> items() {
        return new ArrayList<>(byEpc.values());
    }

    public Item find(String epc) {
        // Only trims and upper-cases. "e2001a" finds "E2001A", but "E2 00 1A" does not, because
        // import stored the key without spaces.
        return epc == null ? null : byEpc.get(epc.trim().toUpperCase(Locale.US));
    }

    // ------------------------------------------------------------------ import

    public static ItemSheet importFrom(Context ctx, Uri uri, String fileName, long declaredSize) {
        ItemSheet s = new ItemSheet();
        s.sourceName = fileName == null ? "" : fileName;

        BulkParser.Grid g = BulkParser.parseGridFile(ctx, uri, fileName, declaredSize);
        // On this path and the next, headers stays empty and both column indexes stay -1.
        if (g.error != null) { s.error = g.error; return s; }
        s.warnings.addAll(g.warnings);
        if (g.headers.isEmpty()) {
            s.error = "That sheet has no header row.\n\nAdd a header row containing an EPC column "
                    + "and an Item Name column.";
            return s;
        }

        // Everything below uses the deduplicated names, so no header overwrites another in the
        // fields maps.
        s.headers.addAll(dedupeHeaders(g.headers));
        s.epcCol  = findColumn(s.headers, EPC_HEADERS);
        s.nameCol = findColumn(s.headers, NAME_HEADERS);

        if (s.epcCol < 0) {
            s.error = "The sheet needs an EPC column.\n\nFound: " + join(s.headers)
                    + "\n\nName one column \"EPC\" (it can be in any position).";
            return s;
        }
        if (s.nameCol < 0) {
            // No obvious name column: use the first non-EPC column rather than failing.
            for (int i = 0; i < s.headers.size(); i++) {
                if (i != s.epcCol) { s.nameCol = i; break; }
            }
            // Reached only when the EPC column is the sole column. Names then fall back to the EPC
            // itself.
            if (s.nameCol < 0) {
                // The sheet is all EPC. Lookups still work; display will fall back to the EPC.
                s.nameCol = s.epcCol;
            } else {
                s.warnings.add("Using \"" + s.headers.get(s.nameCol)
                        + "\" as the item name - tap the sheet name to change it.");
            }
        }

        int invalid = 0, dupes = 0;
        for (List<String> row : g.rows) {
            // For example, " e2-00 1a " becomes "E2001A". A cell with no hex digit ends up empty
            // and is counted as invalid.
            String epc = cell(row, s.epcCol).trim().toUpperCase(Locale.US).replaceAll("[^0-9A-F]", "");
            if (epc.isEmpty()) { invalid++; continue; }
            // Later rows repeating an EPC are counted and dropped. The first row's fields are
            // kept.
            if (s.byEpc.containsKey(epc)) { dupes++; continue; }

            Map<String, String> fields = new LinkedHashMap<>();
            // Every header gets an entry. Cells missing from a short row become "".
            for (int i = 0; i < s.headers.size(); i++) fields.put(s.headers.get(i), cell(row, i));

            String name = cell(row, s.nameCol).trim();
            // A blank name shows the EPC instead, so no row is unnamed.
            if (name.isEmpty()) name = epc;
            s.byEpc.put(epc, new Item(epc, name, fields));
        }

        if (invalid > 0) s.warnings.add(invalid + " row(s) skipped — blank or non-hex EPC.");
        if (dupes > 0)   s.warnings.add(dupes + " duplicate EPC(s) ignored.");
        if (s.byEpc.isEmpty()) {
            s.error = "No usable rows.\n\nThe EPC column must contain hex tag IDs.";
        }
        return s;
    }

    /** Column currently used as the item name. */
    public String nameColumn() {
        return nameCol >= 0 && nameCol < headers.size() ? headers.get(nameCol) : null;
    }

    /** Columns the user could pick as the item-name source (everything but the EPC column). */
    public List<String> nameColumnChoices() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) if (i != epcCol) out.add(headers.get(i));
        // When the EPC is the only column, it is offered itself, so the list is never empty.
        if (out.isEmpty()) out.add(headers.get(epcCol));
        return out;
    }

    /** Re-derives every item's display name from the chosen column. */
    public boolean setNameColumn(String header) {
        int idx = headers.indexOf(header);
        if (idx < 0) return false;
        nameCol = idx;
        for (Item it : byEpc.values()) {
            String n = it.get(header).trim();
            // Same blank-to-EPC fallback as import. The EPC column is accepted here too.
            it.name = n.isEmpty() ? it.epc : n;
        }
        return true;
    }

    /** Column names that are real attributes - everything except the EPC. */
    public List<String> dashboardColumns() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) if (i != epcCol) out.add(headers.get(i));
        return out;
    }

    /**
     * Best column to break a dashboard down by: a column whose name reads like a category when one
     * exists, otherwise the first groupable column. Null when nothing qualifies.
     */
    public String defaultGroupColumn() {
        int c = findColumn(headers, CATEGORY_HEADERS);
        if (c >= 0 && c != epcCol && c != nameCol) return headers.get(c);
        List<String> candidates = groupableColumns();
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    /**
     * Attribute columns that make sensible report buckets: neither the EPC nor the name column, and
     * with at least two and at most {@code cap} distinct non-blank values.
     */
    public List<String> groupableColumns() {
        List<String> out = new ArrayList<>();
        int rows = byEpc.size();
        // Half the row count, kept between 12 and 40.
        int cap = Math.max(12, Math.min(40, rows / 2));
        for (int i = 0; i < headers.size(); i++) {
            if (i == epcCol || i == nameCol) continue;
            String h = headers.get(i);
            LinkedHashSet<String> distinct = new LinkedHashSet<>();
            for (Item it : byEpc.values()) {
                String v = it.get(h).trim();
                if (!v.isEmpty()) distinct.add(v);
                // Stops counting once over the cap, since such a column is rejected anyway.
                if (distinct.size() > cap) break;
            }
            if (distinct.size() >= 2 && distinct.size() <= cap) out.add(h);
        }
        return out;
    }

    /** value -> item count for one column across the whole sheet, most-common first. */
    public LinkedHashMap<String, Integer> countBy(String header) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Item it : byEpc.values()) {
            String v = it.get(header).trim();
            // Blank cells go into one "(blank)" bucket rather than being dropped.
            if (v.isEmpty()) v = "(blank)";
            counts.merge(v, 1, Integer::sum);
        }
        return sortedDesc(counts);
    }

    /** Like {@link #countBy} but restricted to the given EPCs. */
    public LinkedHashMap<String, Integer> countBy(String header, Set<String> epcs) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Item it : byEpc.values()) {
            // Matching is exact, so EPCs must be in stored form. EPCs not in the sheet add
            // nothing.
            if (!epcs.contains(it.epc)) continue;
            String v = it.get(header).trim();
            if (v.isEmpty()) v = "(blank)";
            counts.merge(v, 1, Integer::sum);
        }
        return sortedDesc(counts);
    }

    private static LinkedHashMap<String, Integer> sortedDesc(Map<String, Integer> counts) {
        List<Map.Entry<String, Integer>> es = new ArrayList<>(counts.entrySet());
        // Counts are positive, so the subtraction cannot overflow. Collections.sort is stable, so
        // ties keep first-seen order.
        Collections.sort(es, (a, b) -> b.getValue() - a.getValue());
        LinkedHashMap<String, Integer> out = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> e : es) out.put(e.getKey(), e.getValue());
        return out;
    }

    private static String cell(List<String> row, int i) {
        return i >= 0 && i < row.size() && row.get(i) != null ? row.get(i) : "";
    }

    /**
     * Runs an exact pass over all headers first, then a contains pass. In each pass the leftmost
     * matching column wins. For example, "Item Name (EN)" normalises to "itemnameen" and is caught
     * by the second pass via "itemname".
     */
    private static int findColumn(List<String> headers, String[] wanted) {
        for (int i = 0; i < headers.size(); i++) {
            String norm = normalise(headers.get(i));
            for (String w : wanted) if (norm.equals(w)) return i;
        }
        // Looser match: the normalised header contains one of the wanted tokens.
        for (int i = 0; i < headers.size(); i++) {
            String norm = normalise(headers.get(i));
            for (String w : wanted) if (norm.contains(w)) return i;
        }
        return -1;
    }

    private static String normalise(String s) {
        // For example, "Tag ID" becomes "tagid".
        return s == null ? "" : s.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
    }

    private static List<String> dedupeHeaders(List<String> raw) {
        List<String> out = new ArrayList<>(raw.size());
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (int i = 0; i < raw.size(); i++) {
            String h = raw.get(i) == null ? "" : raw.get(i).trim();
            // Blank headers are named by 1-based position, so the third becomes "Column 3".
            if (h.isEmpty()) h = "Column " + (i + 1);
            String candidate = h;
            int n = 2;
            while (!seen.add(candidate)) candidate = h + " (" + (n++) + ")";
            out.add(candidate);
        }
        return out;
    }

    private static String join(List<String> xs) {
        StringBuilder sb = new StringBuilder();
        // Lists at most 12 headers, then an ellipsis, to keep the error text short.
        for (int i = 0; i < xs.size() && i < 12; i++) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(xs.get(i));
        }
        if (xs.size() > 12) sb.append(", …");
        return sb.toString();
    }
}
