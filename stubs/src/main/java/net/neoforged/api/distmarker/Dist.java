// Stand-in for NeoForge's Dist: plain, only what the mod calls.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT
}
