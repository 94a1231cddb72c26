/*
 * Example: does the host's part of a real card's asset category change, from 4000 to 5001, then
 * lets the filler carry it over to the card's fin cards. Run with: mvn -q compile exec:java
 */
package kd.fi.fa.example;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.fa.business.utils.FaChangeBillFinAssetCatFiller;

/**
 * Runs the filler once on a seeded database and prints the bill's field rows, both book entries
 * and the change-item rows saved for it, so the effect of one fill can be read off the console.
 */
public class FinAssetCatFillExample {

    private static final DBRoute FA = DBRoute.of("fa");

    public static void main(String[] args) {
        // Seeding comes first: the fin cards, categories and change item that fill looks up must
        // already be in the database.
        seed();
        // Id 1 is nonzero; the tests expect a change-item row to be saved only for a bill with a
        // nonzero id.
        DynamicObject bill = changeBill(1, 10, 0, "1");

        new FaChangeBillFinAssetCatFiller().fill(new DynamicObject[] { bill });

        DynamicObjectCollection fieldEntry = bill.getDynamicObjectCollection("fieldentry");
        DynamicObjectCollection mainEntry = bill.getDynamicObjectCollection("main_changebillentry");
        System.out.println("Field rows:");
        for (DynamicObject row : fieldEntry) {
            // The seeded real-card row has no fincard1, so it prints without a fin card; the rows
            // added for cards 201 and 202 show their ids.
            DynamicObject finCard = row.getDynamicObject("fincard1");
            System.out.println("  " + row.get("seq") + " " + row.getString("field") + " " + row.getString("beforevalue")
                    + " -> " + row.getString("aftervalue") + (finCard == null ? "" : " fin card " + finCard.get("id")));
        }
        printBookRows("Main book rows:", mainEntry, "m_");
        // The other-book collection starts empty, so any row printed here was added by fill; with
        // seed's data the tests expect one, for depreciation use 2.
        printBookRows("Other book rows:", bill.getDynamicObjectCollection("other_changebillentry"), "o_");
        System.out.println("t_fa_changebill_chgitem:");
        for (Map<String, Object> row : DB.query("SELECT * FROM t_fa_changebill_chgitem WHERE fid = ?",
                new Object[] { bill.getLong("id") })) {
            System.out.println("  " + row);
        }
    }

    /**
     * Two asset categories, the fin asset category change item, and the fin cards 201 and 202 of real
     * card master 100 on depreciation uses 1 (the main book) and 2, both at category 4000.
     */
    public static void seed() {
        String insertCat = "INSERT INTO fa_assetcategory (id, number, name) VALUES (?, ?, ?)";
        DB.execute(FA, insertCat, new Object[] { 4000L, "MACH", "Machinery" });
        DB.execute(FA, insertCat, new Object[] { 5001L, "VEH", "Vehicles" });
        // Change item 900 is what the tests expect in fbasedataid of the row saved to
        // t_fa_changebill_chgitem.
        DB.execute(FA, "INSERT INTO fa_change_item (id, topic, number) VALUES (?, ?, ?)",
                new Object[] { 900L, "fa_card_fin", "assetcat" });
        String insertFinCard = "INSERT INTO fa_card_fin (id, realcardmasterid, endperiod, assetcat_id, depreuse_id,"
                + " currency_id, basecurrency_id) VALUES (?, ?, ?, ?, ?, ?, ?)";
        // Both fin cards belong to master 100 and start at category 4000; they differ only in
        // depreciation use, 1 matching the bill's main row and 2 left to the other-book entry.
        DB.execute(FA, insertFinCard, new Object[] { 201L, 100L, 99999999999L, 4000L, 1L, 1L, 1L });
        DB.execute(FA, insertFinCard, new Object[] { 202L, 100L, 99999999999L, 4000L, 2L, 1L, 1L });
    }

    /**
     * A change bill as a caller hands it in: real card master 100 from category 4000 to 5001, with
     * one main row on depreciation use 1 and empty other-book and change-item collections.
     */
    public static DynamicObject changeBill(long id, long orgId, long sourceId, String sourceType) {
        // The fin cards point at master id 100, not at this card's id 101; one object is shared by
        // the field row and the main row.
        DynamicObject realCard = new DynamicObject();
        realCard.set("id", 101L);
        realCard.set("masterid", 100L);
        DynamicObject mainDepreUse = new DynamicObject();
        mainDepreUse.set("id", 1L);

        DynamicObject bill = new DynamicObject();
        bill.set("id", id);
        // The tests expect a fa_billparam row allowAssetCatDifferent=true for org 10 to leave a
        // bill unchanged; seed adds no such row.
        bill.set("org_id", orgId);
        bill.set("sourceid", sourceId);
        bill.set("sourcetype", sourceType);
        DynamicObjectCollection fieldEntry = new DynamicObjectCollection();
        DynamicObject realCatRow = fieldEntry.addNew();
        realCatRow.set("seq", 1);
        realCatRow.set("field", "fa_card_real.assetcat");
        realCatRow.set("realcard1", realCard);
        // Before and after values are category ids as strings, matching ids 4000 and 5001 in
        // fa_assetcategory.
        realCatRow.set("beforevalue", "4000");
        realCatRow.set("aftervalue", "5001");
        bill.set("fieldentry", fieldEntry);
        DynamicObjectCollection mainEntry = new DynamicObjectCollection();
        DynamicObject mainRow = mainEntry.addNew();
        mainRow.set("m_realcard", realCard);
        mainRow.set("m_depreuse", mainDepreUse);
        bill.set("main_changebillentry", mainEntry);
        // An unset collection reads back as null, so the empty other-book and change-item
        // collections are set here for fill and printBookRows to iterate and append to.
        bill.set("other_changebillentry", new DynamicObjectCollection());
        bill.set("changeitem", new DynamicObjectCollection());
        return bill;
    }

    /**
     * Each row needs its depreuse and both category references set; a null one throws
     * NullPointerException when its id is read. The prefix picks the entry's property names, for
     * example m_ gives m_aft_finassetcat.
     */
    private static void printBookRows(String title, DynamicObjectCollection rows, String prefix) {
        System.out.println(title);
        for (DynamicObject row : rows) {
            DynamicObject after = row.getDynamicObject(prefix + "aft_finassetcat");
            System.out.println("  depreciation use " + row.getDynamicObject(prefix + "depreuse").get("id")
                    + ": fin category " + row.getDynamicObject(prefix + "bef_finassetcat").get("id") + " -> "
                    + after.get("id") + " (" + after.getString("name") + ")");
        }
    }
}
