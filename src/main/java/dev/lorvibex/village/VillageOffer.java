/*
 * Lets trade offers hold village discount and supply values, and copy them.
 */
package dev.lorvibex.village;

public interface VillageOffer {
    void lorvibex$benefits(double discount, double supply);

    void lorvibex$copyBenefits(VillageOffer other);
}
