/*
 * Loads bank account records from bd_accountbanks for sets of account or org ids, and sorts their
 * ids into bank-connected and other groups by system parameters. The org-based queries keep only
 * accounts with status normal or closing; getAllBankAccountsByOrgs also applies the base-data
 * filter for the orgs and, unless SystemParamHelper.getSettleContain is true, drops finorgtype 1
 * accounts. dealBankAccounts needs records carrying finorgtype and issetbankinterface, the fields
 * the record queries load by default; it narrows them by the account-range parameter, then splits
 * their ids by the data-source parameter.
 */
package kd.tmc.mon.mobile.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BankAccountHelper {

    private static final Log logger = LogFactory.getLog(BankAccountHelper.class);

    /**
     * Filters by id alone, with no status check, and loads the three fields dealBankAccounts
     * reads.
     */
    public static List<DynamicObject> getBankAccounts(Set bankAccountIds) {
        String fields = "id,issetbankinterface,finorgtype";
        Map<Object, DynamicObject> accountBanks = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", fields, new QFilter("id", "in", bankAccountIds).toArray());
        return new ArrayList<>(accountBanks.values());
    }

    /**
     * Primary keys of the normal or closing accounts of the given orgs that have a bank interface set.
     */
    public static List<Object> getBeiBankAccountsPkByOrgs(Set orgIds) {
        QFilter[] filters = {new QFilter("company", "in", orgIds),
                new QFilter("acctstatus", "in", new String[] { "normal", "closing" }),
                new QFilter("issetbankinterface", "=", "1")};
        return QueryServiceHelper.queryPrimaryKeys("bd_accountbanks", filters, null, -1);
    }

    /**
     * Same as getBeiBankAccountsPkByOrgs without the bank interface condition.
     */
    public static List<Object> getBankAccountsPkByOrgs(Set orgIds) {
        QFilter[] filters = {new QFilter("company", "in", orgIds),
                new QFilter("acctstatus", "in", new String[] { "normal", "closing" })};
        return QueryServiceHelper.queryPrimaryKeys("bd_accountbanks", filters, null, -1);
    }

    /**
     * Record form of getBankAccountsPkByOrgs, loading the fields dealBankAccounts needs.
     */
    public static List<DynamicObject> getBankAccountsByOrgs(Set orgIds) {
        QFilter[] filters = { new QFilter("company", "in", orgIds),
                new QFilter("acctstatus", "in", new String[] { "normal", "closing" }) };
        String fields = "id,issetbankinterface,finorgtype";
        Map<Object, DynamicObject> accountBanks = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", fields, filters);
        return new ArrayList<>(accountBanks.values());
    }

    public static List<DynamicObject> getAllBankAccountsByOrgs(Set<Long> orgList) {
        // Defaults to the three fields dealBankAccounts reads.
        return getAllBankAccountsByOrgs(orgList, "id,issetbankinterface,finorgtype", null);
    }

    public static List<DynamicObject> getAllBankAccountsByOrgs(Set<Long> orgList, String fields) {
        return getAllBankAccountsByOrgs(orgList, fields, null);
    }

    public static List<DynamicObject> getAllBankAccountsByOrgs(Set<Long> orgList, String fields, QFilter[] otherFilters) {
        // A null or empty org set returns a new empty list without running a query.
        if (orgList == null || orgList.isEmpty()) {
            return new ArrayList<>();
        }

        QFilter accountFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", new ArrayList<>(orgList), true);
        QFilter statusFilter = new QFilter("acctstatus", "in", new String[] { "normal", "closing" });
        if(!SystemParamHelper.getSettleContain()){
            statusFilter.and("finorgtype", "!=", "1");// leave out finorgtype 1 accounts unless the parameter includes them
        }
        QFilter[] basicFilters = {accountFilter, statusFilter};
        // The caller's extra filters are appended after the org and status filters.
        Map<Object, DynamicObject> accountBanks = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", fields, ArrayUtils.addAll(basicFilters, otherFilters));

        // Logs the org ids and the loaded account ids as JSON.
        logger.info(String.format("[TMC-MON-MB]BankAccountHelper getAllBankAccountsByOrgs orgIdList:%s,bankAccountIdList:%s",
                SerializationUtils.toJsonString(orgList), SerializationUtils.toJsonString(accountBanks.keySet())));

        return new ArrayList<>(accountBanks.values());
    }

    /**
     * Always returns a map with both keys, "accountIdsBank" and "accountIdsNoBank", either of
     * which may hold an empty set. An account counts as bank-connected when finorgtype is "1" or
     * issetbankinterface is true.
     */
    static Map<String, Set<Long>> dealBankAccounts(List<DynamicObject> bankAccounts) {

        Set<Long> accountIdsBank = new HashSet<>();
        Set<Long> accountIdsNoBank = new HashSet<>();

        // 1. filter by the account range parameter
        String acctRange = SystemParamHelper.getAcctRange();
        // BANK keeps only bank-connected accounts, NOTBANK only the others; any other value keeps
        // every account.
        if ("BANK".equals(acctRange)) {
            bankAccounts = bankAccounts.stream()
                    .filter(ba -> "1".equals(ba.getString("finorgtype")) || ba.getBoolean("issetbankinterface")).collect(Collectors.toList());
        } else if ("NOTBANK".equals(acctRange)) {
            bankAccounts = bankAccounts.stream()
                    .filter(ba -> !"1".equals(ba.getString("finorgtype")) && !ba.getBoolean("issetbankinterface")).collect(Collectors.toList());
        }

        // 2. split the account ids by the data source parameter
        String dataSource = (String) SystemParamHelper.getDataSource();
        // "A" puts every remaining id in the bank set and "B" every one in the other set; any
        // other value splits per account.
        if (StringUtils.equals("A", dataSource)) {
            accountIdsBank.addAll(bankAccounts.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet()));
        } else if (StringUtils.equals("B", dataSource)) {
            accountIdsNoBank.addAll(bankAccounts.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet()));
        } else {
            for (DynamicObject bankAcct : bankAccounts) {
                // The rule for this split matches NOTBANK above.
                if (!"1".equals(bankAcct.getString("finorgtype"))
                        && !bankAcct.getBoolean("issetbankinterface")) {
                    accountIdsNoBank.add(bankAcct.getLong("id"));
                } else {
                    accountIdsBank.add(bankAcct.getLong("id"));
                }
            }
        }

        Map<String, Set<Long>> map = new HashMap<>();
        map.put("accountIdsBank", accountIdsBank);
        map.put("accountIdsNoBank", accountIdsNoBank);
        return map;
    }

}
