/*
 * Stand-in for the host platform (kd.bos), which no registry serves: the cached load of whole
 * rows, answered from the stand-in store.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.StandInStore;

public class BusinessDataServiceHelper {

    /**
     * The rows that pass the filters (null: all rows) by their id, with their references as rows.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : StandInStore.find(entityName, filters)) {
            rows.put(row.get("id"), row);
        }
        return rows;
    }
}
