/**
 * Holds rows of game data parsed from preference strings into nine static tables (hulls,
 * buildings, bonuses, artifacts, technologies, armors, computers, engines and weapons), which
 * loadTables fills and other code reads by index. Each row keeps a name, label, description and a
 * few numbers whose meaning depends on the table, such as amount, cost and rate for ship parts.
 * getResearchCost maps one code range onto technologies and the range above it onto artifacts.
 */
public final class ItemData {

    public String name;
    public String label;
    public String description;
    public byte requiredTech;
    public byte priority;
    public int amount;
    public int cost;
    public int rate;
    public int bonus;
    public static ItemData[] hulls;
    public static ItemData[] buildings;
    public static ItemData[] bonuses;
    public static ItemData[] artifacts;
    public static ItemData[] technologies;
    public static ItemData[] armors;
    public static ItemData[] weapons;
    public static ItemData[] engines;
    public static ItemData[] computers;

    /**
     * Rows are split on ';' and fields on '|' in the order name, label, amount, cost, rate,
     * description, requiredTech, priority, bonus. Empty numeric fields stay 0.
     */
    private static ItemData[] parseTable(String key) {
        String[] lines = MainMidlet.splitPref(key, true, ';');
        ItemData[] result = new ItemData[lines.length];
        for (int i = 0; i < lines.length; i++) {
            result[i] = new ItemData();
            String[] parts = MainMidlet.splitPref(lines[i], false, '|');
            // A row with fewer than nine fields, or a field that does not parse, throws and leaves
            // the rest of that row at its defaults; the row is still kept in the table.
            try {
                result[i].name = parts[0];
                result[i].label = parts[1];
                if (parts[2] != null && parts[2].length() > 0) {
                result[i].amount = Integer.parseInt(parts[2]);}
                if (parts[3] != null && parts[3].length() > 0) {
                result[i].cost = Integer.parseInt(parts[3]);}
                if (parts[4] != null && parts[4].length() > 0){
                result[i].rate = Integer.parseInt(parts[4]);}
                result[i].description = parts[5];
                if (parts[6] != null && parts[6].length() > 0) {
                // Byte.parseByte accepts only -128..127, so a larger value ends the row as above.
                result[i].requiredTech = Byte.parseByte(parts[6]);}
                if (parts[7] != null && parts[7].length() > 0) {
                result[i].priority = Byte.parseByte(parts[7]);}
                if (parts[8] != null && parts[8].length() > 0){
                result[i].bonus = Integer.parseInt(parts[8]);}
            } catch (Exception e) {
            }
        }
        MainMidlet.clearPref(key);
        return result;
    }

    public static void loadTables() {
        buildings = parseTable("BUI");
        bonuses = parseTable("BON");
        artifacts = parseTable("ART");
        technologies = parseTable("TECH");
        armors = parseTable("ARM");
        computers = parseTable("COM");
        hulls = parseTable("COR");
        engines = parseTable("ENG");
        weapons = parseTable("WEA");
    }

    /**
     * Codes 0..254 read technologies; 255 upward read artifacts, e.g. 257 gives artifacts[2];
     * anything else, including negatives, costs 0.
     */
    public static int getResearchCost(int code) {
        if (code >= 0 && code < 0xFF) {
            return technologies[code].cost;
        }
        if (code >= 0xFF && code < 0xFF + artifacts.length) {
            return artifacts[code - 0xFF].cost;
        }
        return 0;
    }
}
