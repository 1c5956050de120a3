/*
 * Stand-in for the host platform (kd.bos), which no registry serves: a query condition
 * "property cp value" with and/or chains, evaluated by the stand-in store on a row.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.standin.StandInStore;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    // {"and" or "or", QFilter}, applied left to right
    private final List<Object[]> chain = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        chain.add(new Object[] {"and", new QFilter(property, cp, value)});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        chain.add(new Object[] {"or", new QFilter(property, cp, value)});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * The stand-in's own: the properties this filter and its chain read.
     */
    public List<String> properties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        for (Object[] link : chain) {
            properties.addAll(((QFilter) link[1]).properties());
        }
        return properties;
    }

    /**
     * The stand-in's own: whether the row whose property values the function gives passes.
     */
    public boolean test(Function<String, Object> valueOf) {
        boolean result = matches(valueOf.apply(property));
        for (Object[] link : chain) {
            boolean next = ((QFilter) link[1]).test(valueOf);
            result = "and".equals(link[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean matches(Object left) {
        switch (cp) {
            case "=":
                return StandInStore.same(left, value);
            case "!=":
                return left != null && !StandInStore.same(left, value);
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return values.stream().anyMatch(v -> StandInStore.same(left, v));
            default:
                Integer order = StandInStore.order(left, value);
                if (order == null) {
                    return false;
                }
                switch (cp) {
                    case "<":
                        return order < 0;
                    case "<=":
                        return order <= 0;
                    case ">":
                        return order > 0;
                    case ">=":
                        return order >= 0;
                    default:
                        throw new IllegalArgumentException("unknown compare operator: " + cp);
                }
        }
    }
}
