/*
 * Turns a village census into a growth stage with a price discount and a stock multiplier, and
 * applies those to vanilla prices and stock. Certified villages that meet the base quota are
 * ranked by tiered master quotas. Their benefits scale with how far their capped master
 * contribution has moved from the base total toward the dedicated total. Other villages are ranked
 * by employment, profession and master thresholds, and get only a small supply bonus.
 */
package dev.lorvibex.village;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class VillageGrowth {
    public enum Stage {
        OUTPOST, SETTLEMENT, GROWING, TRADING, LARGE_MARKET, CHARTERED, COMPLETE,
        DEDICATED_I, DEDICATED_II, FULL_DEDICATED
    }

    public record Benefits(Stage stage, int contribution, double discount, double supply) {}

    public static final Map<String, Integer> BASE = VillageEntryQuotas.VALUES;

    public static final Map<String, Integer> FULL = quotas(6, 41, 30, 17, 19);

    public static final Map<String, Integer> DEDICATED = quotas(6, 41, 119, 17, 19);

    public static final int BASE_TOTAL = total(BASE);
    /**
     * The totals are 26 and 227, so certified progress spans 201 contribution points.
     */
    public static final int DEDICATED_TOTAL = total(DEDICATED);

    private VillageGrowth() {}

    private static int total(Map<String, Integer> quotas) {
        return quotas.values().stream().mapToInt(Integer::intValue).sum();
    }

    /**
     * Builds a read-only quota map in the same profession order as the base quota, with eight
     * counts fixed and five given; FULL and DEDICATED differ only in the librarian count.
     */
    private static Map<String, Integer> quotas(int farmer, int fletcher, int librarian,
                                               int mason, int shepherd) {
        LinkedHashMap<String, Integer> result = new LinkedHashMap<>();
        String[] jobs = {"armorer", "butcher", "cartographer", "cleric", "farmer",
                "fisherman", "fletcher", "leatherworker", "librarian", "mason",
                "shepherd", "toolsmith", "weaponsmith"};
        int[] counts = {3, 2, 8, 2, farmer, 3, fletcher, 2, librarian, mason, shepherd, 3, 2};
        for (int i = 0; i < jobs.length; i++) result.put(jobs[i], counts[i]);
        return Collections.unmodifiableMap(result);
    }

    /**
     * Every target profession must reach its count, with a missing profession counting as 0;
     * professions absent from the target are ignored.
     */
    public static boolean meets(Map<String, Integer> masters, Map<String, Integer> target) {
        return target.entrySet().stream().allMatch(entry -> masters.getOrDefault(entry.getKey(), 0)
                >= entry.getValue());
    }

    public static Benefits evaluate(int employed, int professions, Map<String, Integer> masters,
                                    boolean certified) {
        if (employed < 0 || professions < 0 || professions > 13
                || masters.values().stream().anyMatch(value -> value < 0))
            throw new IllegalArgumentException("Invalid census");

        int total = masters.values().stream().mapToInt(Integer::intValue).sum();
        // Each profession adds at most its dedicated quota, so surplus masters do not raise
        // benefits.
        int contribution = DEDICATED.entrySet().stream()
                .mapToInt(entry -> Math.min(entry.getValue(), masters.getOrDefault(entry.getKey(), 0)))
                .sum();
        boolean baseMet = meets(masters, BASE);
        if (certified && baseMet) {
            Stage stage;
            // The strictest quota is tested first, so the highest tier met wins.
            if (meets(masters, DEDICATED)) stage = Stage.FULL_DEDICATED;
            else if (meets(masters, quotas(6, 41, 90, 17, 19))) stage = Stage.DEDICATED_II;
            else if (meets(masters, quotas(6, 41, 60, 17, 19))) stage = Stage.DEDICATED_I;
            else stage = meets(masters, FULL) ? Stage.COMPLETE : Stage.CHARTERED;

            // Example: contribution 126 gives (126-26)/201, about 0.50, so the discount is about
            // 0.10 and the supply about 1.62.
            double progress = Math.clamp(
                    (contribution - BASE_TOTAL) / (double) (DEDICATED_TOTAL - BASE_TOTAL), 0, 1);
            return new Benefits(stage, contribution, 0.05 + 0.10 * progress,
                    1.25 + 0.75 * progress);
        }

        // All three thresholds must hold; for example, 45 employed, 11 professions and 20 masters
        // miss TRADING on masters and land on GROWING.
        Stage stage = employed >= 52 && professions >= 12 && total >= 40 ? Stage.LARGE_MARKET
                : employed >= 40 && professions >= 10 && total >= 24 ? Stage.TRADING
                : employed >= 24 && professions >= 7 && total >= 12 ? Stage.GROWING
                : employed >= 12 && professions >= 4 && total >= 4 ? Stage.SETTLEMENT
                : Stage.OUTPOST;
        double supply = switch (stage) {
            case GROWING -> 1.05;
            case TRADING -> 1.10;
            case LARGE_MARKET -> 1.15;
            default -> 1.0;
        };
        return new Benefits(stage, contribution, 0, supply);
    }

    public static int price(int vanilla, double discount) {
        // The small tolerance admits the top discount, 0.05 plus 0.10, which can come out just
        // above 0.15 in floating point.
        if (vanilla < 1 || !Double.isFinite(discount) || discount < 0 || discount > 0.15 + 1.0E-9)
            throw new IllegalArgumentException("Invalid price");
        // Example: vanilla 10 at discount 0.10 gives 9; the result is kept at least 1.
        return Math.max(1, (int) Math.round(vanilla * (1 - discount)));
    }

    public static int stock(int vanilla, double supply) {
        if (vanilla < 1 || !Double.isFinite(supply) || supply < 1 || supply > 2)
            throw new IllegalArgumentException("Invalid stock");
        // Example: vanilla 100 at supply 1.15 multiplies to just under 115 in floating point, and
        // the epsilon lets the floor reach 115; the max keeps stock from dropping below vanilla.
        return Math.max(vanilla, (int) Math.floor(vanilla * supply + 1.0E-9));
    }
}
