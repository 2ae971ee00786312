// Stand-in for Brigadier's SuggestionsBuilder: plain, only what the mod calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
	private final List<Suggestion> result = new ArrayList<>();

	public SuggestionsBuilder suggest(String text, Message tooltip) {
		// Brigadier skips text equal to the remaining input, but this adds it anyway.
		result.add(new Suggestion(text, tooltip));
		return this;
	}

	public CompletableFuture<Suggestions> buildFuture() {
		return CompletableFuture.completedFuture(new Suggestions(List.copyOf(result)));
	}
}
