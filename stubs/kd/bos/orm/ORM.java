/*
 * Stand-in for the host platform (kd.bos), which no registry serves: the object-relational
 * query entry, answered from the stand-in store.
 */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.StandInStore;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return StandInStore.query(entityName, selectFields, filters, orderBys);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        return new DynamicObjectCollection(dataSet.rows());
    }
}
