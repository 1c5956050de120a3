/*
 * Converts amounts into a user's chosen target currency and display unit, and formats them as
 * currency strings. A factory method builds each instance and runs init, which loads the target
 * currency, exchange rate table and unit code from a UserSettingCache setting, plus the current
 * request user's number format; every later call reads those fields. convertByCurrency and
 * verifyExchangeRate share a per-instance cache of rates keyed by source currency id, so a found
 * rate is looked up once per instance. Formatting divides by the unit's divisor, rounds half up,
 * then sets the sign and fraction digits on the shared FormatObject before formatting.
 */
package kd.tmc.mon.mobile.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.tmc.mon.mobile.business.cache.UserSettingCache;

public class AmountHandler {

    /**
     * Target currency record; its "sign" and "amtprecision" drive the default formatting, and its
     * id is kept in currencyId for rate lookups.
     */
    private DynamicObject currency = null;
    private long currencyId = 0L;

    /**
     * Rate table that getExchangeRate reads from; its id is kept in exratetableId.
     */
    private DynamicObject exratetable = null;
    private long exratetableId = 0L;

    // display unit code, key of UNIT_DENOMINATOR
    private String unit = "B";
    /**
     * Number format of the current request user; getCurrencyFormatStr overwrites its currency
     * symbol and fraction digits on every call.
     */
    private FormatObject formatObject = null;

    /**
     * Rates from a source currency id to currencyId, filled lazily and kept for the life of this
     * instance.
     */
    private final Map<Long, BigDecimal> exRateCache = new HashMap<>();

    private static final String UNIT_YUAN = "E";
    private static final RoundingMode ROUND_HALF_UP = RoundingMode.HALF_UP;
    private static final Map<String, BigDecimal> UNIT_DENOMINATOR = new HashMap<>();

    static {
        // divisor per display unit: A thousand, B ten thousand, C hundred million, D billion, E yuan
        UNIT_DENOMINATOR.put("A", new BigDecimal("1000"));
        UNIT_DENOMINATOR.put("B", new BigDecimal("10000"));
        UNIT_DENOMINATOR.put("C", new BigDecimal("100000000"));
        UNIT_DENOMINATOR.put("D", new BigDecimal("1000000000"));
        UNIT_DENOMINATOR.put("E", BigDecimal.ONE);
    }

    /**
     * Private so instances come only from the factory methods, which always run init before
     * returning.
     */
    private AmountHandler() {
    }

    /**
     * Replaces all settings fields from the setting for this org; the format object comes from the
     * user of the current request.
     */
    private void init(long mainEntityOrgId) {
        UserSettingCache cache = new UserSettingCache();
        DynamicObject userSetting = cache.getUserSetting(mainEntityOrgId);
        currency = userSetting.getDynamicObject("currency");
        currencyId = currency.getLong("id");
        exratetable = userSetting.getDynamicObject("exratetable");
        exratetableId = exratetable.getLong("id");
        unit = userSetting.getString("unit");
        formatObject = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
    }

    /**
     * Same as init(long) but loads the setting for the given user id.
     */
    private void init(long mainEntityOrgId, long userId) {
        UserSettingCache cache = new UserSettingCache();
        DynamicObject userSetting = cache.getUserSetting(mainEntityOrgId,userId);
        currency = userSetting.getDynamicObject("currency");
        currencyId = currency.getLong("id");
        exratetable = userSetting.getDynamicObject("exratetable");
        exratetableId = exratetable.getLong("id");
        unit = userSetting.getString("unit");
        formatObject = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
    }
    /**
     * Uses org id 0.
     */
    public static AmountHandler getAmountHandler() {
        return getAmountHandler(0L);
    }

    /**
     * Long.parseLong throws NumberFormatException for a non-numeric id string.
     */
    public static AmountHandler getAmountHandler(String userId) {
        return getAmountHandler(0L, Long.parseLong(userId));
    }


    public static AmountHandler getAmountHandler(long mainEntityOrgId) {
        AmountHandler handler = new AmountHandler();
        handler.init(mainEntityOrgId);
        return handler;
    }
    public static AmountHandler getAmountHandler(long mainEntityOrgId,long userId) {
        AmountHandler handler = new AmountHandler();
        handler.init(mainEntityOrgId,userId);
        return handler;
    }

    /**
     * Returns amount times the rate to the target currency. Only a positive rate is cached, so a
     * missing rate (zero) is fetched again on the next call and converts the amount to zero.
     * Example: a rate of 7.1 and an amount of 100 give 710.0, and 7.1 is cached for that source
     * id.
     */
    public BigDecimal convertByCurrency(long srcCurrencyId, BigDecimal amount) {
        BigDecimal exchangeRate = exRateCache.get(srcCurrencyId);
        if (exchangeRate == null) {
            exchangeRate = getExchangeRate(srcCurrencyId, this.currencyId, this.exratetableId);
            if (exchangeRate.compareTo(BigDecimal.ZERO) > 0) {
                exRateCache.put(srcCurrencyId, exchangeRate);
            }
        }
        return amount.multiply(exchangeRate);
    }

    /**
     * Converts currency first, so rounding to the unit's precision happens once, on the converted
     * amount.
     */
    public BigDecimal convertByCurrencyAndUnit(long srcCurrencyId, BigDecimal amount) {
        return convertByUnit(convertByCurrency(srcCurrencyId, amount));
    }


    /**
     * Same currency gives ONE without a lookup; otherwise today's rate from the table is used, and
     * a null result becomes ZERO, which callers read as "no rate".
     */
    private BigDecimal getExchangeRate(long sourceCurrencyId, long targetCurrencyId, long exchangeRateTableId) {
        if (sourceCurrencyId == targetCurrencyId) {
            return BigDecimal.ONE;
        }
        Date date = new Date();
        BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, sourceCurrencyId, targetCurrencyId, date);
        if (exchangeRate != null) {
            return exchangeRate;
        }
        return BigDecimal.ZERO;
    }

    /**
     * Example: unit "B" and precision 2 turn 123456 into 123456 / 10000 = 12.3456, rounded half up
     * to 12.35.
     */
    public BigDecimal convertByUnit(BigDecimal amount) {
        return amount.divide(UNIT_DENOMINATOR.get(unit), getAmtPrecision(), ROUND_HALF_UP);
    }

    /**
     * The currency's own precision when the unit is yuan, otherwise 2.
     */
    public int getAmtPrecision() {
        return unit.equals(UNIT_YUAN) ? this.currency.getInt("amtprecision") : 2;
    }

    /**
     * Like getAmtPrecision(), but the yuan unit keeps the precision passed in.
     */
    private int getAmtPrecision(int srcAmtPrecision) {
        return unit.equals(UNIT_YUAN) ? srcAmtPrecision : 2;
    }

    /**
     * Divides by the unit using the target currency's precision, then formats with the target
     * currency's sign.
     */
    public String formatAmount(BigDecimal amount) {
        return getCurrencyFormatStr(this.currency.getString("sign"), getAmtPrecision(), convertByUnit(amount));
    }

    /**
     * Uses the given currency's sign and precision; no exchange conversion, only unit division.
     */
    public String formatAmount(DynamicObject currencyDy, BigDecimal amount) {
        int amtPrecision = getAmtPrecision(currencyDy.getInt("amtprecision"));
        amount = amount.divide(UNIT_DENOMINATOR.get(unit), amtPrecision, ROUND_HALF_UP);
        return getCurrencyFormatStr(currencyDy.getString("sign"), amtPrecision, amount);
    }

    public String formatAmount(String sign, int amtPrecision, BigDecimal amount) {
        amtPrecision = getAmtPrecision(amtPrecision);
        amount = amount.divide(UNIT_DENOMINATOR.get(unit), amtPrecision, ROUND_HALF_UP);
        return getCurrencyFormatStr(sign, amtPrecision, amount);
    }

    /**
     * No unit division: the amount is formatted exactly as passed, with the given precision.
     */
    public String formatAmountWithoutUnitConvert(String sign, int amtPrecision, BigDecimal amount) {
        return getCurrencyFormatStr(sign, amtPrecision, amount);
    }

    public String formatAmountWithoutUnitConvert(DynamicObject currencyDy, BigDecimal amount) {
        return getCurrencyFormatStr(currencyDy.getString("sign"), currencyDy.getInt("amtprecision"), amount);
    }

    public String formatAmountWithoutUnitConvert(BigDecimal amount) {
        return getCurrencyFormatStr(this.currency.getString("sign"), getAmtPrecision(), amount);
    }

    /**
     * A null amount is formatted as zero.
     */
    private String getCurrencyFormatStr(String sign, int amtPrecision, BigDecimal amount) {
        if (amount == null) {
            amount = BigDecimal.ZERO;
        }
        // Both setters change the shared formatObject, so they run on each call to clear the
        // previous call's symbol and digits.
        formatObject.getCurrencyFormat().setCurrencySymbols(sign);
        formatObject.getCurrencyFormat().setMinimumFractionDigits(amtPrecision);
        return FormatFactory.get(FormatTypes.Currency).getFormat(formatObject).format(amount);
    }

    /**
     * Keys are the "orgcur" value of each rate record; putIfAbsent keeps the first record per
     * source currency in the order the helper returns them.
     */
    public Map<Long, DynamicObject> getExchangeRateDysMapBySourceCurrency(List<Long> sourceCurrencyIds) {
        Map<Long, DynamicObject> sourceCurrencyIdObjectMap = new HashMap<>();
        List<DynamicObject> exchangeRate = ExchangeRateDataHelper.getExchangeRateDys(this.exratetableId,
                sourceCurrencyIds, this.currencyId, new Date());
        if (!CollectionUtils.isEmpty(exchangeRate)) {
            exchangeRate.forEach(dy -> {
                sourceCurrencyIdObjectMap.putIfAbsent(dy.getLong("orgcur"), dy);
            });
        }
        return sourceCurrencyIdObjectMap;
    }

    /**
     * Returns the names of the source currencies without an exchange rate to the target currency.
     */
    public List<String> verifyExchangeRate(Set<Long> sourceCurrencyIdSet) {
        // Loads only id and name of the given currencies from the bd_currency cache.
        QFilter srcCurrency = new QFilter("id", "in", sourceCurrencyIdSet);
        Map<Object, DynamicObject> srcCurrencyInfoObj = BusinessDataServiceHelper.loadFromCache("bd_currency", "id,name", new QFilter[] {srcCurrency});
        // Every currency without a rate is named.
        List<String> errCurrencyLst = new ArrayList<>();
        for (Map.Entry<Object, DynamicObject> currencyPair : srcCurrencyInfoObj.entrySet()) {
            // Keys of the loaded map are the currency ids.
            Long sourceCurrencyId = (Long)currencyPair.getKey();
            // Id 0 and the target currency itself need no rate.
            if (0L == sourceCurrencyId || sourceCurrencyId.equals(this.currencyId)) {
                continue;
            }
            BigDecimal exchangeRate = exRateCache.get(sourceCurrencyId);
            if(exchangeRate != null) {
                continue;
            }
            BigDecimal rate = getExchangeRate(sourceCurrencyId, this.currencyId, this.exratetableId);
            // Any nonzero rate is cached here, unlike convertByCurrency, which caches only
            // positive ones.
            if (BigDecimal.ZERO.compareTo(rate) != 0) {
                exRateCache.put(sourceCurrencyId, rate);
                continue;
            }
            DynamicObject obj = currencyPair.getValue();
            if(obj!= null) {
                String srcCurrencyName = obj.getString("name");
                errCurrencyLst.add(srcCurrencyName);
            }
        }
        return errCurrencyLst;
    }

    public DynamicObject getCurrency() {
        return this.currency;
    }

    public DynamicObject getExratetable() {
        return exratetable;
    }

    /**
     * Localized label for the unit code; an unknown code is returned unchanged.
     */
    public String getUnitAlias() {
        switch (unit) {
            case "A":
                return ResManager.loadKDString("千", "AmountHandler_0", "tmc-mon-mobile-business", new Object[0]);
            case "B":
                return ResManager.loadKDString("万", "AmountHandler_1", "tmc-mon-mobile-business", new Object[0]);
            case "C":
                return ResManager.loadKDString("亿", "AmountHandler_2", "tmc-mon-mobile-business", new Object[0]);
            case "D":
                return ResManager.loadKDString("十亿", "AmountHandler_3", "tmc-mon-mobile-business", new Object[0]);
            case "E":
                return ResManager.loadKDString("元", "AmountHandler_4", "tmc-mon-mobile-business", new Object[0]);
            default:
                return unit;
        }
    }

}
