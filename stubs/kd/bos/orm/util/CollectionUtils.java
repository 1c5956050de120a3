/*
 * Stand-in for the host platform (kd.bos), which no registry serves: collection helpers, handed
 * on to Apache Commons Collections.
 */
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return org.apache.commons.collections4.CollectionUtils.isEmpty(collection);
    }
}
