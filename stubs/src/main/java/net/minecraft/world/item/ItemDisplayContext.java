// Stand-in for Minecraft's ItemDisplayContext: plain, only what the mod calls.
package net.minecraft.world.item;

import java.util.Locale;

public enum ItemDisplayContext {
    NONE, THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND, HEAD, GUI, GROUND, FIXED;

    /** The model-file names: thirdperson_righthand, firstperson_lefthand, gui, ... */
    public String getSerializedName() { return name().toLowerCase(Locale.ROOT).replace("_person", "person").replace("_hand", "hand"); }
    public boolean leftHand() { return this == THIRD_PERSON_LEFT_HAND || this == FIRST_PERSON_LEFT_HAND; }
}
