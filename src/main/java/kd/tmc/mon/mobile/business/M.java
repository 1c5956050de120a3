package kd.tmc.mon.mobile.business;

import java.util.Collection;
import java.util.stream.Collectors;

public class M {

    /**
     * The items' text joined by the separator.
     */
    public static String join(Collection<?> items, String separator) {
        return items.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
