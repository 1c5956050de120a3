/*
 * Stand-in for the host platform (kd.bos), which no registry serves: its data store, held in
 * memory (entity name -> rows), with the query work the platform's services do on it. put,
 * setAppParameter and clear are the stand-in's own calls, for whoever fills the store (tests, the
 * example); the platform itself has no such calls.
 */
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Keeps all rows and app parameters in static maps that every caller shares until clear empties
 * them, with nothing copied on put. query splits the field list into expressions and column names,
 * and gathers every property path those expressions, the sort keys and the filters read. rows then
 * turns each stored row into one candidate, or into one per entry row when the first such path
 * whose first segment holds a collection leads into an entry. It keeps the candidates that pass
 * every filter and sorts them with comparator. Last, it evaluates each expression on each row into
 * a new object.
 */
public final class StandInStore {

    private static final Map<String, List<DynamicObject>> ENTITIES = new HashMap<>();
    private static final Map<String, Object> APP_PARAMETERS = new HashMap<>();

    private static final Pattern CASE_WHEN = Pattern.compile(
            "(?i)case\\s+when\\s+(.+?)\\s+is\\s+null\\s+then\\s+(.+?)\\s+else\\s+(.+?)\\s+end");
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][\\w.]*");
    private static final Set<String> KEYWORDS = new LinkedHashSet<>(
            Arrays.asList("case", "when", "is", "null", "then", "else", "end"));

    private StandInStore() {
    }

    public static void put(String entity, DynamicObject... rows) {
        ENTITIES.computeIfAbsent(entity, e -> new ArrayList<>()).addAll(Arrays.asList(rows));
    }

    public static void setAppParameter(String appId, String name, Object value) {
        APP_PARAMETERS.put(appId + "/" + name, value);
    }

    public static Object getAppParameter(String appId, String name) {
        return APP_PARAMETERS.get(appId + "/" + name);
    }

    public static void clear() {
        ENTITIES.clear();
        APP_PARAMETERS.clear();
    }

    /**
     * The stored rows of an entity that pass every filter (null filters: all rows).
     */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (Row row : rows(entity, new ArrayList<>(), filters)) {
            found.add(row.header);
        }
        return found;
    }

    /**
     * Rows of an entity that pass every filter, ordered, with one column for each item of the
     * field list ("expression [[as] alias]").
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        List<String[]> items = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String field : fields.split(",")) {
            String[] item = parseItem(field.trim());
            items.add(item);
            paths.addAll(names(item[0]));
        }
        List<String[]> sortKeys = parseOrderBy(orderBy);
        for (String[] key : sortKeys) {
            paths.add(key[0]);
        }
        List<Row> rows = rows(entity, paths, filters);
        rows.sort(comparator(orderBy, Row::valueOf));
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Row row : rows) {
            DynamicObject out = new DynamicObject();
            for (String[] item : items) {
                out.set(item[1], row.eval(item[0]));
            }
            result.add(out);
        }
        return result;
    }

    /**
     * The column names of a field list.
     */
    public static List<String> columns(String fields) {
        List<String> columns = new ArrayList<>();
        for (String field : fields.split(",")) {
            columns.add(parseItem(field.trim())[1]);
        }
        return columns;
    }

    /**
     * The order "field [asc|desc], ..." gives (null or blank: none), on the values that valueOf
     * reads from a row.
     */
    public static <T> Comparator<T> comparator(String orderBy, BiFunction<T, String, Object> valueOf) {
        Comparator<T> comparator = (a, b) -> 0;
        for (String[] key : parseOrderBy(orderBy)) {
            Comparator<T> next = (a, b) -> compareForSort(valueOf.apply(a, key[0]), valueOf.apply(b, key[0]));
            comparator = comparator.thenComparing("desc".equalsIgnoreCase(key[1]) ? next.reversed() : next);
        }
        return comparator;
    }

    // {field, direction} pairs
    private static List<String[]> parseOrderBy(String orderBy) {
        List<String[]> keys = new ArrayList<>();
        if (orderBy != null) {
            for (String key : orderBy.split(",")) {
                String[] words = key.trim().split("\\s+");
                if (!words[0].isEmpty()) {
                    keys.add(new String[] {words[0], words.length > 1 ? words[1] : "asc"});
                }
            }
        }
        return keys;
    }

    /**
     * Equality as the platform compares: a reference by its id, "1"/"0" against a Boolean,
     * numbers by value, dates by time; null equals nothing.
     */
    public static boolean same(Object left, Object right) {
        Integer order = order(left, right);
        return order != null ? order == 0 : left != null && normalize(left, right).equals(normalize(right, left));
    }

    /**
     * The order of two values of a comparable kind, or null when they cannot be ordered.
     */
    public static Integer order(Object left, Object right) {
        if (left == null || right == null) {
            return null;
        }
        Object l = normalize(left, right);
        Object r = normalize(right, left);
        if (l instanceof Number && r instanceof Number) {
            return new BigDecimal(l.toString()).compareTo(new BigDecimal(r.toString()));
        }
        if (l instanceof Date && r instanceof Date) {
            return Long.compare(((Date) l).getTime(), ((Date) r).getTime());
        }
        if (l instanceof String && r instanceof String || l instanceof Boolean && r instanceof Boolean) {
            @SuppressWarnings("unchecked")
            Comparable<Object> comparable = (Comparable<Object>) l;
            return comparable.compareTo(r);
        }
        return null;
    }

    // nulls first, then as order gives
    private static int compareForSort(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Integer order = order(a, b);
        return order == null ? 0 : order;
    }

    private static Object normalize(Object value, Object other) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).get("id");
        }
        if (value instanceof String && other instanceof Boolean) {
            return "1".equals(value) ? Boolean.TRUE : "0".equals(value) ? Boolean.FALSE : value;
        }
        return value;
    }

    // {expression, column name}
    private static String[] parseItem(String item) {
        String expression;
        String rest;
        Matcher caseWhen = CASE_WHEN.matcher(item);
        if (caseWhen.lookingAt()) {
            expression = item.substring(0, caseWhen.end());
            rest = item.substring(caseWhen.end()).trim();
        } else {
            String[] words = item.split("\\s+", 2);
            expression = words[0];
            rest = words.length > 1 ? words[1].trim() : "";
        }
        if (rest.toLowerCase().startsWith("as ")) {
            rest = rest.substring(3).trim();
        }
        return new String[] {expression, rest.isEmpty() ? expression : rest};
    }

    // the property paths an expression reads
    private static List<String> names(String expression) {
        List<String> names = new ArrayList<>();
        Matcher matcher = NAME.matcher(expression.replaceAll("'[^']*'", ""));
        while (matcher.find()) {
            if (!KEYWORDS.contains(matcher.group().toLowerCase())) {
                names.add(matcher.group());
            }
        }
        return names;
    }

    // one row per stored row, or per entry row where a path goes through an entry
    private static List<Row> rows(String entity, List<String> paths, QFilter[] filters) {
        List<String> allPaths = new ArrayList<>(paths);
        if (filters != null) {
            for (QFilter filter : filters) {
                allPaths.addAll(filter.properties());
            }
        }
        List<Row> rows = new ArrayList<>();
        for (DynamicObject header : ENTITIES.getOrDefault(entity, new ArrayList<>())) {
            String entry = null;
            for (String path : allPaths) {
                String first = path.split("\\.")[0];
                if (header.get(first) instanceof DynamicObjectCollection) {
                    entry = first;
                    break;
                }
            }
            List<Row> candidates = new ArrayList<>();
            DynamicObjectCollection entryRows = entry == null ? null : (DynamicObjectCollection) header.get(entry);
            if (entryRows == null || entryRows.isEmpty()) {
                candidates.add(new Row(header, entry, null));
            } else {
                for (DynamicObject entryRow : entryRows) {
                    candidates.add(new Row(header, entry, entryRow));
                }
            }
            for (Row row : candidates) {
                if (filters == null || Arrays.stream(filters).allMatch(f -> f.test(row::valueOf))) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static final class Row {
        final DynamicObject header;
        final String entry;
        final DynamicObject entryRow;

        Row(DynamicObject header, String entry, DynamicObject entryRow) {
            this.header = header;
            this.entry = entry;
            this.entryRow = entryRow;
        }

        // a property path through references; one ending on a reference gives its id
        Object valueOf(String path) {
            String[] segments = path.split("\\.");
            Object current = header;
            int i = 0;
            if (segments[0].equals(entry)) {
                current = entryRow;
                i = 1;
            }
            for (; i < segments.length; i++) {
                if (!(current instanceof DynamicObject)) {
                    return null;
                }
                current = ((DynamicObject) current).get(segments[i]);
            }
            return current instanceof DynamicObject ? ((DynamicObject) current).get("id") : current;
        }

        Object eval(String expression) {
            if (expression.startsWith("'")) {
                return expression.substring(1, expression.length() - 1);
            }
            if ("null".equalsIgnoreCase(expression)) {
                return null;
            }
            if (expression.startsWith("(") && expression.endsWith(")")) {
                BigDecimal sum = BigDecimal.ZERO;
                for (String term : expression.substring(1, expression.length() - 1).split("\\+")) {
                    Object value = eval(term.trim());
                    sum = value == null ? sum : sum.add(new BigDecimal(value.toString()));
                }
                return sum;
            }
            Matcher caseWhen = CASE_WHEN.matcher(expression);
            if (caseWhen.matches()) {
                return eval(caseWhen.group(1)) == null ? eval(caseWhen.group(2)) : eval(caseWhen.group(3));
            }
            return valueOf(expression);
        }
    }
}
