/*
 * Stand-in for the host platform (kd.bos), which no registry serves: a list of rows, used for
 * query results and for the entry rows of an entity.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(Collection<DynamicObject> rows) {
        super(rows);
    }
}
