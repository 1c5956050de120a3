/*
 * Reads account balances from two entities, bei_bankbalance for the accounts that
 * BankAccountHelper.dealBankAccounts lists under accountIdsBank and cas_accountbalance for those
 * under accountIdsNoBank, and merges the rows into one list. From that list it keeps, for each
 * org, account and currency, the row with the latest bookdate. It then totals the amounts per
 * currency and converts each total through an AmountHandler to build pie data or detail rows
 * grouped by company, bank category or currency. The query strings alias columns to shared names
 * such as org, bankaccount, currency, amount and bookdate, so later steps read rows from either
 * entity the same way. A separate path left-joins bei_bankbalance with enabled bd_accountbanks in
 * a DataSet and returns the most recently modified balance per bank or bank category.
 */
package kd.tmc.mon.mobile.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.mon.mobile.business.exception.MONErrorCodeBox;
import kd.tmc.mon.mobile.business.exception.MONException;
import kd.tmc.mon.mobile.enums.BankAccountDataSourceEnum;
import kd.tmc.mon.mobile.enums.FinOrgTypeEnum;

/**
 * All methods are static and the class holds no fields; the AmountHandler, field lists and filters
 * pass between methods only as arguments.
 */
public class AccountBalanceHelper {

	/**
	 * Keeps the latest row per org, account and currency, which also checks that every currency
	 * has an exchange rate, then adds up the converted totals. For example, two rows for the same
	 * key dated the 1st and the 5th count only the 5th.
	 */
	public static BigDecimal getSumMoney(Set<Long> orgIds) {
		AmountHandler amountHandler = AmountHandler.getAmountHandler();
		Map<String, DynamicObject> recent = getRecentAccountBalancesByOrg(orgIds, amountHandler);
		return diffCurrencySumMoney(recent.values(), amountHandler);
	}
	
	/**
	 * 根据组织ids汇总账户余额（含现金账户）
	 * @param orgIds 组织ids
	 * @param showRange 分组方式：company、bank、currency
	 * @return List<PieModel> 汇总结果
	 */
	public static List<PieModel> groupAccountBalances(Set<Long> orgIds, String showRange) {

		AmountHandler amountHandler = AmountHandler.getAmountHandler();
		// Both field lists alias their columns to the same names (org, bankaccount, bank,
		// currency, amount, bookdate), because the grouping code below reads rows from either
		// entity with one set of keys.
		String beiFields = "company org,company.name orgName,accountbank bankaccount,accountbank.bank bank,currency,currency.name currencyName,currency.sign currencySign,amount,bizdate bookdate";
		String casFields = "org,org.name orgName,bankaccount,bankaccount.bank bank,currency,currency.name currencyName,currency.sign currencySign,amount,bookdate";
		// Passing the handler makes this call check exchange rates for every currency found and
		// throw MONException before any pie is built.
		Map<String, DynamicObject> recent = getRecentAccountBalancesByOrg(orgIds, casFields, beiFields, amountHandler);
		// The company and bank pies show amounts already converted into this currency, so they
		// take its sign rather than each row's own sign.
		DynamicObject currencyObj = amountHandler.getCurrency();
		// 组织本位币符号
		String currencySign = currencyObj.getString("sign");

		// Stays null when showRange is not company, bank or currency.
		List<PieModel> result = null;
		if ("company".equals(showRange)) { // 按公司分组
			// 按组织id分组并计算换算后的余额、计算出每个组织的汇总数据
			Map<Long, List<DynamicObject>> amountGroupByOrgBeforeConverter = recent.values().stream()
					.collect(Collectors.groupingBy((v) -> v.getLong("org")));

			// groupingBy never produces an empty list, so get(0) always finds a row to take the
			// org name from.
			Function<Entry<Long, List<DynamicObject>>, PieModel> mapper = (e) -> {
				// 获取换算后的金额
				BigDecimal amt = diffCurrencySumMoney(e.getValue(), amountHandler);
				return new PieModel(e.getValue().get(0).getString("orgName"), amt, currencySign);
			};
			result = amountGroupByOrgBeforeConverter.entrySet().stream().map(mapper).collect(Collectors.toList());
		} else if ("bank".equals(showRange)) { // 按银行分类分组，无分类的按银行
			// Each bank's rows are converted to one amount per bank first, and the bank totals are
			// then added together into their category below.
			Map<Long, List<DynamicObject>> amountGroupByBankBeforeConverter = recent.values().stream()
					.collect(Collectors.groupingBy((v) -> v.getLong("bank")));
			Map<Long, BigDecimal> amountGroupByBankAfterConverter = amountGroupByBankBeforeConverter.entrySet().stream()
					.collect(Collectors.toMap(Map.Entry::getKey, e -> diffCurrencySumMoney(e.getValue(), amountHandler)));

			// 获取银行的分类
			Object[] bankIds = amountGroupByBankAfterConverter.keySet().toArray();
			// Banks that this bd_finorginfo lookup does not return are never matched in the loop,
			// so their balances are left out of the result.
			List<DynamicObject> banksWithType = QueryServiceHelper.query("bd_finorginfo",
					"id, name, bank_cate, bank_cate.name cateName", new QFilter("id", "in", bankIds).toArray());
			// 得到<银行分类id,PieModel>映射表
			HashMap<Long, PieModel> amountGroupByBankType = new HashMap<>();
			for (DynamicObject bankWithType : banksWithType) {
				// Scans every bank total for each looked-up bank and keeps only the one whose id
				// matches, so each bank is added once.
				amountGroupByBankAfterConverter.forEach((bankId, amount) -> {
					if (bankId == bankWithType.getLong("id")) {
						long bankCateId = bankWithType.getLong("bank_cate");
						// A bank with a category is keyed by the category id, and a bank without
						// one is keyed by its own id.
						long bankTypeId = bankCateId != 0L ? bankCateId : bankId;
						// Adds this bank's amount to any amount already stored under the key. For
						// example, banks 11 and 12 in category 7 with 100 and 50 first store 100,
						// then replace it with a PieModel of 150.
						BigDecimal amt = amountGroupByBankType.containsKey(bankTypeId)
								? amountGroupByBankType.get(bankTypeId).getAmount().add(amount)
								: amount;
						// 优先用银行的分类名称，无分类则用银行名称
						String bankTypeName = bankCateId != 0L ? bankWithType.getString("cateName")
								: bankWithType.getString("name");
						amountGroupByBankType.put(bankTypeId, new PieModel(bankTypeName, amt, currencySign));
					}
				});
			}
			// Comes from a HashMap, so the slices are in no set order.
			result = new ArrayList<>(amountGroupByBankType.values());
		} else if ("currency".equals(showRange)) { // 按币种分组
			// 按币种id分组、计算出每个币种的汇总数据
			Function<Entry<Long, List<DynamicObject>>, PieModel> mapper = (e) -> {

				// Adds up the raw amounts in the group's own currency, counting null as zero. The
				// PieModel gets both the converted total and this raw total, plus the currency's
				// own sign.
				BigDecimal amt = e.getValue().stream().map(accountbalance -> accountbalance.getBigDecimal("amount") == null ? BigDecimal.ZERO : accountbalance.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
				// 获取换算后的金额
				BigDecimal mainCurrencyAmt = diffCurrencySumMoney(e.getValue(), amountHandler);
				DynamicObject first = e.getValue().get(0);
				return new PieModel(first.getString("currencyName"), mainCurrencyAmt, amt, first.getString("currencySign"));
			};
			result = recent.values().stream().collect(Collectors.groupingBy((v) -> v.getLong("currency"))).entrySet()
					.stream().map(mapper).collect(Collectors.toList());
		}
		return result;
	}

	/**
	 * Builds one map per company, bank category or currency, chosen by tabKey. Any other tabKey
	 * returns an empty list rather than null.
	 */
	public static List<Map<String, Object>> groupAccountBalancesDetail(Set<Long> orgList, String tabKey) {
		List<Map<String, Object>> dataLst = new ArrayList<>();
		AmountHandler amountHandler = AmountHandler.getAmountHandler();
		DynamicObject currencyObj = amountHandler.getCurrency();
		// Each tab adds its own name columns to these shared field lists before querying.
		String casSelect = "org,amount,bankaccount,currency,bookdate";
		String beiSelect = "company org,amount,accountbank bankaccount,currency,bizdate bookdate";
		if ("tab_org".equals(tabKey)) {
			casSelect += ",org.name orgName";
			beiSelect += ",company.name orgName";
			// The handler is passed here, so a missing exchange rate throws before any row is
			// built.
			Map<String, DynamicObject> accountBalances = getRecentAccountBalancesByOrg(orgList, casSelect, beiSelect, amountHandler);
			// 按公司分组
			Map<Long, List<DynamicObject>> amountGroupByOrgBeforeConverter = accountBalances.values().stream()
					.collect(Collectors.groupingBy((v) -> v.getLong("org")));
			Set<Entry<Long, List<DynamicObject>>> entrySet = amountGroupByOrgBeforeConverter.entrySet();
			Iterator<Entry<Long, List<DynamicObject>>> iterator = entrySet.iterator();
			while (iterator.hasNext()) {
				Map<String, Object> data = new HashMap<>();
				Entry<Long, List<DynamicObject>> mapEntry = iterator.next();
				List<DynamicObject> accountBalenceLst = mapEntry.getValue();
				// 组织id、名称
				data.put("id", mapEntry.getKey());
				data.put("name", accountBalenceLst.get(0).getString("orgName"));
				// 获取换算后的金额参照本位币
				BigDecimal amount = diffCurrencySumMoney(accountBalenceLst, amountHandler);
				data.put("amount", amount);
				// 银行账户数量
				Set<Long> bankaccounts = accountBalenceLst.stream().map(d -> d.getLong("bankaccount"))
						.collect(Collectors.toSet());
                // The account ids come from a set, so duplicates count once. For example, rows on
                // accounts 5, 5 and 9 give accountnum 2, and accountstr joins 5 and 9 with commas
                // in set order.
                data.put("accountnum", bankaccounts.size());
                // 账户id集合
                data.put("accountstr", bankaccounts.stream().map(String::valueOf)
                        .collect(Collectors.joining(",")));
				// 本位币符号
				data.put("sign", currencyObj.getString("sign"));
				// For this tab the displayed amount is the same converted total as amount.
				data.put("amtprecision", currencyObj.getInt("amtprecision"));
				data.put("displayAmount", amount);
				dataLst.add(data);
			}
		} else if ("tab_bank".equals(tabKey)) {
			// Adds the bank id and name so rows can be grouped per bank and named when the bank
			// has no category.
			casSelect = casSelect + ",bankaccount.bank.id bankId, bankaccount.bank.name bankName";
			beiSelect = beiSelect + ",accountbank.bank.id bankId, accountbank.bank.name bankName";
			Map<String, DynamicObject> accountBalances = getRecentAccountBalancesByOrg(orgList, casSelect, beiSelect, amountHandler);
			Set<Long> bankIds  = accountBalances.values().stream().map(v -> v.getLong("bankId")).collect(Collectors.toSet());
			// 获取银行的分类
			String selectFields = "id, bank_cate.id catId, bank_cate.name catName";
			// One lookup for all distinct banks gives each bank's category id and name.
			QFilter[] filters = new QFilter("id","in", bankIds).toArray();
			DynamicObjectCollection bankObjs = QueryServiceHelper.query("bd_finorginfo", selectFields, filters);
			Map<Long, List<DynamicObject>> bankMap = bankObjs.stream().collect(Collectors.groupingBy(v -> v.getLong("id")));
			// 按银行分组
			Map<Long, List<DynamicObject>> groupByBank = accountBalances.values().stream()
					.collect(Collectors.groupingBy((v) -> v.getLong("bankId")));
			// 按银行分类分组
			Map<Long, Map<String, Object>> groupByBankCat  = new HashMap<>();
			for (Entry<Long, List<DynamicObject>> entry : groupByBank.entrySet()) {
				long bankId = entry.getKey();
				List<DynamicObject> balanceLst = entry.getValue();
				List<DynamicObject> bankList = bankMap.get(bankId);
				// Banks missing from the bd_finorginfo result are skipped, so their balances
				// appear under no category.
				if (bankList == null || bankList.isEmpty()) continue;
				// A catId of 0 means the bank has no category. The bank's own id and the bankName
				// from its first balance row then stand in for it.
				long id = bankMap.get(bankId).get(0).getLong("catId");
				String name = "";
				if (id != 0L) {
					name = bankMap.get(bankId).get(0).getString("catName");
				} else {
					id = bankId;
					name = balanceLst.get(0).getString("bankName");
				}
				// The first bank of a category creates its map, and later banks of the same
				// category append their rows to the same balanceLst. Banks 11 and 12 in category 7
				// end up in one list.
				if (!groupByBankCat.containsKey(id)) {
					Map<String, Object> data = new HashMap<>();
					data.put("id", id);
					data.put("name", name);
					data.put("balanceLst", new ArrayList<>());
					groupByBankCat.put(id, data);
				}
				((List<DynamicObject>) groupByBankCat.get(id).get("balanceLst")).addAll(balanceLst);
			}
			// Each map added to the result still holds the merged rows under balanceLst, next to
			// the computed keys.
			for (Entry<Long, Map<String, Object>> entry: groupByBankCat.entrySet()) {
				Map<String, Object> data = entry.getValue();
				// Converts once over all rows of the category, so amounts in the same currency
				// from different banks are added together before conversion.
				BigDecimal amount = diffCurrencySumMoney((List<DynamicObject>) data.get("balanceLst"), amountHandler);
				data.put("amount", amount);
				// 获取组织数量以及组织id集合
				Set<Long> orgCounts = ((List<DynamicObject>) data.get("balanceLst")).stream()
						.map(m -> m.getLong("org")).collect(Collectors.toSet());
                // orgnum and orgstr count and list the distinct org ids in the category, the same
                // way accounts are counted below.
                data.put("orgnum", orgCounts.size());
                data.put("orgstr", orgCounts.stream().map(String::valueOf).collect(Collectors.joining(",")));
                // 获取银行账户数量及银行账户id集合
                Set<Long> accountNums = ((List<DynamicObject>) data.get("balanceLst")).stream()
                        .map(d -> d.getLong("bankaccount")).collect(Collectors.toSet());
                data.put("accountnum", accountNums.size());
                data.put("accountstr", accountNums.stream().map(String::valueOf).collect(Collectors.joining(",")));
				// 本位币符号
				data.put("sign", currencyObj.getString("sign"));
				data.put("amtprecision", currencyObj.getInt("amtprecision"));
				data.put("displayAmount", amount);
				dataLst.add(data);
			}
		} else if ("tab_currency".equals(tabKey)) {
			// Sign and precision are read from each row's own currency here, unlike the other
			// tabs, which use the handler's currency.
			casSelect = casSelect + ",currency.name currencyName, currency.sign sign, currency.amtprecision amtprecision";
			beiSelect = beiSelect + ",currency.name currencyName, currency.sign sign, currency.amtprecision amtprecision";
			Map<String, DynamicObject> accountBalances = getRecentAccountBalancesByOrg(orgList, casSelect, beiSelect, amountHandler);
			// 按币种分组并计算换算后的余额
			Map<Long, List<DynamicObject>> amountGroupByCurrencyBeforeConverter = accountBalances.values().stream()
					.collect(Collectors.groupingBy((v) -> v.getLong("currency")));
			Set<Entry<Long, List<DynamicObject>>> entrySet = amountGroupByCurrencyBeforeConverter.entrySet();
			Iterator<Entry<Long, List<DynamicObject>>> iterator = entrySet.iterator();
			while (iterator.hasNext()) {
				Map<String, Object> data = new HashMap<>();
				Entry<Long, List<DynamicObject>> mapEntry = iterator.next();
				List<DynamicObject> accountBalenceLst = mapEntry.getValue();
				data.put("id", mapEntry.getKey());
				data.put("name", accountBalenceLst.get(0).getString("currencyName"));
				// amount is converted into the handler's currency, while displayAmount below stays
				// in the group's own currency.
				data.put("amount", diffCurrencySumMoney(accountBalenceLst, amountHandler));
				data.put("sign", accountBalenceLst.get(0).getString("sign"));
				data.put("amtprecision", accountBalenceLst.get(0).getInt("amtprecision"));
				// As in the converted sum, a null amount here counts as zero.
				BigDecimal displayAmount = accountBalenceLst.stream()
						.map(v -> v.getBigDecimal("amount") == null ? BigDecimal.ZERO : v.getBigDecimal("amount"))
						.reduce(BigDecimal.ZERO, BigDecimal::add);
				data.put("displayAmount", displayAmount);
				dataLst.add(data);
			}
		}
		return dataLst;
	}

	/**
	 * 获取指定组织最新账户余额
	 *
	 * @param orgIds        组织
	 * @param amountHandler 金额处理
	 * @return key: orgId + "," + bankaccountId + "," + currencyId value: 所属账户余额
	 */
	public static Map<String, DynamicObject> getRecentAccountBalancesByOrg(Set<Long> orgIds, AmountHandler amountHandler) {
		// 公司、账户、银行、币别、金额、业务日期
		String casFields = "org,bankaccount,bankaccount.bank bank,currency,amount,bookdate";
		// 公司、关联账户、银行、币别、金额、入账日期
		String beiFields = "company org,accountbank bankaccount,accountbank.bank bank,currency,amount,bizdate bookdate";
		// Uses the default field lists, so the returned rows carry only ids, bank, amount and
		// bookdate, with no names.
		return getRecentAccountBalancesByOrg(orgIds, casFields, beiFields,  amountHandler);
	}

	/**
	 * 取指定组织、银行账户、币别对应的最近账户余额
	 *
	 * @param orgIds         组织ids
	 * @param bankAccountIds 银行账户ids
	 * @param currencyIds    币别ids
	 * @return key: orgId + "," + bankaccountId + "," + currencyId value: 所属账户余额
	 */
	public static Map<String, DynamicObject> getRecentAccountBalances(Set<Long> orgIds, Set<Long> bankAccountIds,
			Set<Long> currencyIds) {
		// One timestamp serves both filters, so the two entities share the same cutoff.
		Date now = new Date();
		// 公司、账户、币别、业务日期、银行账号、账户名、币别代码、金额、来源实体
		String casFields = "org,bankaccount,currency,bookdate,bankaccount.bankaccountnumber bankaccountnumber,bankaccount.name bankname,currency.number currencynumber,amount,null valibalance,null modifytime,'cas_balance' entityNumber";
		// The cas field list fills valibalance and modifytime with null and adds a constant
		// entityNumber, so rows from both entities carry the same columns and show where each came
		// from.
		QFilter[] casFilters = { new QFilter("org", "in", orgIds), new QFilter("currency", "in", currencyIds),
				new QFilter("bookdate", "<=", now) };
		// 公司、关联账户、币别、入账日期、银行账号、账户名、币别代码、金额、可用余额、修改时间、来源实体
		String beiFields = "company org,accountbank bankaccount,currency,bizdate bookdate,accountbank.bankaccountnumber bankaccountnumber,accountbank.name bankname,currency.number currencynumber,amount,valibalance,modifytime,'bei_balance' entityNumber";
		QFilter[] beiFilters = { new QFilter("company", "in", orgIds), new QFilter("currency", "in", currencyIds),
				new QFilter("bizdate", "<=", now) };
		// No handler is passed, so exchange rates are not checked. The account id restriction is
		// added later, when the ids are split between the two entities.
		return getRecentAccountBalances(bankAccountIds, casFields, beiFields, casFilters, beiFilters);
	}

	/**
	 * Queries only bei_bankbalance and filters directly on the given account ids, without
	 * splitting them through dealBankAccounts, and does not check exchange rates.
	 */
	public static Map<String, DynamicObject> getRecentAccountBalancesByBank(Set<Long> orgIds, Set<Long> bankAccountIds,
			Set<Long> currencyIds) {
		Date now = new Date();
		// 公司、关联账户、币别、入账日期、银行账号、账户名、公司名称、币别代码、金额、可用余额、修改时间
		String beiFields = "company org,accountbank bankaccount,currency,bizdate bookdate,accountbank.bankaccountnumber bankaccountnumber,accountbank.name bankname,company.name orgname,currency.number currencynumber,amount,valibalance,modifytime";
		QFilter[] beiFilters = { new QFilter("company", "in", orgIds), new QFilter("accountbank", "in", bankAccountIds),
				new QFilter("currency", "in", currencyIds), new QFilter("bizdate", "<=", now) };
		List<DynamicObject> accountBalancesAll = getAccountBalancesByBank(beiFields, beiFilters);
		return getRecentAccountBalances(accountBalancesAll);
	}

	public static Map<String, DynamicObject> getRecentAccountBalancesByOrg(Set<Long> orgIds, String casFields, String beiFields,
			AmountHandler amountHandler) {
		List<DynamicObject> accountBalancesAll = getAccountBalancesByOrg(orgIds, casFields, beiFields);
		// Takes the latest row per key and checks exchange rates when a handler is given.
		return getRecentAccountBalances(accountBalancesAll, amountHandler);
	}

	public static Map<String, DynamicObject> getRecentAccountBalances(Set<Long> bankAccountIds,
			String casFields, String beiFields, QFilter[] casFilters, QFilter[] beiFilters) {
		List<DynamicObject> accountBalancesAll = getAccountBalances(bankAccountIds, casFields, beiFields, casFilters, beiFilters);
		// The null handler skips the exchange rate check.
		return getRecentAccountBalances(accountBalancesAll, null);
	}

	public static Map<String, DynamicObject> getRecentAccountBalances(Set<Long> bankAccountIds, String casFields,
			String beiFields, QFilter[] casFilters, QFilter[] beiFilters, AmountHandler amountHandler) {
		List<DynamicObject> accountBalancesAll = getAccountBalances(bankAccountIds, casFields, beiFields, casFilters, beiFilters);
		return getRecentAccountBalances(accountBalancesAll, amountHandler);
	}

	/**
	 * No handler, so the rows are only reduced to the latest per key.
	 */
	public static Map<String, DynamicObject> getRecentAccountBalances(List<DynamicObject> accountBalancesAll) {
		return getRecentAccountBalances(accountBalancesAll, null);
	}

	/**
	 * 在账户余额中取每个组织、账户、币别最新日期的账户余额数据
	 * <p>
	 * 传入金额处理器时校验各币别的汇率
	 * </p>
	 *
	 * @param accountBalancesAll 账户余额
	 * @return key: orgId + "," + bankaccountId + "," + currencyId value: 所属账户余额
	 */
	public static Map<String, DynamicObject> getRecentAccountBalances(List<DynamicObject> accountBalancesAll,
			AmountHandler amountHandler) {
		// 账户最新日期的数据
		HashMap<String, DynamicObject> acctRecentData = new HashMap<>(10);
		for (DynamicObject accountBalance : accountBalancesAll) {
			long orgId = accountBalance.getLong("org");
			long bankaccountId = accountBalance.getLong("bankaccount");
			long currencyId = accountBalance.getLong("currency");
			// Rows whose currency reads as 0 are dropped, so they reach neither the rate check nor
			// any sum built from this map.
			if (currencyId == 0L) continue;
			// 组合key，组织id+账户id+币种id
			String key = orgId + "," + bankaccountId + "," + currencyId;
			DynamicObject recentData = acctRecentData.get(key);
			if (recentData == null) {
				acctRecentData.put(key, accountBalance);
			} else {
				Date bookdate = accountBalance.getDate("bookdate");
				Date recentDatabookdate = recentData.getDate("bookdate");
				// Only a strictly later bookdate replaces the stored row. On equal dates the row
				// met first stays, and since getAccountBalances lists bei rows before cas rows, a
				// bei row wins such a tie.
				recentData = bookdate.compareTo(recentDatabookdate) > 0 ? accountBalance : recentData;
				acctRecentData.put(key, recentData);
			}
		}
		if (amountHandler != null) {
			// Recovers each currency id from the third part of the key. For example, "101,2002,1"
			// gives 1.
			Set<Long> sourceCurrencyIdSet = acctRecentData.keySet().stream().map( v -> Long.parseLong(v.split(",")[2]) ).collect(Collectors.toSet());
			// 校验汇率，返回缺失汇率的币种名称
			List<String> errCurrencyNames = amountHandler.verifyExchangeRate(sourceCurrencyIdSet);
			// Throws with the names of the currencies that have no rate, so the caller gets no
			// map.
			if (!errCurrencyNames.isEmpty()) throw new MONException(MONErrorCodeBox.NO_EXCHANGE_RATE, errCurrencyNames);
		}
		return acctRecentData;
	}

	/**
	 * 查询账户余额数据
	 *
	 * @return 关联账户的账户余额数据
	 */
    public static List<DynamicObject> getAccountBalancesByBank(String beiFields, QFilter[] beiFilters) {
    	// A single query on bei_bankbalance with the given fields and filters, with no account
    	// split and no reduction to the latest row.
    	return QueryServiceHelper.query("bei_bankbalance", beiFields, beiFilters);
    }
	
	/**
	 * 查询账户余额数据
	 *
	 * @return 账户余额，包含现金账户和关联账户的账户余额数据
	 */
	public static List<DynamicObject> getAccountBalancesByOrg(Set<Long> orgIds, String casFields, String beiFields) {
		Date now = new Date();
		List<DynamicObject> bankAcctOpenList = BankAccountHelper.getAllBankAccountsByOrgs(orgIds);
		// 现金账户,企业银行账户过滤条件：业务日期不晚于当前日期
		QFilter[] casFilters = { new QFilter("org", "in", orgIds),
				new QFilter("bookdate", "=", now).or("bookdate", "<", now) };
		// 关联账户余额过滤条件：入账日期不晚于当前日期
		QFilter[] beiFilters = { new QFilter("company", "in", orgIds), new QFilter("bizdate", "=", now).or("bizdate", "<", now)};
		// 现金账户、关联账户余额
		return getAccountBalances(bankAcctOpenList, casFields, beiFields, casFilters,
				beiFilters);
	}
	
	/**
	 * 查询账户余额数据
	 *
	 * @param orgIds 组织ids
	 * @return 账户余额，包含现金账户和关联账户的账户余额数据
	 */
	public static List<DynamicObject> getAccountBalancesByOrg(Set<Long> orgIds, String casFields, String beiFields,
			QFilter[] casFilters, QFilter[] beiFilters) {
		List<DynamicObject> bankAccounts = BankAccountHelper.getAllBankAccountsByOrgs(orgIds);
		// Account filtering happens inside getAccountBalances, after the org's accounts are split
		// by dealBankAccounts.
		return getAccountBalances(bankAccounts, casFields, beiFields, casFilters, beiFilters);
	}

	/**
	 * 查询账户余额数据
	 *
	 * @param bankAccountIds 银行账户ids
	 * @return 账户余额，包含现金账户和关联账户的账户余额数据
	 */
	public static List<DynamicObject> getAccountBalances(Set<Long> bankAccountIds, String casFields, String beiFields,
			QFilter[] casFilters, QFilter[] beiFilters) {
		List<DynamicObject> bankAccounts = BankAccountHelper.getBankAccounts(bankAccountIds);
		return getAccountBalances(bankAccounts, casFields, beiFields, casFilters, beiFilters);
	}

    /**
     * 查询账户余额数据
     *
     * @param bankAccounts 银行账户
     * @return 账户余额，包含现金账户和关联账户的账户余额数据
     */
 	public static List<DynamicObject> getAccountBalances(List<DynamicObject> bankAccounts, String casFields, String beiFields,
              QFilter[] casFilters, QFilter[] beiFilters) {
 		// dealBankAccounts returns two id sets under these string keys. The accountIdsBank set
 		// restricts the bei_bankbalance query and the accountIdsNoBank set restricts the
 		// cas_accountbalance query.
 		Map<String, Set<Long>> map = BankAccountHelper.dealBankAccounts(bankAccounts);
		Set<Long> accountIdsBank = map.get("accountIdsBank");
		Set<Long> accountIdsNoBank = map.get("accountIdsNoBank");
		// 关联账户
		List<QFilter> filterLst = Stream.of(beiFilters).collect(Collectors.toList());
        filterLst.add(new QFilter("accountbank", "in", accountIdsBank));
        List<DynamicObject> accountbalances_bank = QueryServiceHelper.query("bei_bankbalance", beiFields, filterLst.toArray(new QFilter[0])); 
		// 现金账户，企业银行账户
		filterLst = Stream.of(casFilters).collect(Collectors.toList());
        filterLst.add(new QFilter("bankaccount", "in", accountIdsNoBank));
        List<DynamicObject> accountbalances_noBank = QueryServiceHelper.query("cas_accountbalance", casFields, filterLst.toArray(new QFilter[0])); 
		// 综合账户余额数据
		List<DynamicObject> accountbalancesAll = new ArrayList<>(accountbalances_bank.size() + accountbalances_noBank.size());
 		accountbalancesAll.addAll(accountbalances_bank);
		accountbalancesAll.addAll(accountbalances_noBank);
		return accountbalancesAll;
 	}
	
	/**
	 * 币种不同汇总账户余额(换算后的金额)
	 *
	 * @param accountbalances  账户余额
	 * @param amountHandler	   金额处理器
	 * @return 账户余额(换算后的金额)
	 */
	public static BigDecimal diffCurrencySumMoneyWithVerify(Collection<DynamicObject> accountbalances, AmountHandler amountHandler) {
		// 对应币种的汇总总金额
		BigDecimal sumTotalMoney = BigDecimal.ZERO;
		// Sums like diffCurrencySumMoney but checks rates for all found currencies before
		// converting any. Null or empty input returns ZERO without calling the handler.
		if (accountbalances != null && !accountbalances.isEmpty()) {
			// <币种id,对应币种汇总的金额> 
			HashMap<Long, BigDecimal> currencyMoneyMap = new HashMap<>();
			for (DynamicObject accountbalance : accountbalances) {
				long currencyId = accountbalance.getLong("currency");
				// 过滤掉币种为空的数据
				if (currencyId == 0L) continue;
				// 先从币种金额汇总的map中获取对应币种上已累计的金额
				BigDecimal sumMoney = currencyMoneyMap.get(currencyId);
				if (sumMoney == null) {
					// The first row of a currency is stored with its amount as read. Later rows of
					// that currency count a null amount as zero.
					currencyMoneyMap.put(currencyId, accountbalance.getBigDecimal("amount"));
				}  else {
					BigDecimal amount = accountbalance.getBigDecimal("amount") == null ? BigDecimal.ZERO : accountbalance.getBigDecimal("amount");
					currencyMoneyMap.put(currencyId, sumMoney.add(amount));
				}
			}
			Set<Long> srcCurrencyIds = new HashSet<>(currencyMoneyMap.size());
			for (Map.Entry<Long, BigDecimal> entry : currencyMoneyMap.entrySet()) srcCurrencyIds.add(entry.getKey());
			// 校验汇率，返回缺失汇率的币种名称
			List<String> noExchangeRateCurrency = amountHandler.verifyExchangeRate(srcCurrencyIds);
			// Throws before any conversion, naming the currencies that have no rate.
			if (!noExchangeRateCurrency.isEmpty()) throw new MONException(MONErrorCodeBox.NO_EXCHANGE_RATE, noExchangeRateCurrency);
			for (Map.Entry<Long, BigDecimal> entry : currencyMoneyMap.entrySet()) {
				long srcCurrencyId = entry.getKey();
				BigDecimal totalMoney = currencyMoneyMap.get(srcCurrencyId) == null ? BigDecimal.ZERO : currencyMoneyMap.get(srcCurrencyId);
				// Each currency subtotal is converted once. For example, USD rows of 100 and 50
				// become one conversion of 150, and the result is added to the running total.
				totalMoney = amountHandler.convertByCurrency(srcCurrencyId, totalMoney);
				sumTotalMoney = sumTotalMoney.add(totalMoney);
			}
		}
		return sumTotalMoney;
	}

	/**
	 * 币种不同汇总账户余额(换算后的金额)
	 *
	 * @param accountbalances  账户余额
	 * @param amountHandler	   金额处理器
	 * @return 账户余额(换算后的金额)
	 */
	public static BigDecimal diffCurrencySumMoney(Collection<DynamicObject> accountbalances, AmountHandler amountHandler) {
		// 对应币种的汇总总金额
		BigDecimal sumTotalMoney = BigDecimal.ZERO;
		// Does not check rates itself. The callers in this class check them earlier by passing the
		// handler to getRecentAccountBalances.
		if (accountbalances != null && !accountbalances.isEmpty()) {
			// <币种id,对应币种汇总的金额> 
			HashMap<Long, BigDecimal> currencyMoneyMap = new HashMap<>();
			for (DynamicObject accountbalance : accountbalances) {
				long currencyId = accountbalance.getLong("currency");
				// 过滤掉币种为空的数据
				if (currencyId == 0L) continue;
				// 先从币种金额汇总的map中获取对应币种上已累计的金额
				BigDecimal sumMoney = currencyMoneyMap.get(currencyId);
				if (sumMoney == null) {
					currencyMoneyMap.put(currencyId, accountbalance.getBigDecimal("amount"));
				} else {
					BigDecimal amount = accountbalance.getBigDecimal("amount") == null ? BigDecimal.ZERO : accountbalance.getBigDecimal("amount");
					currencyMoneyMap.put(currencyId, sumMoney.add(amount));
				}
			}
			for (Map.Entry<Long, BigDecimal> entry : currencyMoneyMap.entrySet()) {
				long srcCurrencyId = entry.getKey();
				BigDecimal totalMoney = currencyMoneyMap.get(srcCurrencyId) == null ? BigDecimal.ZERO : currencyMoneyMap.get(srcCurrencyId);
				// Converts each currency subtotal into the handler's currency before adding it to
				// the total.
				totalMoney = amountHandler.convertByCurrency(srcCurrencyId, totalMoney);
				sumTotalMoney = sumTotalMoney.add(totalMoney);
			}
		}
		return sumTotalMoney;
	}

	/**
	 * 获取各个银行（或银行分类）下最近修改的账户余额数据
	 *
	 * @param orgIds 组织ids
	 * @param dataSourceEnum 数据源
	 * @return 各银行最近修改的账户余额数据，按修改时间倒序
	 */
	public static Collection<DynamicObject> achieveLatelyBankBalanceRenewInfo(Set<Long> orgIds, BankAccountDataSourceEnum dataSourceEnum) {
		List<DynamicObject> latelyBankBalanceRenewInfos = new ArrayList<>();
		Collection<DynamicObject> bankBalanceDys = obtainBankBalanceDys(orgIds, dataSourceEnum);
		// Also returns an empty list when obtainBankBalanceDys skips the query for data source B.
		if (CollectionUtils.isEmpty(bankBalanceDys)) {
			return latelyBankBalanceRenewInfos;
		}
		Map<String, List<DynamicObject>> bankBalanceGroupedByFinOrgType = bankBalanceDys.stream()
				.collect(Collectors.groupingBy( (bankBalance) -> {
					String finOrgType = bankBalance.getString("finorgtype");
					// A blank finorgtype is mapped to the NON_EXIST code, and that group is
					// skipped in the loop below.
					if(StringUtils.isBlank(finOrgType)) {
						return FinOrgTypeEnum.NON_EXIST.getCode();
					}
					return finOrgType;
				}));
		for (Map.Entry<String, List<DynamicObject>> bankBalanceEntry : bankBalanceGroupedByFinOrgType.entrySet()) {
			String key = bankBalanceEntry.getKey();
			List<DynamicObject> bankBalances = bankBalanceEntry.getValue();
			if (FinOrgTypeEnum.NON_EXIST.getCode().equals(key)) {
				continue;
			}
			// 银行
			else if (FinOrgTypeEnum.BANK.getCode().equals(key)) {
				// 得到各个银行分类中最近修改的账户信息
				Map<Long, List<DynamicObject>> bankBalanceGroupedByBankCategory = bankBalances.stream()
						.collect(Collectors.groupingBy((bankBalance -> bankBalance.getLong("bankcategoryid"))));
				// Bank-type rows are grouped by bank category, so each category contributes at
				// most one row.
				latelyBankBalanceRenewInfos.addAll(screenLatelyAccountBankOfEachBank(bankBalanceGroupedByBankCategory));
			} else {
				// 得到各个非银行金融机构中最近的修改信息
				Map<Long, List<DynamicObject>> bankBalanceGroupedByNonBankCategory = bankBalances.stream()
						.collect(Collectors.groupingBy( (bankBalance -> bankBalance.getLong("bankid")) ));
				// Any other type is grouped per bank, so each such institution contributes at most
				// one row.
				latelyBankBalanceRenewInfos.addAll(screenLatelyAccountBankOfEachBank(bankBalanceGroupedByNonBankCategory));
			}
		}
		// Sorts newest first. Every row here has a modifytime, because
		// screenLatelyAccountBankOfEachBank drops rows without one.
		latelyBankBalanceRenewInfos.sort( (o1, o2) -> o2.getDate("modifytime").compareTo(o1.getDate("modifytime")));
		return latelyBankBalanceRenewInfos;
	}

	/**
	 * 得到各个银行下最近修改的账号数据
	 * @param bankBalanceMap key - 银行分类id或银行id , value 银行下账户余额数据
	 * @return 各个银行下最近修改的账号数据
	 */
	private static Collection<? extends DynamicObject> screenLatelyAccountBankOfEachBank(Map<Long, List<DynamicObject>> bankBalanceMap) {
		// For each group, drops rows without a modifytime, sorts the rest newest first and keeps
		// the first. A group with no dated row contributes nothing.
		List<DynamicObject> latelyAccountBankOfEachBank = new ArrayList<>();
		for(List<DynamicObject> values : bankBalanceMap.values()) {
			if(CollectionUtils.isEmpty(values)) {
				continue;
			}
			List<DynamicObject> bankBalancesExistModifyTime = values.stream()
					.filter(dy -> dy.getDate("modifytime") != null)
					.sorted( (o1, o2) -> o2.getDate("modifytime").compareTo(o1.getDate("modifytime")))
					.collect(Collectors.toList());
			if (CollectionUtils.isEmpty(bankBalancesExistModifyTime)) {
				continue;
			}
			latelyAccountBankOfEachBank.add(bankBalancesExistModifyTime.get(0));
		}
		return latelyAccountBankOfEachBank;
	}

	/**
	 * 获取银行账户余额数据
	 * <p>1、按数据源筛选组织下的银行账户，查询bei_bankbalance：accountbank.id、currency、amount、modifytime</p>
	 * <p>2、查询已启用的bd_accountbanks：id、finorgtype、bankid、bankcategoryid、finorgname</p>
	 * <p>3、以账户id左联上述两个查询，保留：currency、modifytime、finorgtype、finorgname、bankid、bankcategoryid</p>
	 *
	 * @param orgIds   组织ids
	 * @param dataSourceEnum 数据源
	 * @return 账户余额数据
	 */
	private static Collection<DynamicObject> obtainBankBalanceDys(Set<Long> orgIds, BankAccountDataSourceEnum dataSourceEnum) {
		List<QFilter> filterLst;
		// FROM_A forces data source A. Otherwise the data source comes from the system parameter.
		String dataSource = BankAccountDataSourceEnum.FROM_A == dataSourceEnum ? "A" : (String) SystemParamHelper.getDataSource();
		if (StringUtils.equals("B", dataSource)) {
			// 数据源B：不查询
			return new ArrayList<>();
		}
		// All accounts of the orgs are loaded, then narrowed to the id set used in the balance
		// filter according to the data source.
		List<DynamicObject> allBankAccounts = BankAccountHelper.getAllBankAccountsByOrgs(orgIds);
		// 按数据源筛选账户
		Set<Long> accountIdsBank = new HashSet<>();
		if (StringUtils.equals("A", dataSource)) {
			// 数据源：A，取全部账户
			accountIdsBank.addAll(allBankAccounts.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet()));
		} else {
			// 仅保留金融机构类别为1或已设置银企接口的账户
			accountIdsBank.addAll(allBankAccounts.stream()
							.filter(bankAcct -> "1".equals(bankAcct.getString("finorgtype")) || bankAcct.getBoolean("issetbankinterface"))
							.map(dy -> dy.getLong("id")).collect(Collectors.toSet()));
		}

		Date now = new Date();
		// 过滤条件：组织内、入账日期不晚于当前日期
		QFilter[] beiFilters = { new QFilter("company", "in", orgIds), new QFilter("bizdate", "=", now).or("bizdate", "<", now)};
		// 关联账户余额
		filterLst = Stream.of(beiFilters).collect(Collectors.toList());
		filterLst.add(new QFilter("accountbank", "in", accountIdsBank));
		// Queried as a DataSet so it can be joined in memory with the account data below. The
		// class name is used as the query's algo key.
		DataSet bankBalanceSet = QueryServiceHelper.queryDataSet(AccountBalanceHelper.class.getName(), "bei_bankbalance",
				"accountbank.id,currency,amount,modifytime",
				filterLst.toArray(new QFilter[0]), null);

		// 银行账户：id、finorgtype、bankid、bankcategoryid、finorgname，过滤条件-enable = true
		DataSet acctBankSet = QueryServiceHelper.queryDataSet(
				AccountBalanceHelper.class.getName(),"bd_accountbanks",
				"id, finorgtype,bank.id bankid, bank.bank_cate.id bankcategoryid, case when bank.bank_cate.name is null then bank.name else bank.bank_cate.name end as finorgname",
				new QFilter("enable", "=", Boolean.TRUE).toArray(), null);
		// 账户余额与账户数据按账户id关联
		DataSet dataSet = bankBalanceSet.join(acctBankSet, JoinType.LEFT).on("accountbank.id", "id")
				.select(new String[] { "currency", "modifytime", "finorgtype","finorgname", "bankid","bankcategoryid"}).finish();
		// The left join keeps balance rows whose account is not among the enabled bd_accountbanks.
		// Their account columns come back empty, so a blank finorgtype puts them in the skipped
		// NON_EXIST group.
		return ORM.create().toPlainDynamicObjectCollection(dataSet);
	}

}
