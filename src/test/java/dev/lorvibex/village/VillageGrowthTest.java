/*
 * Unit tests for the pure rules in VillageGrowth. They cover the three nested quota tables and
 * meets, and how evaluate turns two counts, a per-profession master map and a certified flag into
 * Benefits. They also check the bounds and rounding of the price and stock helpers.
 */
package dev.lorvibex.village;

import static dev.lorvibex.village.VillageGrowth.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class VillageGrowthTest {
    /**
     * Copies base and overwrites one entry, so the shared quota maps stay unchanged between tests.
     */
    static Map<String, Integer> with(Map<String, Integer> base, String job, int count) {
        var map = new HashMap<>(base);
        map.put(job, count);
        return map;
    }

    @Test
    void quotaTotalsAndTiersNest() {
        assertEquals(26, BASE_TOTAL);
        assertEquals(138, FULL.values().stream().mapToInt(Integer::intValue).sum());
        assertEquals(227, DEDICATED_TOTAL);
        assertTrue(meets(FULL, BASE));
        assertTrue(meets(DEDICATED, FULL));
        // With the two meets checks, this makes each tier at least the one below it, profession by
        // profession, over the same set of professions.
        assertEquals(BASE.keySet(), DEDICATED.keySet());
    }

    @Test
    void meetsCountsMissingAsZeroAndIgnoresExtras() {
        assertTrue(meets(Map.of("farmer", 1, "x", 9), Map.of("farmer", 1)));
        assertFalse(meets(Map.of(), Map.of("farmer", 1)));
        assertTrue(meets(Map.of(), Map.of()));
    }

    @Test
    void evaluateRejectsAnImpossibleCensus() {
        assertThrows(IllegalArgumentException.class, () -> evaluate(-1, 0, Map.of(), false));
        assertThrows(IllegalArgumentException.class, () -> evaluate(0, -1, Map.of(), false));
        assertThrows(IllegalArgumentException.class, () -> evaluate(0, 14, Map.of(), false));
        assertThrows(IllegalArgumentException.class, () -> evaluate(0, 0, Map.of("farmer", -1), false));
    }

    @Test
    void censusStagesNeedAllThreeThresholdsAndGiveSupplyWithoutDiscount() {
        // Below 12 in the first count the stage stays OUTPOST whatever the rest holds. The map key
        // need not be a quota profession: the next cases show its value alone decides the third
        // threshold, where 4 passes and 3 fails at 12 and 4.
        assertEquals(new Benefits(Stage.OUTPOST, 0, 0, 1.0), evaluate(11, 13, Map.of("x", 99), false));
        assertEquals(Stage.OUTPOST, evaluate(12, 3, Map.of("x", 4), false).stage());
        assertEquals(Stage.OUTPOST, evaluate(12, 4, Map.of("x", 3), false).stage());
        assertEquals(new Benefits(Stage.SETTLEMENT, 0, 0, 1.0), evaluate(12, 4, Map.of("x", 4), false));
        // Each census stage above SETTLEMENT adds 0.05 supply, up to 1.15 at LARGE_MARKET.
        // Uncertified, discount and contribution stay 0.
        assertEquals(new Benefits(Stage.GROWING, 0, 0, 1.05), evaluate(24, 7, Map.of("x", 12), false));
        assertEquals(new Benefits(Stage.TRADING, 0, 0, 1.10), evaluate(40, 10, Map.of("x", 24), false));
        assertEquals(new Benefits(Stage.LARGE_MARKET, 0, 0, 1.15), evaluate(52, 12, Map.of("x", 40), false));
    }

    @Test
    void certificationWithoutBaseMastersFallsBackToCensusStages() {
        var short1 = with(BASE, "armorer", 2);
        // One armorer short of BASE, so certification fails and the census stage applies.
        // Contribution is still counted: 26 - 1 = 25.
        Benefits b = evaluate(12, 4, short1, true);
        assertEquals(Stage.SETTLEMENT, b.stage());
        assertEquals(0, b.discount());
        assertEquals(BASE_TOTAL - 1, b.contribution());
    }

    @Test
    void certifiedStagesFollowQuotasAndScaleDiscountAndSupply() {
        // Exactly BASE gives CHARTERED at the bottom of both scales: contribution 26, discount
        // 0.05, supply 1.25.
        assertEquals(new Benefits(Stage.CHARTERED, 26, 0.05, 1.25), evaluate(0, 0, BASE, true));
        assertEquals(Stage.COMPLETE, evaluate(0, 0, FULL, true).stage());
        assertEquals(Stage.DEDICATED_I, evaluate(0, 0, with(FULL, "librarian", 60), true).stage());
        assertEquals(Stage.DEDICATED_II, evaluate(0, 0, with(FULL, "librarian", 90), true).stage());
        // Counts past a dedicated quota add nothing. With farmer at 500 the contribution stays at
        // DEDICATED_TOTAL, the top of the scale, which gives 0.15 and 2.0.
        Benefits top = evaluate(0, 0, with(DEDICATED, "farmer", 500), true);
        assertEquals(Stage.FULL_DEDICATED, top.stage());
        assertEquals(227, top.contribution());
        assertEquals(0.15, top.discount(), 1e-12);
        assertEquals(2.0, top.supply(), 1e-12);
        // The unknown job adds nothing, so contribution is 126, which is 100 above BASE_TOTAL.
        // Over the 201-point span to DEDICATED_TOTAL (227 - 26), that moves discount from 0.05
        // toward 0.15 and supply from 1.25 toward 2.0 in proportion.
        Benefits mid = evaluate(0, 0, with(with(BASE, "librarian", 102), "unknown", 50), true);
        assertEquals(126, mid.contribution());
        assertEquals(0.05 + 0.10 * 100 / 201, mid.discount(), 1e-12);
        assertEquals(1.25 + 0.75 * 100 / 201, mid.supply(), 1e-12);
    }

    @Test
    void priceDiscountsRoundsAndNeverDropsBelowOne() {
        // 20 with 10% off is 18. For a base of 1 the result is held at 1 rather than dropping
        // below it.
        assertEquals(18, price(20, 0.10));
        assertEquals(1, price(1, 0.15));
        // 0.05 + 0.10 is 0.15000000000000002 in doubles, so the upper bound must allow that
        // rounding error. Then 20 × 0.85 gives 17.
        assertEquals(17, price(20, 0.05 + 0.10 * 1));
        for (double bad : new double[] {-0.01, 0.16, Double.NaN})
            assertThrows(IllegalArgumentException.class, () -> price(20, bad));
        assertThrows(IllegalArgumentException.class, () -> price(0, 0));
    }

    @Test
    void stockFloorsWithToleranceAndNeverDropsBelowVanilla() {
        // 12 × 1.25 = 15, and 3 × 1.1 = 3.3 floors to 3, never below the base. The tolerance keeps
        // a product sitting a floating-point hair under a whole number from losing one unit.
        assertEquals(15, stock(12, 1.25));
        assertEquals(3, stock(3, 1.1));
        assertEquals(19, stock(10, 1.9));
        for (double bad : new double[] {0.99, 2.01, Double.POSITIVE_INFINITY})
            assertThrows(IllegalArgumentException.class, () -> stock(12, bad));
        assertThrows(IllegalArgumentException.class, () -> stock(0, 1));
    }
}
