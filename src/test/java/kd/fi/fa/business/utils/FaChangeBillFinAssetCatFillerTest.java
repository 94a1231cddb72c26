/*
 * Checks FaChangeBillFinAssetCatFiller on bills from FinAssetCatFillExample.changeBill against a
 * database emptied and re-seeded before each test. Each test fills one or more bills, then checks
 * the field rows, the main and other-book rows and the changeitem collection in memory, and the
 * rows in t_fa_changebill_chgitem. The cases cover the category change carried over to fin cards,
 * bills left alone by an org parameter or by their source, fin cards already at the target or
 * already listed, preset other-book rows, and repeated or unsaved bills.
 */
package kd.fi.fa.business.utils;

import static kd.fi.fa.example.FinAssetCatFillExample.changeBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.fa.example.FinAssetCatFillExample;

class FaChangeBillFinAssetCatFillerTest {

    private static final DBRoute FA = DBRoute.of("fa");
    private final FaChangeBillFinAssetCatFiller filler = new FaChangeBillFinAssetCatFiller();

    @BeforeEach
    void resetDatabase() {
        // Every table seed fills is emptied, plus fa_billparam and t_fa_changebill_chgitem, which
        // tests write; the in-memory database stays open across tests, and seed inserts the same
        // fixed ids each time.
        for (String table : new String[] { "fa_card_fin", "fa_assetcategory", "fa_change_item", "fa_billparam",
                "t_fa_changebill_chgitem" }) {
            sql("DELETE FROM " + table);
        }
        FinAssetCatFillExample.seed();
    }

    @Test
    void fillCarriesRealCategoryChangeToFinCards() {
        DynamicObject bill = changeBill(1, 10, 55, "2");
        filler.fill(new DynamicObject[] { bill });

        DynamicObjectCollection fieldEntry = bill.getDynamicObjectCollection("fieldentry");
        // One seeded row, plus one for each fin card of master 100: cards 201 and 202.
        assertEquals(3, fieldEntry.size());
        // Row i belongs to the fin card on depreciation use i; for i = 2 that is seq 3, card 202,
        // use 2.
        for (int i = 1; i <= 2; i++) {
            DynamicObject row = fieldEntry.get(i);
            assertEquals(i + 1, row.get("seq"));
            assertEquals("fa_card_fin.assetcat", row.getString("field"));
            assertEquals("4000", row.getString("beforevalue"));
            assertEquals("5001", row.getString("aftervalue"));
            assertEquals(200 + i, row.getDynamicObject("fincard1").getLong("id"));
            assertEquals(i, row.getDynamicObject("depreuse1").getLong("id"));
        }
        DynamicObject mainRow = bill.getDynamicObjectCollection("main_changebillentry").get(0);
        assertEquals(4000, mainRow.getDynamicObject("m_bef_finassetcat").getLong("id"));
        assertEquals("Vehicles", mainRow.getDynamicObject("m_aft_finassetcat").getString("name"));

        DynamicObjectCollection otherEntry = bill.getDynamicObjectCollection("other_changebillentry");
        // Use 1 is covered by the main row, so only use 2 gets an other-book row.
        assertEquals(1, otherEntry.size());
        DynamicObject otherRow = otherEntry.get(0);
        assertEquals(2, otherRow.getDynamicObject("o_depreuse").getLong("id"));
        assertEquals(202, otherRow.getDynamicObject("o_fincard").getLong("id"));
        assertEquals(4000, otherRow.getDynamicObject("o_bef_finassetcat").getLong("id"));
        assertEquals(5001, otherRow.getDynamicObject("o_aft_finassetcat").getLong("id"));

        // The saved row links bill 1 to change item 900, and the bill's own changeitem row carries
        // the same pkid as fpkid in the table.
        List<Map<String, Object>> items = changeItemRows();
        assertEquals(1, items.size());
        assertEquals(1L, items.get(0).get("fid"));
        assertEquals(900L, items.get(0).get("fbasedataid"));
        DynamicObjectCollection changeItems = bill.getDynamicObjectCollection("changeitem");
        assertEquals(1, changeItems.size());
        assertEquals(900, changeItems.get(0).getLong("fbasedataid_id"));
        assertEquals(items.get(0).get("fpkid"), changeItems.get(0).get("pkid"));
    }

    @Test
    void billIsLeftUnchangedWhenOrgAllowsDifferentCategoriesOrSourceIsManual() {
        // Only org 10 gets the parameter; the second bill, of org 11, is expected to be left alone
        // for its source instead: sourceid 0 with sourcetype 2.
        sql("INSERT INTO fa_billparam (id, org_id, paramkey, paramvalue) VALUES (?, ?, ?, ?)",
                1L, 10L, "allowAssetCatDifferent", "true");
        DynamicObject allowed = changeBill(1, 10, 55, "1");
        DynamicObject manual = changeBill(2, 11, 0, "2");
        filler.fill(new DynamicObject[] { allowed, manual });

        assertEquals(1, allowed.getDynamicObjectCollection("fieldentry").size());
        assertEquals(1, manual.getDynamicObjectCollection("fieldentry").size());
        assertEquals(0, changeItemRows().size());
    }

    @Test
    void finCardAtTargetOrWithFinCategoryRowGetsNoRowAndUnchangedBillNoChangeItem() {
        // Card 202 already sits at 5001, so no row is expected for it.
        sql("UPDATE fa_card_fin SET assetcat_id = ? WHERE id = ?", 5001L, 202L);
        DynamicObject bill = changeBill(1, 10, 55, "1");
        DynamicObjectCollection fieldEntry = bill.getDynamicObjectCollection("fieldentry");
        // Card 201 already has a fin category row, so it gets no new one either; this hand-made
        // row has no seq.
        DynamicObject finCatRow = fieldEntry.addNew();
        finCatRow.set("field", "fa_card_fin.assetcat");
        finCatRow.set("realcard1", fieldEntry.get(0).get("realcard1"));
        finCatRow.set("fincard1", ref(201));
        filler.fill(new DynamicObject[] { bill });

        assertEquals(2, fieldEntry.size());
        // With no fin-card row added, the main row gets no after category, and no other-book row
        // or change item appears.
        assertNull(bill.getDynamicObjectCollection("main_changebillentry").get(0).get("m_aft_finassetcat"));
        assertEquals(0, bill.getDynamicObjectCollection("other_changebillentry").size());
        assertEquals(0, bill.getDynamicObjectCollection("changeitem").size());
        assertEquals(0, changeItemRows().size());
    }

    @Test
    void existingEmptyOtherRowIsFilledAndFilledOneLeftAlone() {
        DynamicObject emptyRowBill = changeBill(1, 10, 55, "1");
        // Both bills get an other-book row for use 2 before fill; only the second has an after
        // category chosen.
        DynamicObject emptyRow = otherRow(emptyRowBill);
        DynamicObject filledRowBill = changeBill(2, 10, 55, "1");
        DynamicObject filledRow = otherRow(filledRowBill);
        DynamicObject userCat = ref(4000);
        filledRow.set("o_aft_finassetcat", userCat);
        filler.fill(new DynamicObject[] { emptyRowBill, filledRowBill });

        assertEquals(1, emptyRowBill.getDynamicObjectCollection("other_changebillentry").size());
        assertEquals(4000, emptyRow.getDynamicObject("o_bef_finassetcat").getLong("id"));
        assertEquals(5001, emptyRow.getDynamicObject("o_aft_finassetcat").getLong("id"));
        assertEquals(1, filledRowBill.getDynamicObjectCollection("other_changebillentry").size());
        // The preset after category is kept as the same object and its before category stays
        // unset, while the empty row gets 4000 and 5001; neither bill gains a second row for use
        // 2.
        assertSame(userCat, filledRow.get("o_aft_finassetcat"));
        assertNull(filledRow.get("o_bef_finassetcat"));
    }

    @Test
    void changeItemIsWrittenOnceAndNotForUnsavedBill() {
        DynamicObject bill = changeBill(1, 10, 55, "1");
        filler.fill(new DynamicObject[] { bill });
        // A third fin card makes the second run add a row, so it reaches the change item again.
        addFinCard(203, 3);
        filler.fill(new DynamicObject[] { bill });
        // Four rows: the seeded one, cards 201 and 202 from the first run, and 203 from the
        // second; 201 and 202 are not added twice.
        assertEquals(4, bill.getDynamicObjectCollection("fieldentry").size());
        // The second run adds a row, yet no second change item is saved.
        assertEquals(1, changeItemRows().size());
        assertEquals(1, bill.getDynamicObjectCollection("changeitem").size());

        DynamicObject unsaved = changeBill(0, 10, 55, "1");
        filler.fill(new DynamicObject[] { unsaved });
        // Id 0 still gets rows for cards 201 to 203, but no change item in memory or in the table.
        assertEquals(4, unsaved.getDynamicObjectCollection("fieldentry").size());
        assertEquals(0, unsaved.getDynamicObjectCollection("changeitem").size());
        assertEquals(1, changeItemRows().size());
    }

    /**
     * Shares the real-card object of the bill's first field row and takes depreciation use 2.
     */
    private static DynamicObject otherRow(DynamicObject bill) {
        DynamicObject row = bill.getDynamicObjectCollection("other_changebillentry").addNew();
        row.set("o_realcard", bill.getDynamicObjectCollection("fieldentry").get(0).get("realcard1"));
        row.set("o_depreuse", ref(2));
        return row;
    }

    private static DynamicObject ref(long id) {
        DynamicObject obj = new DynamicObject();
        obj.set("id", id);
        return obj;
    }

    private static void addFinCard(long id, long depreUseId) {
        // A card on master 100 at category 4000, leaving out the currency columns.
        sql("INSERT INTO fa_card_fin (id, realcardmasterid, endperiod, assetcat_id, depreuse_id) VALUES (?, ?, ?, ?, ?)",
                id, 100L, 99999999999L, 4000L, depreUseId);
    }

    private static List<Map<String, Object>> changeItemRows() {
        return DB.query("SELECT * FROM t_fa_changebill_chgitem", new Object[0]);
    }

    private static void sql(String sql, Object... params) {
        DB.execute(FA, sql, params);
    }
}
