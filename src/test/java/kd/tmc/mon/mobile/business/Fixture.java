package kd.tmc.mon.mobile.business;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.StandInStore;
import kd.tmc.mon.mobile.utils.DateUtils;

/**
 * Shared rows: CNY, USD (7 CNY) and EUR (no rate); user 7 (CNY, unit yuan, org 10) and user 8
 * (USD, unit ten thousand, org 20); two orgs; accounts 1001 (org 10, bank interface), 1002 (org 10,
 * cash side), 1003 (org 20, closing, bank interface), 1004 (org 20, settlement centre), 1005
 * (closed); their balances, by default 470 CNY in all.
 */
final class Fixture {

    /**
     * Reassigned on every load; tests read and change them.
     */
    static DynamicObject cny, usd, eur, table, org10, org20;
    static DynamicObject acct1001, acct1002, acct1003, acct1004;
    /**
     * Shared counter for ids and modify-time minutes; it restarts at 0 on each load, so the same
     * values come back in every test.
     */
    private static long minutes;

    static void load() {
        StandInStore.clear();
        RequestContext.get().setCurrUserId(7L);
        minutes = 0;
        cny = currency(1L, "人民币", "CNY", "¥");
        usd = currency(2L, "美元", "USD", "$");
        eur = currency(3L, "欧元", "EUR", "€");
        table = row("id", 100L);
        // USD to CNY is 6.5 long ago, 7 since yesterday, 9 today but disabled, and 8 from two days
        // ahead, so today's rate is 7. CNY to USD is 0.14, and EUR has no rate.
        StandInStore.put("bd_exrate_tree", rate(usd, cny, "6.5", day(-30), true), rate(usd, cny, "7", day(-1), true),
                rate(usd, cny, "9", day(0), false), rate(usd, cny, "8", day(2), true), rate(cny, usd, "0.14", day(-1), true));
        org10 = row("id", 10L, "name", "总部");
        org20 = row("id", 20L, "name", "分公司");
        StandInStore.put("mon_usersetting",
                row("id", 1L, "user", 7L, "org", org10, "currency", cny, "exratetable", table, "unit", "E"),
                row("id", 2L, "user", 8L, "org", org20, "currency", usd, "exratetable", table, "unit", "B"));
        DynamicObject icbc = row("id", 601L, "name", "工商银行");
        // Branches 501 and 503 belong to category 601; 502 and 504 have none.
        DynamicObject bank501 = row("id", 501L, "name", "工行一支行", "bank_cate", icbc);
        DynamicObject bank502 = row("id", 502L, "name", "招商银行");
        DynamicObject bank503 = row("id", 503L, "name", "工行二支行", "bank_cate", icbc);
        DynamicObject bank504 = row("id", 504L, "name", "结算中心");
        StandInStore.put("bd_finorginfo", bank501, bank502, bank503, bank504);
        acct1001 = account(1001L, org10, bank501, true, "0", "normal");
        acct1002 = account(1002L, org10, bank502, false, "0", "normal");
        acct1003 = account(1003L, org20, bank503, true, "0", "closing");
        acct1004 = account(1004L, org20, bank504, false, "1", "normal");
        // A closed account of org 10 that is not kept in a field.
        account(1005L, org10, bank501, true, "0", "closed");
        // 1001 CNY has 100 three days back, 150 yesterday (the latest) and 999 tomorrow; 1004's 30
        // is a settlement-centre balance.
        StandInStore.put("bei_bankbalance", bei(acct1001, cny, "100", -3), bei(acct1001, cny, "150", -1),
                bei(acct1001, cny, "999", 1), bei(acct1001, usd, "10", -1), bei(acct1003, cny, "200", -2),
                bei(acct1004, cny, "30", -1));
        // 1001 has a cash-side 77 as well, even though it has a bank interface.
        StandInStore.put("cas_accountbalance", cas(acct1002, "40", -5), cas(acct1002, "50", -1), cas(acct1001, "77", -1));
    }

    static DynamicObject row(Object... keyValues) {
        DynamicObject row = new DynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object value = keyValues[i + 1];
            // amounts and rates are given as text
            row.set(key, value instanceof String && key.matches(".*(amount|balance|excval)") ? new BigDecimal((String) value) : value);
        }
        return row;
    }

    static void assertAmount(String expected, Object actual) {
        // Comparing after stripTrailingZeros makes 470.00 equal to 470, but it needs a BigDecimal;
        // any other type fails with a cast error.
        assertEquals(expected, ((BigDecimal) actual).stripTrailingZeros().toPlainString());
    }

    static DynamicObjectCollection entries(DynamicObject... rows) {
        return new DynamicObjectCollection(Arrays.asList(rows));
    }

    static void param(String name, Object value) {
        StandInStore.setAppParameter("mon", name, value);
    }

    static Date day(int days) {
        // Counts from today's midnight, so dates with the same offset compare equal within a test.
        return DateUtils.getNextDay(DateUtils.getCurrentDate(), days);
    }

    static Date date(String text) {
        try {
            // Parsed at midnight in the default time zone; bad text becomes an unchecked
            // IllegalArgumentException.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /**
     * A bank-journal line of the account.
     */
    static DynamicObject journal(DynamicObject account, String bookDate, DynamicObject currency, String debit, String credit) {
        // row turns the debit and credit text into BigDecimal; the counter supplies both the id
        // and the counterpart account number.
        return row("id", ++minutes, "org", account.get("company"), "accountbank", account,
                "bookdate", date(bookDate), "currency", currency,
                "debitamount", debit, "creditamount", credit, "isinternal", false, "oppacctnumber", "99" + minutes);
    }

    private static DynamicObject currency(long id, String name, String number, String sign) {
        DynamicObject currency = row("id", id, "name", name, "number", number, "sign", sign, "amtprecision", 2);
        StandInStore.put("bd_currency", currency);
        return currency;
    }

    private static DynamicObject rate(DynamicObject from, DynamicObject to, String value, Date date, boolean enable) {
        // Every rate sits in the shared table 100, with orgcur as the source currency and cur as
        // the target.
        return row("id", ++minutes, "exctable", table, "orgcur", from, "cur", to, "excval", value, "enable", enable,
                "effectdate", date);
    }

    private static DynamicObject account(long id, DynamicObject org, DynamicObject bank, boolean bankInterface,
            String finOrgType, String status) {
        DynamicObject account = row("id", id, "company", org, "bank", bank, "bankaccountnumber", "62" + id,
                "name", "账户" + id, "acctstatus", status, "issetbankinterface", bankInterface, "finorgtype", finOrgType,
                "enable", true);
        StandInStore.put("bd_accountbanks", account);
        return account;
    }

    private static DynamicObject bei(DynamicObject account, DynamicObject currency, String amount, int days) {
        return row("company", account.get("company"), "accountbank", account, "currency", currency, "amount", amount,
                "valibalance", amount, "bizdate", day(days), "modifytime", new Date(day(days).getTime() + ++minutes * 60000));
    }

    private static DynamicObject cas(DynamicObject account, String amount, int days) {
        // Cash-side rows are always CNY and point at org and bankaccount rather than company and
        // accountbank.
        return row("org", account.get("company"), "bankaccount", account, "currency", cny, "amount", amount,
                "bookdate", day(days));
    }
}
