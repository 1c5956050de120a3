/*
 * Stand-in for the host platform (kd.bos), which no registry serves: queries on entities,
 * answered from the stand-in store.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.StandInStore;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return StandInStore.query(entityName, selectFields, filters, null);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return new DataSet(StandInStore.columns(selectFields),
                StandInStore.query(entityName, selectFields, filters, orderBys));
    }

    /**
     * A limit of -1 returns every key.
     */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int limit) {
        List<Object> keys = new ArrayList<>();
        for (DynamicObject row : StandInStore.query(entityName, "id", filters, orderBys)) {
            if (limit >= 0 && keys.size() >= limit) {
                break;
            }
            keys.add(row.get("id"));
        }
        return keys;
    }
}
