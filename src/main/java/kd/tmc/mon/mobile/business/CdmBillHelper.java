/*
 * Builds draft-bill dashboard figures for a set of companies. Two private queries load receivable
 * or payable bills with bill status B or C, their currency and any fields the caller names. If any
 * bill currency has no exchange rate, they throw a MONException naming those currencies. The
 * public methods then use one AmountHandler per call to pass it into the query, convert each
 * amount to the target currency and add the amounts up. The expiry splits also apply the handler's
 * unit conversion and turn the two sums into percentage shares.
 */
package kd.tmc.mon.mobile.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.mon.mobile.business.exception.MONErrorCodeBox;
import kd.tmc.mon.mobile.business.exception.MONException;
import kd.tmc.mon.mobile.utils.DateUtils;

public class CdmBillHelper {
    /**
     * @Description 根据组织id（多个）查询应收票据
     * @return : DynamicObjectCollection
     */
    private static DynamicObjectCollection queryReceivableBills(Set<Long> orgIds, AmountHandler amountHandler, String otherSelectFields) {
        String entityName = "cdm_receivablebill";
        // 提取公共查询字段
        Set<String> selectFieldSet = new HashSet<>();
        // A set is used so that "currency", which the rate check below needs, appears only once
        // even if the caller also lists it. The caller's comma-separated list is split as given.
        selectFieldSet.add("currency");
        if (!StringUtils.isEmpty(otherSelectFields)) {
            selectFieldSet.addAll(Arrays.asList(otherSelectFields.split(",")));
        }
        String selectFields = String.join(",", selectFieldSet);
        // Loads only bills of the given companies that are in draft state registered, pledged or
        // collocated and are on the receiving side.
        QFilter[] filters = new QFilter[]{
                new QFilter("company", "in", orgIds),
                new QFilter("billstatus", "in", new String[]{"B", "C"}),
                new QFilter("draftbillstatus", "in", new String[]{"registered", "pledged", "collocated"}),
                new QFilter("rptype", "=", "receivebill")
        };
        DynamicObjectCollection receivableBills = QueryServiceHelper.query(entityName, selectFields, filters);
        // 判断是否有汇率未维护
        Set<Long> srcCurrencyIds = receivableBills.stream().map(v -> v.getLong("currency")).collect(Collectors.toSet());
        // Every distinct currency is checked before any amount is converted, so one missing rate
        // fails the whole request instead of producing a partial figure.
        List<String> errCurrencyNames = amountHandler.verifyExchangeRate(srcCurrencyIds);
        if (!errCurrencyNames.isEmpty()) {
            throw new MONException(MONErrorCodeBox.NO_EXCHANGE_RATE, errCurrencyNames);
        }

        return receivableBills;
    }

    /**
     * @Description 根据组织id（多个）查询应付票据
     * @return : DynamicObjectCollection
     */
    private static DynamicObjectCollection queryPayableBills(Set<Long> orgIds, AmountHandler amountHandler, String otherSelectFields) {
        String entityName = "cdm_payablebill";
        // 提取公共查询字段
        Set<String> selectFieldSet = new HashSet<>();
        // Builds the select list the same way as the receivable query, so "currency" is always
        // fetched once.
        selectFieldSet.add("currency");
        if (!StringUtils.isEmpty(otherSelectFields)) {
            selectFieldSet.addAll(Arrays.asList(otherSelectFields.split(",")));
        }
        String selectFields = String.join(",", selectFieldSet);
        // Unlike receivables, payable bills are limited to the registered draft state.
        QFilter[] filters = new QFilter[]{
                new QFilter("company", "in", orgIds),
                new QFilter("billstatus", "in", new String[]{"B", "C"}),
                new QFilter("draftbillstatus", "in", new String[]{"registered"}),
                new QFilter("rptype", "=", "paybill")
        };
        DynamicObjectCollection payableBills = QueryServiceHelper.query(entityName, selectFields, filters);
        // 判断是否有汇率未维护
        Set<Long> srcCurrencyIds = payableBills.stream().map(v -> v.getLong("currency")).collect(Collectors.toSet());
        List<String> errCurrencyNames = amountHandler.verifyExchangeRate(srcCurrencyIds);
        if (!errCurrencyNames.isEmpty()) {
            throw new MONException(MONErrorCodeBox.NO_EXCHANGE_RATE, errCurrencyNames);
        }
        return payableBills;
    }

    /**
     * 应付票据到期占比
     */
    public static Map<String, BigDecimal> getPayBillExpireAmount(Set<Long> orgIds) {
        AmountHandler amountHandler = AmountHandler.getAmountHandler();
        DynamicObjectCollection payableBills = queryPayableBills(orgIds, amountHandler, "amount,draftbillexpiredate");
        // Returns null, not an empty map, when no payable bill matches. Callers must check for
        // that before reading the keys.
        if (payableBills == null || payableBills.isEmpty()) {
            return null;
        }
        // 区分未付与未来
        Date currentDate = DateUtils.getCurrentDate();
        List<DynamicObject> unPayBills = new ArrayList<>();
        List<DynamicObject> futureBills = new ArrayList<>();
        for (DynamicObject payableBill : payableBills) {
            Date draftbillexpiredate = payableBill.getDate("draftbillexpiredate");
            draftbillexpiredate = DateUtils.truncateDate(draftbillexpiredate);
            // A bill whose truncated expiry date is null goes into neither list and adds to no
            // sum.
            if (draftbillexpiredate != null) {
                // Bills expiring strictly after today go into unPayBills. Bills expiring today or
                // earlier go into futureBills, and the result keys follow these lists.
                if (draftbillexpiredate.compareTo(currentDate) > 0) {
                    unPayBills.add(payableBill);
                } else {
                    futureBills.add(payableBill);
                }
            }
        }
        // Each bill is converted to the target currency before summing. The unit conversion below
        // runs once per total, not once per bill.
        Function<DynamicObject, BigDecimal> fn = v -> amountHandler.convertByCurrency(v.getLong("currency"), v.getBigDecimal("amount"));
        BigDecimal unPayAmount = unPayBills.stream().map(fn).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal futureAmount = futureBills.stream().map(fn).reduce(BigDecimal.ZERO, BigDecimal::add);
        // 计量单位转换
        unPayAmount = amountHandler.convertByUnit(unPayAmount);
        futureAmount = amountHandler.convertByUnit(futureAmount);
        // 计算占比
        BigDecimal totalAmount = unPayAmount.add(futureAmount);
        // The first share is rounded half up to two places and the second is 100 minus it, so the
        // two always add to exactly 100. For example, amounts 1 and 2 give 33.33 and 66.67. With a
        // zero total, unPayRate is 0 and futureRate is 100.
        BigDecimal unPayRate = totalAmount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : unPayAmount.multiply(new BigDecimal("100")).divide(totalAmount, 2, RoundingMode.HALF_UP);
        BigDecimal futureRate = new BigDecimal("100").subtract(unPayRate);
        Map<String, BigDecimal> result = new HashMap<>();
        result.put("unPayAmount", unPayAmount);
        result.put("futureAmount", futureAmount);
        result.put("totalAmount", totalAmount);
        result.put("unPayRate", unPayRate);
        result.put("futureRate", futureRate);
        return result;
    }

    /**
     * 应收票据到期占比
     */
    public static Map<String, BigDecimal> getRecBillExpireAmount(Set<Long> orgIds) {
        AmountHandler amountHandler = AmountHandler.getAmountHandler();
        DynamicObjectCollection receivableBills = queryReceivableBills(orgIds, amountHandler, "amount,draftbillexpiredate");
        if (receivableBills == null || receivableBills.isEmpty()) {
            // Returns null when no receivable bill matches, the same as the payable split.
            return null;
        }
        // 区分未到期与到期
        Date tomorrow = DateUtils.getNextDay(DateUtils.getCurrentDate(), 1);
        List<DynamicObject> undueBills = new ArrayList<>();
        List<DynamicObject> overdueBills = new ArrayList<>();
        for (DynamicObject receivableBill : receivableBills) {
            Date draftbillexpiredate = receivableBill.getDate("draftbillexpiredate");
            draftbillexpiredate = DateUtils.truncateDate(draftbillexpiredate);
            if (draftbillexpiredate != null) {
                if (draftbillexpiredate.compareTo(tomorrow) >= 0) {
                    undueBills.add(receivableBill);
                } else {
                    overdueBills.add(receivableBill);
                }
            }
        }
        Function<DynamicObject, BigDecimal> fn = v -> amountHandler.convertByCurrency(v.getLong("currency"), v.getBigDecimal("amount"));
        BigDecimal undueAmount = undueBills.stream().map(fn).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal overdueAmount = overdueBills.stream().map(fn).reduce(BigDecimal.ZERO, BigDecimal::add);
        // 计量单位转换
        undueAmount = amountHandler.convertByUnit(undueAmount);
        overdueAmount = amountHandler.convertByUnit(overdueAmount);
        // 计算占比
        BigDecimal totalAmount = undueAmount.add(overdueAmount);
        // Uses the same rounding as the payable split. undueRate has two decimals and overdueRate
        // takes the remainder to 100.
        BigDecimal undueRate = totalAmount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : undueAmount.multiply(new BigDecimal("100")).divide(totalAmount, 2, RoundingMode.HALF_UP);
        BigDecimal overdueRate = new BigDecimal("100").subtract(undueRate);
        Map<String, BigDecimal> result = new HashMap<>();
        result.put("undueAmount", undueAmount);
        result.put("overdueAmount", overdueAmount);
        result.put("totalAmount", totalAmount);
        result.put("undueRate", undueRate);
        result.put("overdueRate", overdueRate);
        return result;
    }

    /**
     * 计算应收票据金额合计
     */
    public static BigDecimal sumMoneyBill(Set<Long> orgIds) {
        AmountHandler amountHandler = AmountHandler.getAmountHandler();
        // Only amount is needed besides currency. This total gets neither an expiry split nor the
        // unit conversion.
        DynamicObjectCollection receivableBills = queryReceivableBills(orgIds, amountHandler, "amount");
        // An empty result gives zero rather than null, unlike the expiry methods.
        if (receivableBills.isEmpty()) {
            return BigDecimal.ZERO;
        }

        return diffCurrencySumMoney(receivableBills, amountHandler);
    }


    /**
     * 多币别汇总，统一到目标币别
     */
    private static BigDecimal diffCurrencySumMoney(Collection<DynamicObject> bills, AmountHandler amountHandler) {
        // Amounts are grouped by currency first so each currency total is converted once. For
        // example, bills of 100 and 50 in one currency and 20 in another become two entries, 150
        // and 20, and the two converted values are added.
        BigDecimal sumTotalMoney = BigDecimal.ZERO;
        if (bills == null || bills.isEmpty()) {
            return sumTotalMoney;
        }
        HashMap<Long, BigDecimal> currencyMoneyMap = new HashMap<>();
        for (DynamicObject bill : bills) {
            //按币种汇总金额
            long currencyId = bill.getLong("currency");
            // Bills with currency id 0 are skipped, so their amounts are left out of the sum and
            // out of the rate check.
            if (currencyId == 0) {
                continue;
            }
            BigDecimal sumMoney = currencyMoneyMap.get(currencyId);
            if (sumMoney == null) {
                currencyMoneyMap.put(currencyId, bill.getBigDecimal("amount"));
            } else {
                currencyMoneyMap.put(currencyId, sumMoney.add(bill.getBigDecimal("amount")));
            }
        }

        // 检查有没有维护汇率
        List<String> errCurrencyNames = amountHandler.verifyExchangeRate(currencyMoneyMap.keySet());
        // Rates are verified for the grouped currencies before any conversion. A missing rate
        // throws with the currency names, so no partial sum is returned.
        if (!errCurrencyNames.isEmpty()) {
            throw new MONException(MONErrorCodeBox.NO_EXCHANGE_RATE, errCurrencyNames);
        }
        for (Map.Entry<Long, BigDecimal> entry : currencyMoneyMap.entrySet()) {
            long srcCurrencyId = entry.getKey();
            BigDecimal totalMoney = currencyMoneyMap.get(srcCurrencyId);
            totalMoney = amountHandler.convertByCurrency(srcCurrencyId, totalMoney);
            sumTotalMoney = sumTotalMoney.add(totalMoney);
        }

        return sumTotalMoney;
    }
}
