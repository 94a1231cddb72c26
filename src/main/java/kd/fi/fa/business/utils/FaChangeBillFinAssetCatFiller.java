/*
 * Propagates a real-card asset category change on change bills to the matching financial cards.
 * For each eligible bill it collects the real-category rows of the field entry, loads the current
 * fin cards of those real cards in one query, and appends a fin-category field row for every fin
 * card whose category would actually change. When at least one row is added, it fills the
 * before/after fin category on the main and other book entries, appends other-book rows for
 * uncovered depreciation uses, and records the fin asset category change item. All changes are
 * made in place on the passed bill objects; the class itself holds no state between calls.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.Fa;

public class FaChangeBillFinAssetCatFiller {

    /**
     * Route used only for the direct insert of change-item rows in fillBillChangeItem.
     */
    private static final DBRoute FA = DBRoute.of("fa");
    private static final String REAL_ASSET_CAT_FIELD = "fa_card_real.assetcat";
    private static final String FIN_ASSET_CAT_FIELD = "fa_card_fin.assetcat";
    /**
     * Source type that, together with a source id of 0, marks a bill this filler leaves alone.
     */
    private static final String SOURCE_TYPE_MANUAL = "2";

    /**
     * Each bill is handled independently, and the bills are updated in place rather than returned.
     */
    public void fill(DynamicObject[] dataEntities) {
        for (DynamicObject changeBill : dataEntities) {
            if (!needsFill(changeBill)) {
                continue;
            }
            fillSingleBill(changeBill);
        }
    }

    /**
     * Returns false when the org allows fin and real categories to differ, or when the bill has no
     * source id and the manual source type.
     */
    boolean needsFill(DynamicObject changeBill) {
        long orgId = changeBill.getLong(Fa.id("org"));
        if (FaBillParamUtils.getBooleanValueV2(orgId, null, null, "allowAssetCatDifferent")) {
            return false;
        }
        long sourceId = changeBill.getLong("sourceid");
        String sourceType = changeBill.getString("sourcetype");
        // Example: sourceid 0 with type "2" gives false; sourceid 0 with type "1" gives true;
        // sourceid 55 with type "2" gives true.
        return (sourceId != 0 || !SOURCE_TYPE_MANUAL.equals(sourceType));
    }

    /**
     * Works only from the rows already in the field entry, so a bill with no field entry is left
     * unchanged.
     */
    void fillSingleBill(DynamicObject changeBill) {
        DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
        if (fieldEntry == null || fieldEntry.isEmpty()) {
            return;
        }

        // Insertion order follows the field entry, so other-book rows are later appended in that
        // order; if one master appears in two real-category rows, the later row's value wins.
        Map<Long, RealCatChangeInfo> realCatChanges = new LinkedHashMap<>(4);
        // Fin card ids that already have a fin-category row, per master; a row without a fin card
        // contributes id 0.
        Map<Long, Set<Long>> existingFinCatEntries = new HashMap<>(4);

        for (DynamicObject entry : fieldEntry) {
            String field = entry.getString("field");
            if (REAL_ASSET_CAT_FIELD.equals(field)) {
                DynamicObject realCardObj = entry.getDynamicObject("realcard1");
                if (realCardObj == null)
                    continue;
                long masterId = realCardObj.getLong("masterid");
                // A master id of 0 cannot be matched to any fin card, so its row is ignored.
                if (masterId == 0)
                    continue;
                String afterValue = entry.getString("aftervalue");
                realCatChanges.put(masterId, new RealCatChangeInfo(afterValue, entry));
            } else if (FIN_ASSET_CAT_FIELD.equals(field)) {
                DynamicObject realCardObj = entry.getDynamicObject("realcard1");
                if (realCardObj == null)
                    continue;
                long masterId = realCardObj.getLong("masterid");
                DynamicObject finCardObj = entry.getDynamicObject("fincard1");
                long finCardId = finCardObj != null ? finCardObj.getLong("id") : 0;
                existingFinCatEntries.computeIfAbsent(masterId, k -> new HashSet<>()).add(finCardId);
            }
        }

        if (realCatChanges.isEmpty()) {
            return;
        }

        Set<Long> masterIdsToFill = new HashSet<>(realCatChanges.keySet());

        // One load covers every changed master instead of a query per master.
        Map<Long, List<FinCardInfo>> finCardInfoMap = queryFinCardInfo(masterIdsToFill);

        boolean filled = false;
        for (Long masterId : masterIdsToFill) {
            List<FinCardInfo> finCards = finCardInfoMap.get(masterId);
            if (finCards == null || finCards.isEmpty()) {
                continue;
            }
            RealCatChangeInfo realInfo = realCatChanges.get(masterId);
            Set<Long> existingFinIds = existingFinCatEntries.getOrDefault(masterId, Collections.emptySet());

            for (FinCardInfo finCard : finCards) {
                // A fin card that already has a fin-category row, whether entered by the user or
                // added earlier, never gets a second one.
                if (existingFinIds.contains(finCard.finCardId)) {
                    continue;
                }
                long afterCatId = parseAfterValue(realInfo.afterValue);
                // Example: after value "5001" and a fin card already at category 5001 is skipped;
                // a fin card at 4000 gets a new row from 4000 to 5001.
                if (finCard.currentAssetCatId == afterCatId) {
                    continue;
                }
                addFinAssetCatFieldEntry(fieldEntry, realInfo, finCard);
                filled = true;
            }
        }

        // Book entries and the change item are touched only when a row was added, so a bill whose
        // fin cards already match stays unchanged.
        if (filled) {
            fillBookEntries(changeBill, realCatChanges, finCardInfoMap);
            fillBillChangeItem(changeBill);
        }
    }

    /**
     * Adds the fin asset category change item to the bill at most once, in the database and in the
     * loaded collection.
     */
    private void fillBillChangeItem(DynamicObject changeBill) {
        long billId = changeBill.getLong("id");
        // An id of 0 means there is no saved bill row to link the item to, so nothing is inserted.
        if (billId == 0) {
            return;
        }

        DynamicObject finAssetCatItem = queryFinAssetCatChangeItem();
        if (finAssetCatItem == null) {
            return;
        }
        long finAssetCatItemId = finAssetCatItem.getLong("id");

        DynamicObjectCollection changeItems = changeBill.getDynamicObjectCollection("changeitem");
        if (changeItems != null) {
            for (DynamicObject changeItem : changeItems) {
                if (changeItem.getLong("fbasedataid_id") == finAssetCatItemId) {
                    return;
                }
            }
        }

        // The row is written straight to the table rather than through the bill's own save, then
        // mirrored in memory so the duplicate check above sees it on a later call with the same
        // object.
        long pk = DB.genLongId("t_fa_changebill_chgitem");
        String insertSql = "INSERT INTO t_fa_changebill_chgitem (fpkid, fid, fbasedataid) VALUES (?, ?, ?)";
        DB.execute(FA, insertSql, new Object[] { pk, billId, finAssetCatItemId });

        // When the bill has no change-item collection, only the database row is written.
        if (changeItems != null) {
            DynamicObject newItem = changeItems.addNew();
            newItem.set("pkid", pk);
            newItem.set("fbasedataid", finAssetCatItem);
            newItem.set("fbasedataid_id", finAssetCatItemId);
        }
    }

    /**
     * Returns null when no change item with this topic and number exists, which makes
     * fillBillChangeItem do nothing.
     */
    DynamicObject queryFinAssetCatChangeItem() {
        QFilter[] filters = new QFilter[] {
                new QFilter("topic", "=", "fa_card_fin"),
                new QFilter("number", "=", "assetcat")
        };
        return BusinessDataServiceHelper.loadSingleFromCache("fa_change_item", filters);
    }

    /**
     * Builds one fin-category row from a real-category row and one fin card.
     */
    private void addFinAssetCatFieldEntry(DynamicObjectCollection fieldEntry,
                                          RealCatChangeInfo realInfo,
                                          FinCardInfo finCard) {
        DynamicObject sourceEntry = realInfo.sourceEntry;
        DynamicObject newEntry = fieldEntry.addNew();

        // Set after addNew, so seq equals the new row's 1-based position, for example 4 when three
        // rows existed.
        newEntry.set("seq", fieldEntry.size());
        newEntry.set("field", FIN_ASSET_CAT_FIELD);
        // The before value is the category id as text, "0" when the fin card has no category.
        newEntry.set("beforevalue", String.valueOf(finCard.currentAssetCatId));
        newEntry.set("aftervalue", realInfo.afterValue);
        // Card, reason, date and mode fields are copied from the real-category row so the added
        // row describes the same change.
        newEntry.set("realcard1", sourceEntry.get("realcard1"));
        newEntry.set("realcardmasterid", sourceEntry.get("realcardmasterid"));
        newEntry.set("assetnumber", sourceEntry.get("assetnumber"));

        // Fin-specific fields come from the loaded fin card rather than from the source row.
        newEntry.set("fincard1", finCard.finCardObj);
        newEntry.set("depreuse1", finCard.depreuseObj);
        newEntry.set("currency1", finCard.currencyObj);
        newEntry.set("basecurrency1", finCard.baseCurrencyObj);

        newEntry.set("reason", sourceEntry.get("reason"));
        newEntry.set("isadjustdepre1", sourceEntry.get("isadjustdepre1"));
        newEntry.set("bizdate1", sourceEntry.get("bizdate1"));
        newEntry.set("changemode", sourceEntry.get("changemode"));
        newEntry.set("deletemode", sourceEntry.get("deletemode"));
        newEntry.set("addmode", sourceEntry.get("addmode"));
    }

    /**
     * Loads the target category objects once, then fills main rows before other rows, because the
     * other-book pass needs the main depreciation use.
     */
    private void fillBookEntries(DynamicObject changeBill,
                                 Map<Long, RealCatChangeInfo> realCatChanges,
                                 Map<Long, List<FinCardInfo>> finCardInfoMap) {
        Map<Long, DynamicObject> afterCatObjMap = loadAfterAssetCatObjs(realCatChanges);

        // The main depreciation use is taken from the first main row only; it stays 0 when there
        // are no main rows or that row has no depreciation use.
        long mainDepUseId = 0;
        DynamicObjectCollection mainBookEntry = changeBill.getDynamicObjectCollection("main_changebillentry");
        if (mainBookEntry != null && !mainBookEntry.isEmpty()) {
            DynamicObject firstMainEntry = mainBookEntry.get(0);
            DynamicObject depreuseObj = firstMainEntry.getDynamicObject("m_depreuse");
            if (depreuseObj != null) {
                mainDepUseId = depreuseObj.getLong("id");
            }
            fillMainBookEntries(mainBookEntry, realCatChanges, finCardInfoMap, afterCatObjMap);
        }

        DynamicObjectCollection otherBookEntry = changeBill.getDynamicObjectCollection("other_changebillentry");
        if (otherBookEntry != null) {
            fillOtherBookEntries(otherBookEntry, realCatChanges, finCardInfoMap, mainDepUseId, afterCatObjMap);
        }
    }

    /**
     * Fills empty fin categories on main-book rows whose real card's master has a category change.
     */
    private void fillMainBookEntries(DynamicObjectCollection mainBookEntry,
                                     Map<Long, RealCatChangeInfo> realCatChanges,
                                     Map<Long, List<FinCardInfo>> finCardInfoMap,
                                     Map<Long, DynamicObject> afterCatObjMap) {
        for (DynamicObject entry : mainBookEntry) {
            DynamicObject realCardObj = entry.getDynamicObject("m_realcard");
            if (realCardObj == null) {
                continue;
            }
            long masterId = realCardObj.getLong("masterid");
            RealCatChangeInfo realInfo = realCatChanges.get(masterId);
            if (realInfo == null) {
                continue;
            }

            Object aftFinAssetCat = entry.get("m_aft_finassetcat");
            // Any value other than null, "0" or an empty string counts as already set and is left
            // untouched.
            if (aftFinAssetCat != null && !"0".equals(aftFinAssetCat.toString())
                    && !"".equals(aftFinAssetCat.toString())) {
                continue;
            }

            List<FinCardInfo> finCards = finCardInfoMap.get(masterId);
            if (finCards == null || finCards.isEmpty()) {
                continue;
            }

            DynamicObject depUseObj = entry.getDynamicObject("m_depreuse");
            long mainDepUseId = depUseObj != null ? depUseObj.getLong("id") : 0;

            for (FinCardInfo finCard : finCards) {
                // A row without a depreciation use takes the first fin card of the master;
                // otherwise the depreciation uses must match, and only the first match is used.
                if (finCard.depreuseId != mainDepUseId && mainDepUseId != 0) {
                    continue;
                }
                long afterCatId = parseAfterValue(realInfo.afterValue);
                entry.set("m_bef_finassetcat", finCard.currentAssetCatObj);
                // If the after value parsed to 0 or its category was not loaded, the after
                // category is set to null.
                entry.set("m_aft_finassetcat", afterCatObjMap.get(afterCatId));
                break;
            }
        }
    }

    /**
     * Fills empty fin categories on existing other-book rows, then appends rows for fin cards that
     * no other-book row or main book covers.
     */
    private void fillOtherBookEntries(DynamicObjectCollection otherBookEntry,
                                      Map<Long, RealCatChangeInfo> realCatChanges,
                                      Map<Long, List<FinCardInfo>> finCardInfoMap,
                                      long mainDepUseId,
                                      Map<Long, DynamicObject> afterCatObjMap) {
        // keys of existing rows: masterId + "_" + depreuseId
        Set<String> existingOtherKeys = new HashSet<>(otherBookEntry.size());
        for (DynamicObject entry : otherBookEntry) {
            DynamicObject realCardObj = entry.getDynamicObject("o_realcard");
            if (realCardObj == null) {
                continue;
            }
            long masterId = realCardObj.getLong("masterid");
            RealCatChangeInfo realInfo = realCatChanges.get(masterId);
            if (realInfo == null) {
                continue;
            }

            DynamicObject depreuseObj = entry.getDynamicObject("o_depreuse");
            long otherDepreuseId = depreuseObj != null ? depreuseObj.getLong("id") : 0;
            // The key is recorded before the filled check, so a row the user already filled still
            // blocks a new row, for example key "100_7" for master 100 and depreciation use 7.
            existingOtherKeys.add(masterId + "_" + otherDepreuseId);

            Object aftFinAssetCat = entry.get("o_aft_finassetcat");
            if (aftFinAssetCat != null && !"0".equals(aftFinAssetCat.toString())
                    && !"".equals(aftFinAssetCat.toString())) {
                continue;
            }

            List<FinCardInfo> finCards = finCardInfoMap.get(masterId);
            if (finCards == null || finCards.isEmpty()) {
                continue;
            }
            for (FinCardInfo finCard : finCards) {
                if (finCard.depreuseId != otherDepreuseId && otherDepreuseId != 0) {
                    continue;
                }
                long afterCatId = parseAfterValue(realInfo.afterValue);
                entry.set("o_bef_finassetcat", finCard.currentAssetCatObj);
                entry.set("o_aft_finassetcat", afterCatObjMap.get(afterCatId));
                break;
            }
        }

        // Second pass: appends rows for fin cards that no existing other-book row covers.
        for (Map.Entry<Long, RealCatChangeInfo> changeEntry : realCatChanges.entrySet()) {
            long masterId = changeEntry.getKey();
            RealCatChangeInfo realInfo = changeEntry.getValue();
            List<FinCardInfo> finCards = finCardInfoMap.get(masterId);
            if (finCards == null || finCards.isEmpty()) {
                continue;
            }

            for (FinCardInfo finCard : finCards) {
                // Fin cards of the main depreciation use belong to the main book and never get an
                // other-book row.
                if (finCard.depreuseId == mainDepUseId) {
                    continue;
                }
                String key = masterId + "_" + finCard.depreuseId;
                if (existingOtherKeys.contains(key)) {
                    continue;
                }

                long afterCatId = parseAfterValue(realInfo.afterValue);
                // A fin card already at the target category needs no row.
                if (finCard.currentAssetCatId == afterCatId) {
                    continue;
                }

                DynamicObject sourceEntry = realInfo.sourceEntry;
                DynamicObject newRow = otherBookEntry.addNew();
                // As in the field entry, seq is the new row's 1-based position.
                newRow.set("seq", otherBookEntry.size());
                newRow.set("o_realcard", sourceEntry.get("realcard1"));
                newRow.set("o_depreuse", finCard.depreuseObj);
                newRow.set("o_fincard", finCard.finCardObj);
                newRow.set("o_currency", finCard.currencyObj);
                newRow.set("o_basecurrency", finCard.baseCurrencyObj);
                newRow.set("o_isadjustdepre", sourceEntry.get("isadjustdepre1"));
                newRow.set("o_bizdate", sourceEntry.get("bizdate1"));
                newRow.set("o_reason", sourceEntry.get("reason"));
                newRow.set("o_changemode", sourceEntry.get("changemode"));
                newRow.set("o_deletemode", sourceEntry.get("deletemode"));
                newRow.set("o_addmode", sourceEntry.get("addmode"));

                newRow.set("o_bef_finassetcat", finCard.currentAssetCatObj);
                newRow.set("o_aft_finassetcat", afterCatObjMap.get(afterCatId));
            }
        }
    }

    /**
     * Returns 0 for null, empty or non-numeric text, for example "abc"; callers treat 0 as no
     * category.
     */
    private long parseAfterValue(String afterValue) {
        if (afterValue == null || afterValue.isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(afterValue);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns the category objects for all non-zero after values, keyed by their long id.
     */
    private Map<Long, DynamicObject> loadAfterAssetCatObjs(Map<Long, RealCatChangeInfo> realCatChanges) {
        Set<Long> afterCatIds = new HashSet<>(realCatChanges.size());
        for (RealCatChangeInfo realInfo : realCatChanges.values()) {
            long afterCatId = parseAfterValue(realInfo.afterValue);
            if (afterCatId != 0) {
                afterCatIds.add(afterCatId);
            }
        }
        // Skips the cache lookup when every after value parsed to 0.
        if (afterCatIds.isEmpty()) {
            return Collections.emptyMap();
        }

        QFilter[] filters = new QFilter[] { new QFilter("id", "in", afterCatIds) };
        Map<Object, DynamicObject> catMap =
                BusinessDataServiceHelper.loadFromCache("fa_assetcategory", filters);
        // Re-keyed by the long id so lookups with parseAfterValue results match regardless of the
        // returned key type.
        Map<Long, DynamicObject> result = new HashMap<>(catMap.size());
        for (DynamicObject obj : catMap.values()) {
            result.put(obj.getLong("id"), obj);
        }
        return result;
    }

    /**
     * Groups the loaded fin cards by their real card master id; masters without fin cards have no
     * key.
     */
    Map<Long, List<FinCardInfo>> queryFinCardInfo(Set<Long> masterIds) {
        // only fin cards with the open-ended end period
        QFilter[] filters = new QFilter[] {
                new QFilter("realcardmasterid", "in", masterIds),
                new QFilter("endperiod", "=", 99999999999L)
        };
        Map<Object, DynamicObject> finCardMap =
                BusinessDataServiceHelper.loadFromCache("fa_card_fin", filters);

        Map<Long, List<FinCardInfo>> map = new HashMap<>(masterIds.size());
        for (DynamicObject obj : finCardMap.values()) {
            long masterId = obj.getLong("realcardmasterid");
            long finCardId = obj.getLong("id");
            DynamicObject assetCatObj = obj.getDynamicObject("assetcat");
            // A missing category or depreciation use is recorded as id 0, so a fin card without a
            // category differs from any non-zero target.
            long assetCatId = assetCatObj != null ? assetCatObj.getLong("id") : 0;
            DynamicObject depreuseObj = obj.getDynamicObject("depreuse");
            DynamicObject currencyObj = obj.getDynamicObject("currency");
            DynamicObject baseCurrencyObj = obj.getDynamicObject("basecurrency");
            long depreuseId = depreuseObj != null ? depreuseObj.getLong("id") : 0;
            map.computeIfAbsent(masterId, k -> new ArrayList<>())
                    .add(new FinCardInfo(finCardId, assetCatId, assetCatObj, depreuseId, obj, depreuseObj,
                            currencyObj, baseCurrencyObj));
        }
        return map;
    }

    /**
     * One real-category change: its raw after value and the field row whose shared fields are
     * copied to added rows.
     */
    static class RealCatChangeInfo {
        final String afterValue;
        final DynamicObject sourceEntry;

        RealCatChangeInfo(String afterValue, DynamicObject sourceEntry) {
            this.afterValue = afterValue;
            this.sourceEntry = sourceEntry;
        }
    }

    /**
     * Snapshot of one fin card as loaded, holding the ids used for comparison and the objects
     * copied into added rows.
     */
    static class FinCardInfo {
        final long finCardId;
        final long currentAssetCatId;
        final DynamicObject currentAssetCatObj;
        final long depreuseId;
        final DynamicObject finCardObj;
        final DynamicObject depreuseObj;
        final DynamicObject currencyObj;
        final DynamicObject baseCurrencyObj;

        FinCardInfo(long finCardId, long currentAssetCatId, DynamicObject currentAssetCatObj,
                    long depreuseId, DynamicObject finCardObj, DynamicObject depreuseObj,
                    DynamicObject currencyObj, DynamicObject baseCurrencyObj) {
            this.finCardId = finCardId;
            this.currentAssetCatId = currentAssetCatId;
            this.currentAssetCatObj = currentAssetCatObj;
            this.depreuseId = depreuseId;
            this.finCardObj = finCardObj;
            this.depreuseObj = depreuseObj;
            this.currencyObj = currencyObj;
            this.baseCurrencyObj = baseCurrencyObj;
        }
    }
}
