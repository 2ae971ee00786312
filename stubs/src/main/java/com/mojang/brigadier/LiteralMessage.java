// Stand-in for Brigadier's LiteralMessage: plain, only what the mod calls.
package com.mojang.brigadier;

public record LiteralMessage(String getString) implements Message {
}
