/*
 * Reads exchange-rate rows from bd_exrate_tree for one rate table and one target currency,
 * covering many source currencies at once. Only enabled rows are read, and when a date is given,
 * only rows effective on or before that date. Rows are sorted by effective date descending, so the
 * newest applicable rate of each source currency comes before older ones. All matching rows are
 * returned, and choosing one per orgcur is left to the caller.
 */
package kd.tmc.mon.mobile.business;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ExchangeRateDataHelper {


    public static List<DynamicObject> getExchangeRateDys(Long exchangeTableID, List<Long> sourceCurrencyIDs, Long targetCurrencyID, Date date){
        ORM orm = ORM.create();
        // 过滤条件
        List<QFilter> filterList = new ArrayList<>();
        // 1.汇率表条件
        QFilter exchangeTableFilter = new QFilter("exctable", "=", exchangeTableID);
        filterList.add(exchangeTableFilter);
        // 2.源币条件
        QFilter sourceCurrencyFilter = new QFilter("orgcur", "in", sourceCurrencyIDs);
        filterList.add(sourceCurrencyFilter);
        // 3.目标币别条件
        QFilter targetCurrencyFilter = new QFilter("cur", "=", targetCurrencyID);
        filterList.add(targetCurrencyFilter);
        // 4.生效状态条件
        QFilter targetEnableFilter = new QFilter("enable", "=", "1");
        // Rows not flagged "1" in enable are excluded, whatever their date.
        filterList.add(targetEnableFilter);
        // 5.有效日期条件
        if(date != null){
            QFilter dateFilter = new QFilter("effectdate", "<=", date);
            filterList.add(dateFilter);
        }
        // 组装查询字段
        String selectFields = "id,orgcur,precision,excval,indirectexrate";
        // 组装排序字段
        String orderBys = "effectdate desc";
        // 转换为filter数组
        QFilter[] filters = new QFilter[filterList.size()];
        // The QFilter list is copied into an array because the query takes a filter array.
        for(int i = 0; i < filterList.size(); i++){
            filters[i] = filterList.get(i);
        }

        // 执行查询，获取汇率
        return orm.query("bd_exrate_tree",selectFields,filters,orderBys);
    }
}
