package kd.tmc.mon.mobile.example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.StandInStore;
import kd.tmc.mon.mobile.business.AccountBalanceHelper;
import kd.tmc.mon.mobile.business.AmountHandler;
import kd.tmc.mon.mobile.business.CdmBillHelper;
import kd.tmc.mon.mobile.business.PieModel;

/**
 * The caller's part: fills the host platform's stand-in store with two orgs, two currencies with
 * a rate, a user setting, two bank accounts with balances and two receivable bills, then prints
 * the balance total, the balances by currency and the receivable-bill shares.
 */
public class Example {

    public static void main(String[] args) {
        DynamicObject cny = row("id", 1L, "name", "人民币", "number", "CNY", "sign", "¥", "amtprecision", 2);
        DynamicObject usd = row("id", 2L, "name", "美元", "number", "USD", "sign", "$", "amtprecision", 2);
        DynamicObject table = row("id", 100L);
        DynamicObject head = row("id", 10L, "name", "总部");
        DynamicObject branch = row("id", 20L, "name", "分公司");
        StandInStore.put("bd_currency", cny, usd);
        // The rate turns USD (orgcur) into CNY (cur) in table 100, the same table the user setting
        // names; it took effect thirty days back, so it is in force today.
        StandInStore.put("bd_exrate_tree", row("id", 1L, "exctable", table, "orgcur", usd, "cur", cny,
                "excval", new BigDecimal("7"), "enable", true, "effectdate", day(-30)));
        // User 7 sees amounts in CNY, converted with table 100 and shown in unit E, the yuan, with
        // no scaling.
        StandInStore.put("mon_usersetting", row("id", 1L, "user", 7L, "org", head, "currency", cny, "exratetable", table, "unit", "E"));
        DynamicObject headAccount = account(1001L, head);
        DynamicObject branchAccount = account(1002L, branch);
        StandInStore.put("bei_bankbalance", balance(headAccount, cny, "1000"), balance(branchAccount, usd, "200"));
        StandInStore.put("cdm_receivablebill", bill(head, cny, "500", day(10)), bill(head, usd, "50", day(-5)));
        // The handler and the helpers read the current user's setting, so the user id has to be
        // set before any of the calls below.
        RequestContext.get().setCurrUserId(7L);

        Set<Long> orgIds = new HashSet<>(Arrays.asList(10L, 20L));
        AmountHandler amountHandler = AmountHandler.getAmountHandler();
        System.out.println("Balance total: " + amountHandler.formatAmount(AccountBalanceHelper.getSumMoney(orgIds)));
        for (PieModel slice : AccountBalanceHelper.groupAccountBalances(orgIds, "currency")) {
            // Each slice prints twice: once converted into the user's currency and once in its own
            // currency with its own sign at two places, e.g. 美元 as 1400 and as $200.
            System.out.println("  " + slice.getName() + ": " + amountHandler.formatAmount(slice.getAmount())
                    + " (" + amountHandler.formatAmount(slice.getSign(), 2, slice.getCurrencyAmount()) + ")");
        }
        // The map holds undueAmount, overdueAmount and their percentage rates, all in the user's
        // currency.
        Map<String, BigDecimal> bills = CdmBillHelper.getRecBillExpireAmount(orgIds);
        System.out.println("Receivable bills not yet due: " + amountHandler.formatAmount(bills.get("undueAmount"))
                + " (" + bills.get("undueRate") + "%), due: " + amountHandler.formatAmount(bills.get("overdueAmount"))
                + " (" + bills.get("overdueRate") + "%)");
    }

    /**
     * Registers the account in bd_accountbanks as a side effect and returns it, so the balance
     * rows can point at the same object.
     */
    private static DynamicObject account(long id, DynamicObject org) {
        DynamicObject account = row("id", id, "company", org, "bankaccountnumber", "62" + id, "acctstatus", "normal",
                "issetbankinterface", true, "finorgtype", "0", "enable", true);
        StandInStore.put("bd_accountbanks", account);
        return account;
    }

    /**
     * The balance takes its company from the account, so the row belongs to the account's org; it
     * is dated yesterday, so it is the latest balance and not a future one.
     */
    private static DynamicObject balance(DynamicObject account, DynamicObject currency, String amount) {
        return row("company", account.get("company"), "accountbank", account, "currency", currency,
                "amount", new BigDecimal(amount), "bizdate", day(-1));
    }

    /**
     * Status B, draft status registered and rptype receivebill are the values under which a
     * receivable bill counts in the shares.
     */
    private static DynamicObject bill(DynamicObject org, DynamicObject currency, String amount, Date expires) {
        return row("company", org, "currency", currency, "amount", new BigDecimal(amount), "draftbillexpiredate", expires,
                "billstatus", "B", "draftbillstatus", "registered", "rptype", "receivebill");
    }

    /**
     * Shifts the present moment by whole days and keeps the time of day, unlike a date truncated
     * to midnight.
     */
    private static Date day(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * Builds a row from alternating key and value arguments. Nothing is converted, so amounts must
     * already be BigDecimal, and an odd count fails on the last key with an index out of bounds.
     */
    private static DynamicObject row(Object... keyValues) {
        DynamicObject row = new DynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }
}
