/*
 * Checks the amount handler built from a user setting: which setting it picks, conversion by the
 * latest enabled rate in force, scaling by display unit, the missing-rate check and formatting.
 * User 7 works in CNY with unit E. User 8 works in USD with unit B, which divides by ten thousand.
 */
package kd.tmc.mon.mobile.business;

import static kd.tmc.mon.mobile.business.Fixture.*;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.StandInStore;

public class AmountHandlerTest {

    @Before
    public void setUp() {
        load();
    }

    @Test
    public void handlerTakesTheSettingOfTheCurrentOrNamedUser() {
        // With no argument it uses the current user 7 set by load; the string argument names user
        // 8, and org 20 with user 8 gives USD.
        assertEquals(1L, AmountHandler.getAmountHandler().getCurrency().getLong("id"));
        assertEquals(100L, AmountHandler.getAmountHandler().getExratetable().getLong("id"));
        assertEquals(1L, AmountHandler.getAmountHandler(10L).getCurrency().getLong("id"));
        assertEquals(2L, AmountHandler.getAmountHandler("8").getCurrency().getLong("id"));
        assertEquals(2L, AmountHandler.getAmountHandler(20L, 8L).getCurrency().getLong("id"));
    }

    @Test
    public void convertsByTheLatestEnabledRateAndByDisplayUnit() {
        AmountHandler yuan = AmountHandler.getAmountHandler();
        // 10 USD × 7 = 70. Of the USD rates, 9 is disabled and 8 takes effect only in two days, so
        // yesterday's 7 applies. EUR has no rate and converts to 0.
        assertAmount("70", yuan.convertByCurrency(2L, BigDecimal.TEN));
        assertAmount("10", yuan.convertByCurrency(1L, BigDecimal.TEN));
        assertAmount("0", yuan.convertByCurrency(3L, BigDecimal.TEN));
        assertEquals("1234.57", yuan.convertByUnit(new BigDecimal("1234.567")).toPlainString());
        AmountHandler tenThousand = AmountHandler.getAmountHandler("8");
        // Unit B divides by ten thousand, so 123456 becomes 12.3456 and then 12.35. Converting
        // 100000 CNY at 0.14 gives 14000 USD, shown as 1.40.
        assertEquals("12.35", tenThousand.convertByUnit(new BigDecimal("123456")).toPlainString());
        assertEquals("1.40", tenThousand.convertByCurrencyAndUnit(1L, new BigDecimal("100000")).toPlainString());
    }

    @Test
    public void verifyNamesEveryCurrencyWithoutRate() {
        // A JPY currency with no rate joins EUR as missing; the list is sorted because its order
        // is not fixed.
        StandInStore.put("bd_currency", row("id", 4L, "name", "日元"));
        AmountHandler handler = AmountHandler.getAmountHandler();
        List<String> missing = handler.verifyExchangeRate(ids(1L, 2L, 3L, 4L));
        missing.sort(null);
        assertEquals(Arrays.asList("日元", "欧元"), missing);
        assertTrue(handler.verifyExchangeRate(ids(1L, 2L)).isEmpty());
    }

    @Test
    public void formatsWithSignPrecisionAndUnit() {
        AmountHandler yuan = AmountHandler.getAmountHandler();
        assertEquals("¥1,234.50", yuan.formatAmount(new BigDecimal("1234.5")));
        assertEquals("€1,234.57", yuan.formatAmount(eur, new BigDecimal("1234.567")));
        assertEquals("$1,234.6", yuan.formatAmount("$", 1, new BigDecimal("1234.56")));
        assertEquals("¥0.00", yuan.formatAmountWithoutUnitConvert(null));
        assertEquals(2, yuan.getAmtPrecision());
        assertEquals("元", yuan.getUnitAlias());
        AmountHandler tenThousand = AmountHandler.getAmountHandler("8");
        assertEquals("$12.35", tenThousand.formatAmount(new BigDecimal("123456")));
        // cny is changed here, and load in setUp rebuilds it for the next test. A zero precision
        // still prints the unit-converted 12.35 with two places, while the unconverted amount
        // takes the currency's 0 places.
        cny.set("amtprecision", 0);
        assertEquals("¥12.35", tenThousand.formatAmount(cny, new BigDecimal("123456")));
        assertEquals("¥123,456", tenThousand.formatAmountWithoutUnitConvert(cny, new BigDecimal("123456")));
        assertEquals("$123,456.0", tenThousand.formatAmountWithoutUnitConvert("$", 1, new BigDecimal("123456")));
        assertEquals(2, tenThousand.getAmtPrecision());
        assertEquals("万", tenThousand.getUnitAlias());
    }

    @Test
    public void rateRowsPerSourceCurrency() {
        Map<Long, DynamicObject> rates = AmountHandler.getAmountHandler().getExchangeRateDysMapBySourceCurrency(Arrays.asList(2L, 3L));
        assertEquals(1, rates.size());
        assertAmount("7", rates.get(2L).get("excval"));
        // Ten days back, only the 6.5 rate from thirty days back had taken effect.
        List<DynamicObject> older = ExchangeRateDataHelper.getExchangeRateDys(100L, Arrays.asList(2L), 1L, day(-10));
        assertEquals(1, older.size());
        assertAmount("6.5", older.get(0).get("excval"));
    }
}
