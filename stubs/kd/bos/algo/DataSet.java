/*
 * Stand-in for the host platform (kd.bos), which no registry serves: a result set of named
 * columns held in memory, with the join, group-by, union and order-by the callers use.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.StandInStore;

public class DataSet implements AutoCloseable {

    private final List<String> columns;
    private final List<DynamicObject> rows;

    /**
     * The stand-in's own: a set of rows whose values are named by the columns.
     */
    public DataSet(List<String> columns, List<DynamicObject> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    /**
     * The stand-in's own: the rows.
     */
    public List<DynamicObject> rows() {
        return rows;
    }

    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType joinType) {
        return new JoinDataSet(this, right, joinType);
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    /**
     * The other set's rows follow, their columns taken by position.
     */
    public DataSet union(DataSet other) {
        List<DynamicObject> all = new ArrayList<>(rows);
        for (DynamicObject row : other.rows) {
            DynamicObject out = new DynamicObject();
            for (int i = 0; i < columns.size(); i++) {
                out.set(columns.get(i), row.get(other.columns.get(i)));
            }
            all.add(out);
        }
        return new DataSet(columns, all);
    }

    public DataSet orderBy(String[] fields) {
        List<DynamicObject> sorted = new ArrayList<>(rows);
        sorted.sort(StandInStore.comparator(String.join(",", fields), DynamicObject::get));
        return new DataSet(columns, sorted);
    }

    @Override
    public void close() {
    }

    public static class JoinDataSet {
        private final DataSet left;
        private final DataSet right;
        private final JoinType joinType;
        private String leftField;
        private String rightField;
        private String[] selectFields;

        JoinDataSet(DataSet left, DataSet right, JoinType joinType) {
            this.left = left;
            this.right = right;
            this.joinType = joinType;
        }

        public JoinDataSet on(String leftField, String rightField) {
            this.leftField = leftField;
            this.rightField = rightField;
            return this;
        }

        public JoinDataSet select(String... fields) {
            this.selectFields = fields;
            return this;
        }

        public DataSet finish() {
            List<DynamicObject> joined = new ArrayList<>();
            for (DynamicObject leftRow : left.rows) {
                List<DynamicObject> matches = new ArrayList<>();
                for (DynamicObject rightRow : right.rows) {
                    if (StandInStore.same(leftRow.get(leftField), rightRow.get(rightField))) {
                        matches.add(rightRow);
                    }
                }
                if (matches.isEmpty() && joinType == JoinType.LEFT) {
                    matches.add(new DynamicObject());
                }
                for (DynamicObject rightRow : matches) {
                    DynamicObject out = new DynamicObject();
                    for (String field : selectFields) {
                        out.set(field, left.columns.contains(field) ? leftRow.get(field) : rightRow.get(field));
                    }
                    joined.add(out);
                }
            }
            return new DataSet(Arrays.asList(selectFields), joined);
        }
    }

    public static class GroupbyDataSet {
        private final DataSet source;
        private final String[] groupFields;
        private String sumField;

        GroupbyDataSet(DataSet source, String[] groupFields) {
            this.source = source;
            this.groupFields = groupFields;
        }

        public GroupbyDataSet sum(String field) {
            this.sumField = field;
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
            for (DynamicObject row : source.rows) {
                List<Object> key = new ArrayList<>();
                for (String field : groupFields) {
                    key.add(row.get(field));
                }
                DynamicObject group = groups.computeIfAbsent(key, k -> {
                    DynamicObject out = new DynamicObject();
                    for (String field : groupFields) {
                        out.set(field, row.get(field));
                    }
                    out.set(sumField, null);
                    return out;
                });
                BigDecimal amount = row.getBigDecimal(sumField);
                if (amount != null) {
                    BigDecimal sum = group.getBigDecimal(sumField);
                    group.set(sumField, sum == null ? amount : sum.add(amount));
                }
            }
            List<String> columns = new ArrayList<>(Arrays.asList(groupFields));
            columns.add(sumField);
            return new DataSet(columns, new ArrayList<>(groups.values()));
        }
    }
}
