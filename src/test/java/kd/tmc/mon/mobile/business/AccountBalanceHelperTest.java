/*
 * Checks the account-balance totals, pies, detail tabs, recent-balance lookups and refresh info
 * against the shared fixture, whose default total is 470 CNY. Each test starts from a freshly
 * loaded store. It then changes app parameters or adds rows to show how the choice of accounts and
 * the pick of the latest row change the sums. Amounts are compared after trailing zeros are
 * stripped.
 */
package kd.tmc.mon.mobile.business;

import static kd.tmc.mon.mobile.business.Fixture.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.StandInStore;
import kd.tmc.mon.mobile.business.exception.MONException;
import kd.tmc.mon.mobile.enums.BankAccountDataSourceEnum;

public class AccountBalanceHelperTest {

    /**
     * Both fixture orgs, so every fixture account is in range.
     */
    private final Set<Long> orgs = ids(10L, 20L);

    @Before
    public void setUp() {
        load();
    }

    @Test
    public void sumMoneyTakesTheLatestBalanceOfEachAccountAndCurrencyConverted() {
        // 1001: 150 CNY + 10 USD (70), 1002 cash side: 50, 1003: 200; the future 999 is left out
        assertAmount("470", AccountBalanceHelper.getSumMoney(orgs));
    }

    @Test
    public void dataSourceAccountRangeAndSettlementCentreChooseTheAccounts() {
        // Source A keeps bank-side rows only: 150 + 70 + 200 = 420. Source B keeps cash-side rows
        // only, including 1001's 77: 50 + 77 = 127.
        param("datasource", "A");
        assertAmount("420", AccountBalanceHelper.getSumMoney(orgs));
        param("datasource", "B");
        assertAmount("127", AccountBalanceHelper.getSumMoney(orgs));
        param("datasource", null);
        // Range BANK keeps the bank-interface accounts 1001 and 1003 (420); NOTBANK keeps only
        // 1002 (50).
        param("acctrange", "BANK");
        assertAmount("420", AccountBalanceHelper.getSumMoney(orgs));
        param("acctrange", "NOTBANK");
        assertAmount("50", AccountBalanceHelper.getSumMoney(orgs));
        param("acctrange", null);
        // Counting the settlement centre adds 1004's 30 to the default 470.
        param("settlecontain", true);
        assertAmount("500", AccountBalanceHelper.getSumMoney(orgs));
        // an account without a finorgtype is split by its bank interface
        acct1004.set("finorgtype", null);
        // Without a finorgtype, 1004 has no bank interface, so it falls to the cash side; it has
        // no balances there, and the total goes back to 470.
        assertAmount("470", AccountBalanceHelper.getSumMoney(orgs));
    }

    @Test
    public void aBalanceInACurrencyWithoutRateFailsNamingIt() {
        // A cash-side EUR balance for 1002 needs a EUR rate, which the fixture lacks, so the sum
        // stops with an error that names the currency.
        StandInStore.put("cas_accountbalance",
                row("org", org10, "bankaccount", acct1002, "currency", eur, "amount", "5", "bookdate", day(-1)));
        try {
            AccountBalanceHelper.getSumMoney(orgs);
            fail();
        } catch (MONException e) {
            assertTrue(e.getMessage().contains("欧元"));
        }
    }

    @Test
    public void pieGroupsByCompanyBankCategoryAndCurrency() {
        // By company, 总部 is 150 + 70 + 50 = 270 and 分公司 is 200. By bank, branches 501 and 503 roll
        // up to their category 工商银行 (220 + 200), while 502 has no category and stands as itself.
        assertEquals("{分公司=200, 总部=270}", pie("company").toString());
        assertEquals("{工商银行=420, 招商银行=50}", pie("bank").toString());
        List<PieModel> byCurrency = AccountBalanceHelper.groupAccountBalances(orgs, "currency");
        PieModel dollars = byCurrency.stream().filter(p -> "美元".equals(p.getName())).findFirst().get();
        assertAmount("70", dollars.getAmount());
        assertAmount("10", dollars.getCurrencyAmount());
        assertEquals("$", dollars.getSign());
        assertEquals(2, byCurrency.size());
        // An unknown show range gives null, not an empty list.
        assertNull(AccountBalanceHelper.groupAccountBalances(orgs, "region"));
    }

    @Test
    public void detailTabsCountAccountsAndOrgs() {
        Map<String, Object> head = tab("tab_org", "总部");
        assertAmount("270", head.get("amount"));
        // 总部 counts 1001 and 1002; the closed 1005 is not among them.
        assertEquals(2, head.get("accountnum"));
        assertEquals("¥", head.get("sign"));
        Map<String, Object> icbc = tab("tab_bank", "工商银行");
        // The bank tab keys a category by the category's id (601), and a bank without one by its
        // own id (502).
        assertEquals(601L, icbc.get("id"));
        assertAmount("420", icbc.get("amount"));
        assertEquals(2, icbc.get("orgnum"));
        // The account list is joined with commas in no fixed order, so it is sorted before
        // comparing.
        assertEquals(Arrays.asList("1001", "1003"), Arrays.stream(((String) icbc.get("accountstr")).split(",")).sorted().collect(Collectors.toList()));
        assertEquals(502L, tab("tab_bank", "招商银行").get("id"));
        Map<String, Object> dollars = tab("tab_currency", "美元");
        assertAmount("70", dollars.get("amount"));
        assertAmount("10", dollars.get("displayAmount"));
        assertEquals("$", dollars.get("sign"));
        // An unknown tab key gives an empty list.
        assertTrue(AccountBalanceHelper.groupAccountBalancesDetail(orgs, "tab_region").isEmpty());
        // a latest balance row without an amount counts as zero
        StandInStore.put("bei_bankbalance", row("company", org20, "accountbank", acct1003, "currency", cny, "bizdate", day(0)));
        // The added row, dated today, becomes 1003's latest CNY row, so CNY drops from 150 + 50 +
        // 200 to 150 + 50 + 0 = 200.
        assertAmount("200", tab("tab_currency", "人民币").get("displayAmount"));
    }

    @Test
    public void recentBalancesOfChosenAccountsAndCurrenciesFromBothSides() {
        // Keys are the org, account and currency ids joined by commas. 1001 takes its bank-side
        // 150 and 1002 its cash-side 50, and each row is marked with its source entity.
        Map<String, DynamicObject> recent = AccountBalanceHelper.getRecentAccountBalances(orgs, ids(1001L, 1002L), ids(1L));
        assertEquals(2, recent.size());
        assertAmount("150", recent.get("10,1001,1").get("amount"));
        assertEquals("bei_balance", recent.get("10,1001,1").getString("entityNumber"));
        assertEquals("621001", recent.get("10,1001,1").getString("bankaccountnumber"));
        assertAmount("50", recent.get("10,1002,1").get("amount"));
        assertEquals("cas_balance", recent.get("10,1002,1").getString("entityNumber"));
        assertEquals(6, AccountBalanceHelper.getAccountBalancesByOrg(orgs, "org,bankaccount,currency,amount,bookdate",
                "company org,accountbank bankaccount,currency,amount,bizdate bookdate").size());
        // One latest row per account and currency: 1001 CNY, 1001 USD, 1002 CNY and 1003 CNY.
        assertEquals(4, AccountBalanceHelper.getRecentAccountBalancesByOrg(orgs, AmountHandler.getAmountHandler()).size());
    }

    @Test
    public void recentBankSideBalances() {
        Map<String, DynamicObject> recent = AccountBalanceHelper.getRecentAccountBalancesByBank(ids(10L), ids(1001L), ids(1L, 2L));
        assertEquals(2, recent.size());
        assertAmount("150", recent.get("10,1001,1").get("amount"));
        assertEquals("总部", recent.get("10,1001,1").getString("orgname"));
        // The bank-side row also carries valibalance and the org name; 10 is 1001's latest USD
        // row.
        assertAmount("10", recent.get("10,1001,2").get("valibalance"));
    }

    @Test
    public void sumOfSeveralCurrenciesWithAndWithoutTheRateCheck() {
        AmountHandler handler = AmountHandler.getAmountHandler();
        List<DynamicObject> rows = Arrays.asList(row("currency", 1L, "amount", "100"), row("currency", 2L, "amount", "5"),
                row("currency", 2L, "amount", null), row("currency", 3L, "amount", "50"));
        // 100 CNY + 5 USD × 7 = 35, plus a null amount taken as 0, plus 50 EUR converted to 0 for
        // want of a rate, gives 135. The verifying variant refuses the EUR row instead, and
        // without that row it gives the same 135.
        assertAmount("135", AccountBalanceHelper.diffCurrencySumMoney(rows, handler));
        try {
            AccountBalanceHelper.diffCurrencySumMoneyWithVerify(rows, handler);
            fail();
        } catch (MONException e) {
            assertTrue(e.getMessage().contains("欧元"));
        }
        assertAmount("135", AccountBalanceHelper.diffCurrencySumMoneyWithVerify(rows.subList(0, 3), handler));
    }

    @Test
    public void latestRefreshPerBankCategoryOrNonBankInstitutionNewestFirst() {
        param("settlecontain", true);
        // Newest first: 1004's row was modified at minute 11 of yesterday and 1001's USD row at
        // minute 9. 1001's future 999 row does not count, or it would be the newest of the bank
        // category.
        Collection<DynamicObject> latest = AccountBalanceHelper.achieveLatelyBankBalanceRenewInfo(orgs, BankAccountDataSourceEnum.FROM_A);
        assertEquals(Arrays.asList("结算中心", "工商银行"), latest.stream().map(d -> d.getString("finorgname")).collect(Collectors.toList()));
        // the USD row of 1001 is the newest of the bank category
        assertEquals(2L, latest.stream().skip(1).findFirst().get().getLong("currency"));
        param("datasource", "B");
        // Source B, with the parameter followed, leaves no bank-side rows; FROM_A ignores the
        // parameter and still finds both.
        assertTrue(AccountBalanceHelper.achieveLatelyBankBalanceRenewInfo(orgs, BankAccountDataSourceEnum.FROM_SYSTEM_PARAM).isEmpty());
        assertEquals(2, AccountBalanceHelper.achieveLatelyBankBalanceRenewInfo(orgs, BankAccountDataSourceEnum.FROM_A).size());
        // with the data source unset, an account without a finorgtype counts by its bank interface
        param("datasource", null);
        acct1004.set("finorgtype", null);
        // 1004, with no finorgtype and no bank interface, drops out and leaves only the 工商银行
        // category.
        assertEquals(1, AccountBalanceHelper.achieveLatelyBankBalanceRenewInfo(orgs, BankAccountDataSourceEnum.FROM_SYSTEM_PARAM).size());
    }

    /**
     * Maps each slice name to its amount without trailing zeros, sorted by name so the string form
     * is stable.
     */
    private Map<String, String> pie(String showRange) {
        Map<String, String> slices = new TreeMap<>();
        for (PieModel slice : AccountBalanceHelper.groupAccountBalances(orgs, showRange)) {
            slices.put(slice.getName(), slice.getAmount().stripTrailingZeros().toPlainString());
        }
        return slices;
    }

    /**
     * Finds the tab entry of that name, or an empty map when none matches.
     */
    private Map<String, Object> tab(String tabKey, String name) {
        return AccountBalanceHelper.groupAccountBalancesDetail(orgs, tabKey).stream()
                .filter(m -> name.equals(m.get("name"))).findFirst().orElse(new HashMap<>());
    }
}
