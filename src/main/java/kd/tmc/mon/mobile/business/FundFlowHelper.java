/*
 * Computes fund-monitoring figures for a set of organisations from cash journals, bank journals
 * and bank transaction details: a cash balance, inflow and outflow counts and totals, amounts
 * grouped by counterparty or bank, fund-flow item breakdowns, and monitored transaction lists.
 * Most queries filter by organisation and a half-open date range that includes the begin date and
 * excludes the end date. Several methods drop rows whose counterparty account number matches an
 * account in bd_accountbanks. Per-currency totals are collected in maps and converted through
 * AmountHandler, which throws MONException when a currency has no exchange rate. Four bank-journal
 * methods return empty results when the data source system parameter equals "A".
 */
package kd.tmc.mon.mobile.business;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.mon.mobile.business.exception.MONErrorCodeBox;
import kd.tmc.mon.mobile.business.exception.MONException;

public class FundFlowHelper {
    /**
     * Passed as the first argument of every queryDataSet call in this class.
     */
    private final static String ALGO = "kd.tmc.mon.mobile.business.FundFlowHelper";
    private final static Log logger = LogFactory.getLog(FundFlowHelper.class);

    /**
     * 资金余额=现金期初+现金日记账收款-现金日记账付款
     *
     * @param orgLst 组织集合
     * @return 返回资金账户总余额
     */
    public static BigDecimal sumCashAcctBalance(Set<Long> orgLst) {
        // One handler serves the final conversion of all currency totals, so every currency is
        // converted against the same main currency.
        AmountHandler amountHandler = AmountHandler.getAmountHandler();
        // 现金余额
        QFilter initFilter = new QFilter("isfinishinit", QCP.equals, Boolean.TRUE);
        // This organisation filter is reused for the cash account query and the cash journal
        // query, so all three reads cover the same organisations.
        QFilter orgFilter = new QFilter("org", QCP.in, orgLst);// 过滤组织
        DynamicObjectCollection cashInitDyCol = QueryServiceHelper.query("cas_cashmgtinit",
            "org,entrycash,entrycash.cash_currency,entrycash.cash_balance", new QFilter[] {orgFilter, initFilter});
        // When no finished initialisation exists for these organisations, the method returns zero
        // at once and does not read any cash journals.
        if (cashInitDyCol.isEmpty()) {
            return BigDecimal.ZERO;
        }
        Map<Long, BigDecimal> currencyMap = new HashMap<>(10);
        for (DynamicObject dy : cashInitDyCol) {
            // The opening balances are summed per currency. For example, rows of 100 and 50 in
            // currency 7 leave 150 under key 7.
            Long casCurrency = dy.getLong("entrycash.cash_currency");
            BigDecimal cashBalance = dy.getBigDecimal("entrycash.cash_balance");
            BigDecimal balance = currencyMap.get(casCurrency);
            // When the stored balance is missing or zero, the row's balance is stored directly.
            // The result is the same as adding it to zero.
            if (balance != null && balance.compareTo(BigDecimal.ZERO) != 0) {
                balance = balance.add(cashBalance);
            } else {
                balance = cashBalance;
            }
            currencyMap.put(casCurrency, balance);
        }

        /*
         * =======================1.日记账相关=======================
         */
        // --------------------现金日记账-------------------------------
        // 将日记账所有的收款/付款金额相加，累计 = 期初累计 + 日记账收款 - 日记账付款
        DynamicObjectCollection accountcashes = QueryServiceHelper.query("cas_accountcash", "id,currency",
            new QFilter[] {orgFilter});
        // Collects the ids of the organisations' cash accounts. Journals are then limited to those
        // accounts as well as to the organisation filter.
        ArrayList<Long> accountCashIds = new ArrayList<>(accountcashes.size());
        for (DynamicObject accountcash : accountcashes) {
            accountCashIds.add(accountcash.getLong("id"));
        }
        QFilter accountCashFilter = new QFilter("accountcash", QCP.in, accountCashIds.toArray());
        DynamicObjectCollection cashjournals =
            QueryServiceHelper.query("cas_cashjournal", "currency,debitamount,creditamount",
                new QFilter[] {accountCashFilter, orgFilter});
        // 日记账相加
        for (DynamicObject cashjournal : cashjournals) {
            // Each journal row adjusts its currency's running balance. Debit adds and credit
            // subtracts. For example, an opening 150, a debit of 30 and a credit of 20 give 160.
            Long cashjournalCurrencyId = cashjournal.getLong("currency");
            BigDecimal debitamount = cashjournal.getBigDecimal("debitamount");
            BigDecimal creditamount = cashjournal.getBigDecimal("creditamount");
            BigDecimal balance = currencyMap.get(cashjournalCurrencyId);
            // A currency that has journals but no opening balance starts from zero, so it still
            // appears in the converted total.
            if (balance == null) {
                balance = BigDecimal.ZERO;
            }
            // A null or zero amount is skipped, so a row that carries only one side changes the
            // balance by that side alone.
            if (debitamount != null && debitamount.compareTo(BigDecimal.ZERO) != 0) {
                balance = balance.add(debitamount);
            }
            if (creditamount != null && creditamount.compareTo(BigDecimal.ZERO) != 0) {
                balance = balance.subtract(creditamount);
            }
            currencyMap.put(cashjournalCurrencyId, balance);
        }

        // All per-currency balances are converted and summed. If any currency lacks an exchange
        // rate, MONException is thrown instead of returning a partial total.
        return diffCurrencyToMainCurrency(currencyMap, amountHandler);
    }

    /**
     * 流入流出统计
     *
     * @param orgLst 过滤的组织
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return Map<String, BigDecimal> key: incount:流入笔数;outcount:流出笔数;inTotal:流入总金额;outTotal:流出总金额
     */
    public static Map<String, BigDecimal> sumTraceMoney(Set<Long> orgLst, Date startDate, Date endDate) {

        AmountHandler amountHandler = AmountHandler.getAmountHandler();
        Map<String, BigDecimal> returnMap = new HashMap<>();
        // These accounts are split by getTradeDetails into two groups. One group is read from
        // bei_transdetail and the other from cas_bankjournal.
        List<DynamicObject> bankAccts = BankAccountHelper.getBankAccountsByOrgs(orgLst); // 过滤银行账户

        String casFields = "currency,debitamount,creditamount";
        // Journal rows are kept when bookdate is on or after startDate and before endDate.
        QFilter[] casFilters = {new QFilter("org", QCP.in, orgLst),
            new QFilter("bookdate", QCP.large_equals, startDate).and("bookdate", QCP.less_than, endDate)};
        // The aliases swap the transaction detail's two amount columns. Its creditamount is read
        // as debitamount and its debitamount as creditamount, so the loop below treats debitamount
        // as inflow for rows from both sources.
        String beiFields = "currency,debitamount creditamount,creditamount debitamount";
        // Transaction details are filtered by company and bizdate, which play the roles of org and
        // bookdate in the journal.
        QFilter[] beiFilters = {new QFilter("company", QCP.in, orgLst),
            new QFilter("bizdate", QCP.large_equals, startDate).and("bizdate", QCP.less_than, endDate)};
        // 获取 银行日记账+交易明细
        List<DynamicObject> tradeDetails = getTradeDetails(bankAccts, casFields, beiFields, casFilters, beiFilters);

        Map<Long, BigDecimal> inTotalMoney = new HashMap<>(); // 流入总金额
        Map<Long, BigDecimal> outTotalMoney = new HashMap<>(); // 流出总金额
        BigDecimal inCount = BigDecimal.ZERO; // 流入笔数
        BigDecimal outCount = BigDecimal.ZERO; // 流出笔数
        for (DynamicObject tradeDetail : tradeDetails) {
            Long currencyId = tradeDetail.getLong("currency");
            // Rows with no currency (id 0) are left out of both the counts and the totals.
            if (currencyId == 0) {
                continue;
            }
            BigDecimal debitamount = tradeDetail.getBigDecimal("debitamount");
            BigDecimal creditamount = tradeDetail.getBigDecimal("creditamount");

            // 统计流入
            if (debitamount != null && debitamount.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal sumAcctMoney = inTotalMoney.get(currencyId);
                if (sumAcctMoney == null) {
                    inTotalMoney.put(currencyId, debitamount);
                } else {
                    sumAcctMoney = sumAcctMoney.add(debitamount);
                    inTotalMoney.put(currencyId, sumAcctMoney);
                }
                // Counts are kept as BigDecimal so that they fit in the same result map as the
                // amounts.
                inCount = inCount.add(BigDecimal.ONE);
            }
            // 统计流出
            if (creditamount != null && creditamount.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal sumAcctOutMoney = outTotalMoney.get(currencyId);
                if (sumAcctOutMoney == null) {
                    outTotalMoney.put(currencyId, creditamount);
                } else {
                    sumAcctOutMoney = sumAcctOutMoney.add(creditamount);
                    outTotalMoney.put(currencyId, sumAcctOutMoney);
                }
                outCount = outCount.add(BigDecimal.ONE);
            }
        }

        // Inflow and outflow totals are converted separately. A missing exchange rate in either
        // map throws MONException.
        BigDecimal inTotal = diffCurrencyToMainCurrency(inTotalMoney, amountHandler);
        BigDecimal outTotal = diffCurrencyToMainCurrency(outTotalMoney, amountHandler);

        // Callers read the four figures by these exact keys.
        returnMap.put("incount", inCount);
        returnMap.put("outcount", outCount);
        returnMap.put("inTotal", inTotal);
        returnMap.put("outTotal", outTotal);

        return returnMap;
    }

    /**
     * 按收付款人统计银行日记账金额明细
     *
     * @param recPayerType 收款人类型
     * @param orgIds 筛选组织
     * @param beginDate 开始时间
     * @param endDate 结束时间
     * @return 返回统计结果集
     */
    public static List<DynamicObject> getBankJournalsJoinUser(String recPayerType, Set<Long> orgIds, Date beginDate,
        Date endDate) {
        // The data source system parameter decides whether journal statistics are produced at all.
        String dataSource = (String) SystemParamHelper.getDataSource();

        // 系统参数中的数据源为A时不返回数据
        if (StringUtils.equals("A", dataSource)) {
            return new ArrayList<>();
        }

        QFilter dateFilter = new QFilter("bookdate", QCP.large_equals, beginDate).and("bookdate", QCP.less_than,
            endDate);
        QFilter orgFilter = new QFilter("org", QCP.in, orgIds);
        // Only journal rows whose internal flag equals "0" are counted.
        QFilter isInternalFilter = new QFilter("isinternal", QCP.equals, "0");
        // The same recPayerType string filters the journal's recpayertype field and names the
        // entity that is queried below for payer names.
        QFilter recPayerTypeFilter = new QFilter("recpayertype", QCP.equals, recPayerType);
        // Debit and credit are added into a single amount, so the grouping below does not separate
        // inflow from outflow.
        try (final DataSet initDataSet = QueryServiceHelper.queryDataSet(ALGO,
            "cas_bankjournal", "currency,recpayer,(debitamount+creditamount) as amount",
            new QFilter[] {orgFilter, dateFilter, isInternalFilter, recPayerTypeFilter}, null)) {
            try (final DataSet typeSet = QueryServiceHelper.queryDataSet(ALGO,
                recPayerType, "id,name", new QFilter[0], "")) {

                // Journal rows are matched to the payer entity by recpayer equal to id, and only
                // the payer's name, the currency and the amount are kept.
                try (final DataSet dataSet = initDataSet.join(typeSet).on("recpayer", "id")
                    .select("name", "currency", "amount").finish()) {
                    // Amounts are summed per name and currency without conversion, so one name can
                    // yield several rows, one per currency.
                    try (final DataSet resultSet =
                        dataSet.groupBy(new String[] {"name", "currency"}).sum("amount").finish()) {
                        // The rows are copied into plain objects before the try-with-resources
                        // blocks close every DataSet in reverse order.
                        return ORM.create().toPlainDynamicObjectCollection(resultSet);
                    }
                }
            }
        }
    }

    /**
     * 按银行统计银行日记账金额明细
     *
     * @param beginDate 开始时间
     * @param endDate 结束时间
     * @return 返回统计结果集
     */
    public static List<DynamicObject> getBankJournalsJoinAccount(Set<Long> orgIds, Date beginDate, Date endDate) {
        String dataSource = (String) SystemParamHelper.getDataSource();

        // 系统参数中的数据源为A时不返回数据
        if (StringUtils.equals("A", dataSource)) {
            return new ArrayList<>();
        }

        QFilter dateFilter = new QFilter("bookdate", QCP.large_equals, beginDate).and("bookdate", QCP.less_than,
            endDate);
        QFilter orgFilter = new QFilter("org", QCP.in, orgIds);

        // The journal's account number is read through accountbank, and debit plus credit forms
        // one amount per row.
        try (final DataSet bankJournalSet = QueryServiceHelper.queryDataSet(ALGO,
            "cas_bankjournal", "accountbank.bankaccountnumber bankaccountnumber,currency,(debitamount+creditamount) as amount",
            new QFilter[] {orgFilter, dateFilter}, null)) {

            // The bank's category name is used when present, otherwise the bank's own name, so
            // banks can be grouped by category.
            try (final DataSet acctBankSet = QueryServiceHelper.queryDataSet(ALGO,
                "bd_accountbanks",
                "bankaccountnumber,case when bank.bank_cate.name is null then bank.name else bank.bank_cate.name end as name", new QFilter[0],
                null)) {

                // The left join keeps journal rows whose account number has no match in
                // bd_accountbanks; their name is empty.
                try (final DataSet dataSet = bankJournalSet.join(acctBankSet, JoinType.LEFT).on("bankaccountnumber", "bankaccountnumber")
                    .select("name", "currency", "amount").finish()) {
                    // The sums per bank name and currency are not converted into one currency
                    // here.
                    try (final DataSet resultSet =
                             dataSet.groupBy(new String[] {"name", "currency"}).sum("amount").finish()) {
                        return ORM.create().toPlainDynamicObjectCollection(resultSet);
                    }
                }
            }
        }
    }

    /**
     * @param orgIds 筛选组织
     * @param beginDate 查询开始日期
     * @param middleDate 查询中间日期(用于查询环比数据)
     * @param endDate 查询结束日期
     * @return data 返回一个map data.get("dataKey"):具体数据 data.get("dataKey4Ratio"):用于计算环比数据
     */
    public static HashMap<String, Map<Long, List<DynamicObject>>> getBankJournal4TrafficStructure(Set<Long> orgIds,
        Date beginDate, Date middleDate, Date endDate, String amountFiled) {

        String dataSource = (String) SystemParamHelper.getDataSource();
        // 系统参数中的数据源为A时不返回数据
        if (StringUtils.equals("A", dataSource)) {
            return new HashMap<>();
        }

        // Amounts, currencies and fund-flow item ids are read from entry rows, so one journal can
        // yield several rows. The aliases e_amount and e_currency match the fields that
        // diffCurrencySumMoney reads.
        String casFields =
            "id,bookdate,oppacctnumber,entry.e_amount e_amount,entry.e_currency.id e_currency,entry.e_fundflowitem.masterid itemId,entry.e_fundflowitem.parent.masterid itemParent,entry.e_fundflowitem.name itemName,entry.e_fundflowitem.number itemNum";
        // amountFiled is a field name supplied by the caller. Only rows where that field is
        // greater than zero are kept.
        QFilter[] casFilters = {new QFilter("org", QCP.in, orgIds), new QFilter("bookdate", QCP.large_equals, beginDate),
            new QFilter("bookdate", QCP.less_than, endDate), new QFilter(amountFiled, QCP.large_than, 0)};

        /** 查询银行日记账数据 **/
        DynamicObjectCollection collection;
        try (DataSet journalRows = QueryServiceHelper.queryDataSet(ALGO, "cas_bankjournal", casFields,
            casFilters, null)) {
            // The rows are copied into a collection inside the try block so that they stay usable
            // after the DataSet closes.
            collection = ORM.create().toPlainDynamicObjectCollection(journalRows);
        }

        // 查询所有的内部户
        Map<Object, DynamicObject> allBankAccountObj = BusinessDataServiceHelper.loadFromCache("bd_accountbanks",
            "bankaccountnumber", null);
        // Collects every account number in bd_accountbanks. A journal whose counterparty account
        // is in this set is dropped below.
        Set<String> allBankAccountNumbers = allBankAccountObj.values().stream()
            .map(v -> v.getString("bankaccountnumber")).collect(Collectors.toSet());

        // 过滤掉是内部户的数据
        List<DynamicObject> bankJournals =
            collection.stream().filter(v -> !allBankAccountNumbers.contains(v.getString("oppacctnumber")))
                .collect(Collectors.toList());

        HashMap<String, Map<Long, List<DynamicObject>>> dataMap = new HashMap<>();
        // Without a middle date, all rows are grouped by fund-flow item id under "dataKey" and no
        // "dataKey4Ratio" entry is added.
        if (middleDate == null) {
            Map<Long, List<DynamicObject>> data =
                bankJournals.stream().collect(Collectors.groupingBy(v -> v.getLong("itemId")));
            dataMap.put("dataKey", data);
            return dataMap;
        } else {
            // Rows are bucketed by the year and month of bookdate. The month of middleDate is the
            // current month and the month of beginDate is the comparison month. Rows in any other
            // month are ignored.
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM");
            String curMonthKey = format.format(middleDate);
            String lastMonthKey = format.format(beginDate);
            Map<String, List<DynamicObject>> groupByMonth =
                bankJournals.stream().collect(Collectors.groupingBy(v -> format.format(v.getDate("bookdate"))));
            List<DynamicObject> data = groupByMonth.get(curMonthKey);
            // When the current month has no rows, "dataKey" maps to null and "dataKey4Ratio" is
            // not added.
            if (data == null) {
                dataMap.put("dataKey", null);
                return dataMap;
            }
            Map<Long, List<DynamicObject>> curMonthData =
                data.stream().collect(Collectors.groupingBy(v -> v.getLong("itemId")));
            dataMap.put("dataKey", curMonthData);
            // "dataKey4Ratio" is added even when the comparison month has no rows; in that case
            // its value is null.
            Map<Long, List<DynamicObject>> lastMonthData = null;
            List<DynamicObject> lastData = groupByMonth.get(lastMonthKey);
            if (lastData != null) {
                lastMonthData = lastData.stream().collect(Collectors.groupingBy(v -> v.getLong("itemId")));
            }
            dataMap.put("dataKey4Ratio", lastMonthData);
        }
        return dataMap;
    }

    /**
     * 获取银行流水信息
     *
     * @param orgIds 过滤组织
     * @param beginDate 开始时间
     * @param endDate 结束时间
     * @return 过滤后数据信息
     */
    public static List<DynamicObject> getBankJournals(Set<Long> orgIds, Date beginDate, Date endDate) {

        String dataSource = (String) SystemParamHelper.getDataSource();
        // 系统参数中的数据源为A时不返回数据
        if (StringUtils.equals("A", dataSource)) {
            return new ArrayList<>();
        }
        // The constant entityname column marks each row with its source entity.
        String casFields =
            "id,direction,debitamount,creditamount,bookdate,currency,currency.sign,currency.amtprecision,org,org.name orgName,oppunit,oppacctnumber,'cas_bankjournal' entityname";
        QFilter[] casFilters = {new QFilter("org", QCP.in, orgIds), new QFilter("bookdate", QCP.large_equals, beginDate),
            new QFilter("bookdate", QCP.less_than, endDate)};
        // 获取银行日记账
        List<DynamicObject> bankJournals = QueryServiceHelper.query("cas_bankjournal", casFields, casFilters);
        // Rows are sorted by ascending bookdate before filtering, and the filter keeps that order.
        bankJournals.sort(Comparator.comparing(v -> v.getDate("bookdate")));

        // 过滤掉是内部户的数据
        Map<Object, DynamicObject> allBankAccountObj = BusinessDataServiceHelper.loadFromCache("bd_accountbanks",
            "bankaccountnumber", null);
        Set<String> allBankAccountNumbers = allBankAccountObj.values().stream()
            .map(v -> v.getString("bankaccountnumber")).collect(Collectors.toSet());
        // Journals whose counterparty account number belongs to any account in bd_accountbanks are
        // removed.
        bankJournals = bankJournals.stream().filter(v -> !allBankAccountNumbers.contains(v.getString("oppacctnumber")))
            .collect(Collectors.toList());

        return bankJournals;
    }

    /**
     * @param orgIds 筛选组织
     * @param beginDate 查询开始日期
     * @param endDate 查询结束日期
     * @return 返回结果集
     */
    public static List<DynamicObject> getTradeDetailsMonitor(String monType, Set<Long> orgIds, Date beginDate,
        Date endDate) {
        // 查询组织下所有的银行账号
        List<DynamicObject> bankAccounts = BankAccountHelper.getAllBankAccountsByOrgs(orgIds);
        // Accounts are split into two id sets. The "accountIdsBank" ids are read from
        // mon_transaction_bei and the "accountIdsNoBank" ids from cas_bankjournal.
        Map<String, Set<Long>> map = BankAccountHelper.dealBankAccounts(bankAccounts);
        Set<Long> accountIdsBank = map.get("accountIdsBank");
        Set<Long> accountIdsNoBank = map.get("accountIdsNoBank");

        /* =======================分为银行的数据和非银行的数据=======================*/
        QFilter orgFilter = new QFilter("org", QCP.in, orgIds);
        QFilter dateFilter = new QFilter("bookdate", QCP.large_equals, beginDate).and("bookdate", QCP.less_than,
            endDate);
        QFilter monTypeFilter;
        // Each monitoring tab maps to one flag field that must equal "1". "largeamounttab" and any
        // unmatched value use the large-amount flag.
        switch (monType) {
            case "sensitivetab":
                monTypeFilter = new QFilter("issensitive", QCP.equals, "1");
                break;
            case "doubttab":
                monTypeFilter = new QFilter("isdoubt", QCP.equals, "1");
                break;
            case "attentiontab":
                monTypeFilter = new QFilter("isattention", QCP.equals, "1");
                break;
            case "largeamounttab":
            default:
                monTypeFilter = new QFilter("islargeamount", QCP.equals, "1");
                break;
        }

        // Both queries share the organisation, date and monitoring filters. They differ only in
        // the entity and in which account id set is used.
        QFilter beiAccountFilter = new QFilter("accountbank", QCP.in, accountIdsBank);
        QFilter[] beiFilters = {orgFilter, beiAccountFilter, dateFilter, monTypeFilter};
        // Empty literals stand in for direction and recpaytype so that this field list lines up
        // column for column with the journal list for the union.
        String beiFields =
            "id,org.name,debitamount,creditamount,'' as direction,"
                + "currency.sign,currency.amtprecision,oppunit,bookdate,'' as recpaytype,'' as recpaytypeid.name,"
                + "islargeamount,issensitive,isattention,isdoubt,'bei_transdetail' entityname";// 字段

        QFilter casAccountFilter = new QFilter("accountbank", QCP.in, accountIdsNoBank);
        QFilter[] casFilters = {orgFilter, casAccountFilter, dateFilter, monTypeFilter};
        String casFields =
            "id,org.name,debitamount,creditamount,direction,"
                + "currency.sign,currency.amtprecision,oppunit,bookdate,recpaytype,recpaytypeid.name,"
                + "islargeamount,issensitive,isattention,isdoubt,'cas_bankjournal' entityname";// 字段

        try (DataSet beiDataSet = QueryServiceHelper.queryDataSet(ALGO, "mon_transaction_bei", beiFields,
            beiFilters, null)) {
            try (DataSet casDataSet = QueryServiceHelper.queryDataSet(ALGO, "cas_bankjournal", casFields,
                casFilters, null)) {
                // The two sources are unioned and ordered by bookdate descending, so the newest
                // transactions come first.
                try (DataSet resultDataSet = beiDataSet.union(casDataSet).orderBy(new String[] {"bookdate desc"})) {
                    return ORM.create().toPlainDynamicObjectCollection(resultDataSet);
                }
            }
        }
    }

    /**
     * @param orgIds 筛选组织
     * @param beginDate 查询开始日期
     * @param endDate 查询结束日期
     * @return 返回结果集
     */
    public static List<DynamicObject> getTradeDetails(Set<Long> orgIds, Date beginDate, Date endDate) {

        /* =======================分为银行的数据和非银行的数据=======================*/
        String beiFields =
            "id,debitamount creditamount,creditamount debitamount,bizdate bookdate,"
                + "currency,company org,company.name orgName,oppunit,oppbanknumber oppacctnumber,'bei_transdetail' entityname";// 字段
        QFilter[] beiFilters = {new QFilter("company", QCP.in, orgIds),
            new QFilter("bizdate", QCP.large_equals, beginDate), new QFilter("bizdate", QCP.less_than, endDate)};
        String casFields = "id,debitamount,creditamount,bookdate,"
            + "currency,org,org.name orgName,oppunit,oppacctnumber,'cas_bankjournal' entityname";// 字段
        QFilter[] casFilters = {new QFilter("org", QCP.in, orgIds),
            new QFilter("bookdate", QCP.large_equals, beginDate), new QFilter("bookdate", QCP.less_than, endDate)};
        // Only accounts returned for these organisations are split between the two sources in the
        // overload below.
        List<DynamicObject> bankAccounts = BankAccountHelper.getBankAccountsByOrgs(orgIds); // 过滤银行账户
        List<DynamicObject> tradeDetails = getTradeDetails(bankAccounts, casFields, beiFields, casFilters, beiFilters);
        // The merged list is sorted by ascending bookdate, so rows from both sources are
        // interleaved by date.
        tradeDetails.sort(Comparator.comparing(v -> v.getDate("bookdate")));

        // 过滤掉是内部户的数据
        Map<Object, DynamicObject> allBankAccountObj = BusinessDataServiceHelper.loadFromCache("bd_accountbanks",
            "bankaccountnumber", null);
        Set<String> allBankAccountNumbers = allBankAccountObj.values().stream()
            .map(v -> v.getString("bankaccountnumber")).collect(Collectors.toSet());
        // Rows whose counterparty account number belongs to any account in bd_accountbanks are
        // removed after sorting.
        tradeDetails = tradeDetails.stream().filter(v -> !allBankAccountNumbers.contains(v.getString("oppacctnumber")))
            .collect(Collectors.toList());

        return tradeDetails;
    }

    /**
     * @param bankAccounts 银行账户
     * @param casFields 银行日记账查询字段
     * @param beiFields 交易明细查询字段
     * @param casFilters 银行日记账过滤条件
     * @param beiFilters 交易明细过滤条件
     * @return 返回统计结果集
     */
    public static List<DynamicObject> getTradeDetails(List<DynamicObject> bankAccounts, String casFields,
        String beiFields, QFilter[] casFilters, QFilter[] beiFilters) {

        /* =======================分为银行的数据和非银行的数据=======================*/
        // 按银行账户区分账户id
        Map<String, Set<Long>> map = BankAccountHelper.dealBankAccounts(bankAccounts);
        // The keys "accountIdsBank" and "accountIdsNoBank" decide which source each account's rows
        // come from.
        Set<Long> accountIdsBank = map.get("accountIdsBank");
        Set<Long> accountIdsNoBank = map.get("accountIdsNoBank");

        // --------------------交易明细-------------------------------
        // 过滤出 银行-交易明细
        List<QFilter> filterLst = Stream.of(beiFilters).collect(Collectors.toList());
        filterLst.add(new QFilter("accountbank", QCP.in, accountIdsBank));

        // The bank-group accounts are read from bei_transdetail with the caller's fields and
        // filters. The caller must alias those fields to the journal names if the merged rows are
        // to be read alike.
        List<DynamicObject> tradeDetails_bank =
            QueryServiceHelper.query("bei_transdetail", beiFields, filterLst.toArray(new QFilter[0]));

        // --------------------银行日记账-------------------------------
        filterLst = Stream.of(casFilters).collect(Collectors.toList());
        // The list is rebuilt from casFilters so that the bank-group account filter does not carry
        // over into the journal query.
        filterLst.add(new QFilter("accountbank", QCP.in, accountIdsNoBank));
        List<DynamicObject> tradeDetails_noBank =
            QueryServiceHelper.query("cas_bankjournal", casFields, filterLst.toArray(new QFilter[0]));

        // 将查询到的数据合并到一个集合中
        List<DynamicObject> tradeDetailsAll =
            new ArrayList<>(tradeDetails_bank.size() + tradeDetails_noBank.size());
        tradeDetailsAll.addAll(tradeDetails_bank);
        tradeDetailsAll.addAll(tradeDetails_noBank);
        return tradeDetailsAll;
    }

    /**
     * 通过币别区分明细获得总值
     *
     * @param entries 集合
     * @return 返回币别后总额
     */
    public static BigDecimal diffCurrencySumMoney(List<DynamicObject> entries, AmountHandler amountHandler) {
        BigDecimal sumTotalMoney = BigDecimal.ZERO;
        // A null or empty list returns zero without checking any exchange rates.
        if (entries != null && entries.size() > 0) {
            // 根据币别区分 交易明细  币别-金额Map<Long, BigDecimal>
            Map<Long, BigDecimal> currencyMoneyMap = new HashMap<>();
            for (DynamicObject bj : entries) {
                // Reads e_currency and e_amount, the aliases produced by
                // getBankJournal4TrafficStructure. Rows without a currency (id 0) are skipped.
                long currencyId = bj.getLong("e_currency");
                if (currencyId == 0) {
                    continue;
                }

                // Amounts are summed per currency. For example, entries of 40 and 60 in one
                // currency give 100 before conversion.
                BigDecimal sumMoney = currencyMoneyMap.get(currencyId);
                if (sumMoney == null) {
                    currencyMoneyMap.put(currencyId, bj.getBigDecimal("e_amount"));
                } else {
                    currencyMoneyMap.put(currencyId, sumMoney.add(bj.getBigDecimal("e_amount")));
                }

            }

            // Every currency is checked before any conversion, so the method either converts all
            // totals or throws MONException naming the currencies that have no rate.
            List<String> noExchangeRateCurrency = amountHandler.verifyExchangeRate(currencyMoneyMap.keySet());
            if (!noExchangeRateCurrency.isEmpty()) {
                throw new MONException(MONErrorCodeBox.NO_EXCHANGE_RATE, noExchangeRateCurrency);
            }

            for (Map.Entry<Long, BigDecimal> entry : currencyMoneyMap.entrySet()) {
                long srcCurrencyId = entry.getKey();
                BigDecimal totalMoney = currencyMoneyMap.get(srcCurrencyId);
                // Each currency's total is converted once and added to the running sum.
                totalMoney = amountHandler.convertByCurrency(srcCurrencyId, totalMoney);
                sumTotalMoney = sumTotalMoney.add(totalMoney);
            }
        }
        return sumTotalMoney;
    }

    /**
     * Checks exchange rates for every currency key first and throws MONException with the names of
     * the currencies that lack a rate. It then converts each currency total and adds them, so no
     * partial sum is returned.
     */
    public static BigDecimal diffCurrencyToMainCurrency(Map<Long, BigDecimal> currencyTotalMoney,
        AmountHandler amountHandler) {

        List<String> errCurrencyNames = amountHandler.verifyExchangeRate(currencyTotalMoney.keySet());
        if (!errCurrencyNames.isEmpty()) {
            throw new MONException(MONErrorCodeBox.NO_EXCHANGE_RATE, errCurrencyNames);
        }

        BigDecimal total = BigDecimal.ZERO;

        for (Map.Entry<Long, BigDecimal> entry : currencyTotalMoney.entrySet()) {
            Long id = entry.getKey();
            BigDecimal totalMoney = entry.getValue();
            totalMoney = amountHandler.convertByCurrency(id, totalMoney);
            total = total.add(totalMoney);
        }

        return total;
    }

}
