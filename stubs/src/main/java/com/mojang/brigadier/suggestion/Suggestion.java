// Stand-in for Brigadier's Suggestion: plain, only what the stand-in's dispatcher needs.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;

public record Suggestion(String getText, Message getTooltip) {
}
