package kd.tmc.mon.mobile.business.cache;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A user's saved setting (currency, exchange-rate table, display unit), read through the
 * platform's cached load.
 */
public class UserSettingCache {

    private static final String ENTITY_NAME = "mon_usersetting";

    public DynamicObject getUserSetting(long orgId) {
        // The user is taken from the request context at call time.
        return getUserSetting(orgId, RequestContext.get().getCurrUserId());
    }

    /**
     * Org 0 means the user's setting whatever the org; null when the user has none.
     */
    public DynamicObject getUserSetting(long orgId, long userId) {
        QFilter filter = new QFilter("user", "=", userId);
        // With org 0 no org filter applies, so any of the user's settings can match.
        if (orgId != 0L) {
            filter.and("org", "=", orgId);
        }
        Map<Object, DynamicObject> settings = BusinessDataServiceHelper.loadFromCache(ENTITY_NAME,
                "id,user,org,currency,exratetable,unit", filter.toArray());
        // With several matches, the first value the returned map yields wins.
        return settings.isEmpty() ? null : settings.values().iterator().next();
    }
}
