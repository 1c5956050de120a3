/*
 * Checks the bank-account lookups and the draft-bill shares. setUp adds org 10 payable and
 * receivable bills in several states, so each share shows which bills count and how they split by
 * expiry against today. Payables count status B or C with draft status registered. Receivables
 * also count pledged and collocated, and each kind keeps only its own rptype.
 */
package kd.tmc.mon.mobile.business;

import static kd.tmc.mon.mobile.business.Fixture.*;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.StandInStore;
import kd.tmc.mon.mobile.business.exception.MONException;

public class BankAccountAndBillTest {

    @Before
    public void setUp() {
        load();
        StandInStore.put("cdm_payablebill", bill(cny, "150", day(5), "C", "registered", "paybill"),
                bill(usd, "10", new Date(day(0).getTime() + 15 * 3600000L), "B", "registered", "paybill"),
                bill(cny, "30", day(-1), "C", "registered", "paybill"), bill(cny, "500", day(5), "A", "registered", "paybill"),
                bill(cny, "600", day(5), "C", "pledged", "paybill"));
        StandInStore.put("cdm_receivablebill", bill(cny, "200", day(1), "B", "registered", "receivebill"),
                bill(usd, "10", day(0), "C", "collocated", "receivebill"), bill(cny, "50", day(3), "C", "pledged", "receivebill"),
                bill(cny, "80", day(3), "C", "registered", "paybill"));
    }

    @Test
    public void bankAccountsOfOrgs() {
        Set<Long> orgs = ids(10L, 20L);
        assertEquals(ids(1001L, 1002L), idsOf(BankAccountHelper.getBankAccounts(ids(1001L, 1002L))));
        // Org 10's closed 1005 is left out.
        assertEquals(ids(1001L, 1002L), idsOf(BankAccountHelper.getBankAccountsByOrgs(ids(10L))));
        assertEquals(new TreeSet<>(ids(1001L, 1002L, 1003L, 1004L)), new TreeSet<>(BankAccountHelper.getBankAccountsPkByOrgs(orgs)));
        // Only the bank-interface accounts 1001 and 1003.
        assertEquals(new TreeSet<>(ids(1001L, 1003L)), new TreeSet<>(BankAccountHelper.getBeiBankAccountsPkByOrgs(orgs)));
        // The settlement-centre account 1004 is skipped until settlecontain is on.
        assertEquals(ids(1001L, 1002L, 1003L), idsOf(BankAccountHelper.getAllBankAccountsByOrgs(orgs)));
        // The extra filter picks the one account without a bank interface, 1002.
        assertEquals("621002", BankAccountHelper.getAllBankAccountsByOrgs(orgs, "id,bankaccountnumber",
                new QFilter("issetbankinterface", "=", "0").toArray()).get(0).getString("bankaccountnumber"));
        param("settlecontain", true);
        assertEquals(ids(1001L, 1002L, 1003L, 1004L), idsOf(BankAccountHelper.getAllBankAccountsByOrgs(orgs, "id,finorgtype")));
        // An empty org set gives an empty result.
        assertTrue(BankAccountHelper.getAllBankAccountsByOrgs(new HashSet<>()).isEmpty());
    }

    @Test
    public void payableBillsDueLaterAgainstDueByToday() {
        // Due later is 150; due by today is 10 USD × 7 + 30 = 100. The total is 250, with rates of
        // 60 and 40. Status A and the pledged 600 are left out.
        Map<String, BigDecimal> shares = CdmBillHelper.getPayBillExpireAmount(ids(10L));
        assertAmount("150", shares.get("unPayAmount"));
        assertAmount("100", shares.get("futureAmount"));
        assertAmount("250", shares.get("totalAmount"));
        assertAmount("60", shares.get("unPayRate"));
        assertAmount("40", shares.get("futureRate"));
        // Org 20 has no payable bills and gets null, not zeros.
        assertNull(CdmBillHelper.getPayBillExpireAmount(ids(20L)));
    }

    @Test
    public void receivableBillsNotYetDueAgainstDue() {
        // Not yet due is 200 plus the pledged 50, or 250; due is the 10 USD expiring today × 7 =
        // 70; the 80 paybill row is left out. 250 / 320 = 78.125 shows as 78.13, and the due rate
        // as 21.87, so the two rates add to 100.
        Map<String, BigDecimal> shares = CdmBillHelper.getRecBillExpireAmount(ids(10L));
        assertAmount("250", shares.get("undueAmount"));
        assertAmount("70", shares.get("overdueAmount"));
        assertAmount("78.13", shares.get("undueRate"));
        assertAmount("21.87", shares.get("overdueRate"));
    }

    @Test
    public void receivableBillsTotalAndTheRateCheck() {
        // The receivable total is 200 + 70 + 50 = 320; org 20 has none and gives 0 rather than
        // null.
        assertAmount("320", CdmBillHelper.sumMoneyBill(ids(10L)));
        assertAmount("0", CdmBillHelper.sumMoneyBill(ids(20L)));
        StandInStore.put("cdm_receivablebill", bill(eur, "1", day(1), "B", "registered", "receivebill"));
        try {
            CdmBillHelper.sumMoneyBill(ids(10L));
            fail();
        } catch (MONException e) {
            assertTrue(e.getMessage().contains("欧元"));
        }
    }

    /**
     * Every bill belongs to org 10, and row turns the amount text into a BigDecimal.
     */
    private static DynamicObject bill(DynamicObject currency, String amount, Date expires, String billStatus,
            String draftStatus, String rpType) {
        return row("company", org10, "currency", currency, "amount", amount, "draftbillexpiredate", expires,
                "billstatus", billStatus, "draftbillstatus", draftStatus, "rptype", rpType);
    }

    /**
     * Collects the ids into a set, so order and duplicates do not matter.
     */
    private static Set<Long> idsOf(Collection<DynamicObject> rows) {
        return rows.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
    }
}
