/*
 * Stand-in for the host platform (kd.bos), which no registry serves: base-data services,
 * answered from the stand-in store.
 */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.StandInStore;

public class BaseDataServiceHelper {

    /**
     * The excval of the latest enabled bd_exrate_tree row of the table and currency pair dated on
     * or before the date; null when there is none.
     */
    public static BigDecimal getExchangeRate(long exRateTableId, long sourceCurrencyId, long targetCurrencyId, Date date) {
        QFilter[] filters = {new QFilter("exctable", "=", exRateTableId), new QFilter("orgcur", "=", sourceCurrencyId),
                new QFilter("cur", "=", targetCurrencyId), new QFilter("enable", "=", "1"),
                new QFilter("effectdate", "<=", date)};
        DynamicObjectCollection rates = StandInStore.query("bd_exrate_tree", "excval", filters, "effectdate desc");
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("excval");
    }

    /**
     * The plainest stand-in for the platform's sharing rules: the rows whose company is one of
     * the orgs.
     */
    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeShared) {
        // entityName and includeShared are ignored here, whereas the platform applies the entity's
        // sharing rules.
        return new QFilter("company", "in", orgIds);
    }
}
