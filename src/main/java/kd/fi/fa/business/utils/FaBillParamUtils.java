package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.Fa;

public final class FaBillParamUtils {

    private FaBillParamUtils() {
    }

    /**
     * Reads a fixed-asset parameter of an org, narrowed to the asset book and the depreciation use
     * when those are given. True only when the stored value is "true"; false when there is no row.
     */
    public static boolean getBooleanValueV2(long orgId, Long bookId, Long depreUseId, String key) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter(Fa.id("org"), "=", orgId));
        filters.add(new QFilter("paramkey", "=", key));
        if (bookId != null) {
            filters.add(new QFilter(Fa.id("assetbook"), "=", bookId));
        }
        if (depreUseId != null) {
            filters.add(new QFilter(Fa.id("depreuse"), "=", depreUseId));
        }
        DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache("fa_billparam",
                filters.toArray(new QFilter[0]));
        return param != null && "true".equals(param.getString("paramvalue"));
    }
}
