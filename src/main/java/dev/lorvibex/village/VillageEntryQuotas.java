/*
 * Defines the base quota: the master count that each of thirteen professions needs, keyed by
 * profession path.
 */
package dev.lorvibex.village;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class VillageEntryQuotas {
    public static final Map<String, Integer> VALUES;

    static {
        LinkedHashMap<String, Integer> values = new LinkedHashMap<>();
        values.put("armorer", 3);
        values.put("butcher", 2);
        values.put("cartographer", 1);
        values.put("cleric", 2);
        values.put("farmer", 3);
        values.put("fisherman", 2);
        values.put("fletcher", 2);
        values.put("leatherworker", 1);
        values.put("librarian", 2);
        values.put("mason", 2);
        values.put("shepherd", 1);
        values.put("toolsmith", 3);
        values.put("weaponsmith", 2);
        // The read-only view keeps insertion order for iteration; the counts sum to 26, which
        // VillageGrowth takes as BASE_TOTAL.
        VALUES = Collections.unmodifiableMap(values);
    }

    private VillageEntryQuotas() {}
}
