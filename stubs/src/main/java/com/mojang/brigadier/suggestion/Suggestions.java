// Stand-in for Brigadier's Suggestions: plain, only what the stand-in's dispatcher needs.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<Suggestion> getList) {
}
