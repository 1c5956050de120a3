/*
 * Checks FundFlowHelper's fund-flow queries against rows put into StandInStore. setUp fills March
 * bank journals and bank transaction details, plus rows dated outside March, and each test reads
 * them through one query, sometimes after replacing an entity's rows. The data is chosen so that
 * each rule shows up as an amount that is present or missing. April rows fall outside the period,
 * and journals with an internal counter account or on account 1001 drop out of some results. USD
 * counts at 7 to CNY.
 */
package kd.tmc.mon.mobile.business;

import static kd.tmc.mon.mobile.business.Fixture.*;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.StandInStore;
import kd.tmc.mon.mobile.business.exception.MONException;

/**
 * Org 10's March 2026: transaction details of bank-side account 1001 and journal lines of
 * cash-side account 1002; 621001 and 621002 are the company's own account numbers.
 */
public class FundFlowHelperTest {

    /**
     * These are the period bounds. The 04-02 journal and the 04-05 detail fall at or after april,
     * so every March result below leaves them out.
     */
    private final Date march = date("2026-03-01");
    private final Date april = date("2026-04-01");
    private DynamicObject supplierA;

    @Before
    public void setUp() {
        load();
        // Journals whose recpayer is 901 with payer type bd_supplier are summed under this name.
        supplierA = row("id", 901L, "name", "供应商甲");
        // Both supplier rows go into bd_supplier so that payer ids 901 and 902 resolve to names.
        StandInStore.put("bd_supplier", supplierA, row("id", 902L, "name", "供应商乙"));
        // This is account 1999 of org 10. Its 9 journal shows in getBankJournals and under a null
        // bank name in the per-bank totals, but not in the period's inflow.
        DynamicObject unregistered = row("id", 1999L, "company", org10, "bankaccountnumber", "88");
        // The 66 line has payer type bd_customer with id 901, so the per-supplier totals skip it
        // even though the id matches supplier A. The 1000 payment has an internal counter account,
        // so the payer totals and the journal lines leave it out, yet it still counts as outflow.
        StandInStore.put("cas_bankjournal", payer(journal(acct1002, "2026-03-07", cny, "40", "0"), "bd_supplier", 901L),
                flag(payer(journal(acct1002, "2026-03-08", cny, "0", "20"), "bd_supplier", 901L), "issensitive"),
                flag(payer(journal(acct1002, "2026-03-09", usd, "5", "0"), "bd_supplier", 902L), "islargeamount"),
                payer(journal(acct1001, "2026-03-10", cny, "66", "0"), "bd_customer", 901L),
                internal(payer(journal(acct1002, "2026-03-11", cny, "0", "1000"), "bd_supplier", 901L), "621001"),
                journal(acct1002, "2026-04-02", cny, "500", "0"), journal(unregistered, "2026-03-12", cny, "9", "0"));
        // These are bank-side rows of account 1001, where a debit is money leaving the company:
        // 100 and 1 count as outflow and 30 as inflow. Counter account 621002 is the company's
        // own, so getTradeDetails leaves out the 03-13 row, though the period's outflow still
        // counts it.
        StandInStore.put("bei_transdetail", detail("2026-03-05", "100", "0", "31"), detail("2026-03-06", "0", "30", "32"),
                detail("2026-03-13", "1", "0", "621002"), detail("2026-04-05", "7", "0", "33"));
    }

    @Test
    public void cashBalanceIsFinishedOpeningBalancePlusReceiptsLessPayments() {
        // Org 20's initialisation is not finished, so its 5000 opening balance is not added.
        StandInStore.put("cas_cashmgtinit",
                row("org", org10, "isfinishinit", true, "entrycash", entries(row("id", 1L, "cash_currency", cny, "cash_balance", "1000"),
                        row("id", 2L, "cash_currency", usd, "cash_balance", "100"))),
                row("org", org20, "isfinishinit", false, "entrycash", entries(row("id", 3L, "cash_currency", cny, "cash_balance", "5000"))));
        StandInStore.put("cas_accountcash", row("id", 3001L, "org", org10, "currency", cny), row("id", 3002L, "org", org20, "currency", cny));
        // The USD line has a null credit, which is read as no payment, giving 100 + 10 = 110 USD
        // and 110 × 7 = 770. The CNY part is 2149, and 2149 + 770 = 2919.
        StandInStore.put("cas_cashjournal", cash(org10, 3001L, cny, "200", "0"), cash(org10, 3001L, cny, "0", "50"),
                cash(org10, 3001L, usd, "10", null), cash(org20, 3002L, cny, "999", "0"));
        // CNY 1000 + 200 - 50 + 999 (org 20's journal counts, its opening balance does not), USD (100 + 10) * 7
        assertAmount("2919", FundFlowHelper.sumCashAcctBalance(ids(10L, 20L)));
        // Org 20 alone gives 0, although its 999 journal counts when org 10 is asked for with it.
        assertAmount("0", FundFlowHelper.sumCashAcctBalance(ids(20L)));
        // This replaces the cash journals with one EUR line, and the sum then throws MONException
        // with the currency's name in its message.
        StandInStore.put("cas_cashjournal", cash(org10, 3001L, eur, "1", "0"));
        try {
            FundFlowHelper.sumCashAcctBalance(ids(10L));
            fail();
        } catch (MONException e) {
            assertTrue(e.getMessage().contains("欧元"));
        }
    }

    @Test
    public void inflowAndOutflowOfAPeriodTakeEachAccountFromOneSource() {
        Map<String, BigDecimal> flows = FundFlowHelper.sumTraceMoney(ids(10L), march, april);
        // in: 30 (bank side), 40, 5 USD; out: 100 and 1 (bank side), 20, 1000
        assertAmount("3", flows.get("incount"));
        // 105 = 30 + 40 + 5 USD × 7. The 66 journal on account 1001 and the 9 on account 1999 are
        // not counted.
        assertAmount("105", flows.get("inTotal"));
        assertAmount("4", flows.get("outcount"));
        // 1121 = 100 + 1 + 20 + 1000. Both the internal payment and the bank-side row with own
        // counter account 621002 count here.
        assertAmount("1121", flows.get("outTotal"));
    }

    @Test
    public void journalTotalsPerPayer() {
        // Keys are payer name | currency id. Supplier A's total is 40 + 20 = 60, leaving out the
        // internal 1000 and the customer-type 66. Supplier B's 5 USD stays unconverted under its
        // own currency.
        assertEquals("{供应商乙|2=5, 供应商甲|1=60}", sums(FundFlowHelper.getBankJournalsJoinUser("bd_supplier", ids(10L), march, april)));
        // With the datasource parameter set to "A", the same query returns no rows.
        param("datasource", "A");
        assertTrue(FundFlowHelper.getBankJournalsJoinUser("bd_supplier", ids(10L), march, april).isEmpty());
    }

    @Test
    public void journalTotalsPerBankCategoryOrBank() {
        // Rows are grouped by bank name and currency. Account 1002 gives 40 + 20 + 1000 = 1060, so
        // unlike the payer totals the internal payment counts here. Account 1001 gives 66, and
        // account 1999 gives its 9 under a null name.
        assertEquals("{null|1=9, 工商银行|1=66, 招商银行|1=1060, 招商银行|2=5}",
                sums(FundFlowHelper.getBankJournalsJoinAccount(ids(10L), march, april)));
    }

    @Test
    public void fundFlowStructureThisMonthAgainstTheMonthBefore() {
        // The parent's masterid 800 comes back as itemParent of item 801.
        DynamicObject sales = row("id", 801L, "masterid", 801L, "name", "经营收款", "number", "01", "parent", row("masterid", 800L));
        DynamicObject invest = row("id", 802L, "masterid", 802L, "name", "投资收款", "number", "02");
        // This replaces the journals with account 1003 rows: a March receipt split into two
        // entries, a February receipt, a March payment and an internal March receipt.
        StandInStore.put("cas_bankjournal",
                entry(journal(acct1003, "2026-03-05", cny, "100", "0"), row("e_amount", "60", "e_currency", cny, "e_fundflowitem", sales),
                        row("e_amount", "5", "e_currency", usd, "e_fundflowitem", invest)),
                entry(journal(acct1003, "2026-02-10", cny, "50", "0"), row("e_amount", "50", "e_currency", cny, "e_fundflowitem", sales)),
                entry(journal(acct1003, "2026-03-06", cny, "0", "30"), row("e_amount", "30", "e_currency", cny, "e_fundflowitem", sales)),
                entry(internal(journal(acct1003, "2026-03-07", cny, "10", "0"), "621001"),
                        row("e_amount", "10", "e_currency", cny, "e_fundflowitem", invest)));
        // The query asks for debitamount, with February as the prior month and March as this
        // month. dataKey holds this month's entries by item, and dataKey4Ratio holds the prior
        // month's.
        HashMap<String, Map<Long, List<DynamicObject>>> data = FundFlowHelper.getBankJournal4TrafficStructure(ids(20L),
                date("2026-02-01"), march, april, "debitamount");
        Map<Long, List<DynamicObject>> thisMonth = data.get("dataKey");
        // Only items 801 and 802 appear. The 30 payment entry is not a debit and the internal 10
        // entry is dropped, so 802 holds only the 5 USD.
        assertEquals(2, thisMonth.size());
        assertEquals("经营收款", thisMonth.get(801L).get(0).getString("itemName"));
        assertEquals(800L, thisMonth.get(801L).get(0).getLong("itemParent"));
        // The prior month holds only February's 50 for item 801.
        assertEquals(1, data.get("dataKey4Ratio").size());
        assertAmount("50", data.get("dataKey4Ratio").get(801L).get(0).get("e_amount"));
        List<DynamicObject> entries = thisMonth.values().stream().flatMap(List::stream).collect(Collectors.toList());
        // 60 CNY + 5 USD × 7 = 95.
        assertAmount("95", FundFlowHelper.diffCurrencySumMoney(entries, AmountHandler.getAmountHandler()));
        // With no start date for this month, item 801 holds both February's 50 and March's 60.
        assertEquals(2, FundFlowHelper.getBankJournal4TrafficStructure(ids(20L), date("2026-02-01"), null, april, "debitamount")
                .get("dataKey").get(801L).size());
    }

    @Test
    public void journalLinesOldestFirstWithoutInternalCounterAccounts() {
        List<DynamicObject> lines = FundFlowHelper.getBankJournals(ids(10L), march, april);
        // Lines come oldest first. The internal 1000 and the April 500 are absent, while the
        // account 1001 and account 1999 lines stay.
        assertEquals(Arrays.asList("40", "20", "5", "66", "9"), amounts(lines));
        // Each line carries its currency's sign and its org's name.
        assertEquals("$", lines.get(2).getString("currency.sign"));
        assertEquals("总部", lines.get(0).getString("orgName"));
    }

    @Test
    public void monitoredTransactionsNewestFirst() {
        // These monitored bank-side rows are dated one before and one after the March journals
        // that carry the same flags.
        StandInStore.put("mon_transaction_bei", monitored("2026-03-03", "issensitive"), monitored("2026-03-20", "islargeamount"));
        List<DynamicObject> sensitive = FundFlowHelper.getTradeDetailsMonitor("sensitivetab", ids(10L), march, april);
        // Newest first: the sensitive journal of 03-08 comes before the monitored row of 03-03.
        assertEquals(Arrays.asList("cas_bankjournal", "bei_transdetail"), entityNames(sensitive));
        assertEquals("2026-03-08", new SimpleDateFormat("yyyy-MM-dd").format(sensitive.get(0).getDate("bookdate")));
        assertEquals("总部", sensitive.get(1).getString("org.name"));
        List<DynamicObject> large = FundFlowHelper.getTradeDetailsMonitor("largeamounttab", ids(10L), march, april);
        // The 03-20 large-amount row comes before the 03-09 journal flagged islargeamount.
        assertEquals(Arrays.asList("bei_transdetail", "cas_bankjournal"), entityNames(large));
        // This tab finds none of the rows put here.
        assertTrue(FundFlowHelper.getTradeDetailsMonitor("doubttab", ids(10L), march, april).isEmpty());
    }

    @Test
    public void tradeDetailsFromBothSourcesOldestFirst() {
        List<DynamicObject> details = FundFlowHelper.getTradeDetails(ids(10L), march, april);
        // The 03-05 and 03-06 details come first, then journals from 03-07 on. The 03-13 detail
        // with own counter account 621002 is absent.
        assertEquals(Arrays.asList("bei_transdetail", "bei_transdetail", "cas_bankjournal", "cas_bankjournal", "cas_bankjournal"),
                entityNames(details));
        // a bank-side debit is the company's credit
        assertAmount("100", details.get(0).get("creditamount"));
        assertAmount("40", details.get(2).get("debitamount"));
    }

    /**
     * Marks a journal as paid to or received from the row of payerType with this id.
     */
    private static DynamicObject payer(DynamicObject journal, String payerType, long payerId) {
        journal.set("recpayertype", payerType);
        journal.set("recpayer", payerId);
        return journal;
    }

    private static DynamicObject flag(DynamicObject row, String flag) {
        row.set(flag, true);
        return row;
    }

    /**
     * Gives the journal the internal flag and a counter account number.
     */
    private static DynamicObject internal(DynamicObject journal, String counterAccount) {
        journal.set("isinternal", true);
        journal.set("oppacctnumber", counterAccount);
        return journal;
    }

    /**
     * Attaches the rows as the journal's entry lines, which carry per-item amounts.
     */
    private static DynamicObject entry(DynamicObject journal, DynamicObject... entryRows) {
        journal.set("entry", entries(entryRows));
        return journal;
    }

    /**
     * Builds a bank-side detail of org 10's account 1001 in CNY. Every such detail gets id 0.
     */
    private static DynamicObject detail(String bizDate, String debit, String credit, String counterAccount) {
        return row("id", 0L, "company", org10, "accountbank", acct1001, "bizdate", date(bizDate), "currency", cny,
                "debitamount", debit, "creditamount", credit, "oppbanknumber", counterAccount);
    }

    private static DynamicObject monitored(String bookDate, String flag) {
        return flag(row("id", 0L, "org", org10, "accountbank", acct1001, "bookdate", date(bookDate), "currency", cny,
                "debitamount", "5", "creditamount", "0"), flag);
    }

    /**
     * A null debit or credit is kept as null.
     */
    private static DynamicObject cash(DynamicObject org, long accountCash, DynamicObject currency, String debit, String credit) {
        return row("org", org, "accountcash", accountCash, "currency", currency, "debitamount", debit, "creditamount", credit);
    }

    private static String sums(List<DynamicObject> rows) {
        // Keys of the form "name|currency id" go into a TreeMap, which gives a fixed order to
        // compare as text. toMap throws IllegalStateException if two rows share a key.
        return new TreeMap<>(rows.stream().collect(Collectors.toMap(r -> r.getString("name") + "|" + r.getLong("currency"),
                r -> r.getBigDecimal("amount").stripTrailingZeros().toPlainString()))).toString();
    }

    private static List<String> amounts(List<DynamicObject> rows) {
        // Each line has one side zero, so debit + credit is its amount. A null side would throw.
        return rows.stream().map(r -> r.getBigDecimal("debitamount").add(r.getBigDecimal("creditamount")).stripTrailingZeros()
                .toPlainString()).collect(Collectors.toList());
    }

    private static List<String> entityNames(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("entityname")).collect(Collectors.toList());
    }
}
