// Stand-in for Brigadier's CommandDispatcher: plain, only what the mod and the stand-in host call.
// It walks the registered builder tree: literals match a word, arguments parse with their ArgumentType.
package com.mojang.brigadier;

import com.mojang.brigadier.builders.ArgumentBuilder;
import com.mojang.brigadier.builders.LiteralArgumentBuilder;
import com.mojang.brigadier.builders.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
	private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

	/**
	 * Roots with the same literal stay separate here and are tried in order, where Brigadier
	 * merges them into one node.
	 */
	public void register(LiteralArgumentBuilder<S> command) {
		roots.add(command);
	}

	public int execute(String input, S source) throws CommandSyntaxException {
		Map<String, Object> arguments = new HashMap<>();
		Command<S> command = parse(roots, new StringReader(input), source, arguments);
		return command.run(new CommandContext<>(source, arguments));
	}

	private static CommandSyntaxException unknown() {
		return new CommandSyntaxException(new LiteralMessage("Unknown or incomplete command"));
	}

	/** Whether the node matched a whole word or argument at the reader (which it advances); fills arguments. */
	private boolean read(ArgumentBuilder<S, ?> node, StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
		if (node instanceof LiteralArgumentBuilder<?> literal) return reader.readUnquotedString().equals(literal.getLiteral());
		RequiredArgumentBuilder<S, ?> argument = (RequiredArgumentBuilder<S, ?>) node;
		arguments.put(argument.getName(), argument.getType().parse(reader));
		if (reader.canRead() && reader.peek() != ' ')
			throw new CommandSyntaxException(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));
		return true;
	}

	private Command<S> parse(List<ArgumentBuilder<S, ?>> nodes, StringReader reader, S source, Map<String, Object> arguments) throws CommandSyntaxException {
		CommandSyntaxException error = null;
		int start = reader.getCursor();
		// The first node that parses in registration order wins. Brigadier instead prefers a
		// matching literal over arguments and ranks the parses.
		for (ArgumentBuilder<S, ?> node : nodes) {
			if (!node.getRequirement().test(source)) continue;
			reader.setCursor(start);
			Map<String, Object> next = new HashMap<>(arguments);
			try {
				if (!read(node, reader, next)) continue;
				Command<S> command;
				if (!reader.canRead()) {
					if (node.getCommand() == null) throw unknown();
					command = node.getCommand();
				} else {
					reader.skip();
					command = parse(node.getArguments(), reader, source, next);
				}
				arguments.putAll(next);
				return command;
			} catch (CommandSyntaxException e) {
				if (error == null) error = e;
			}
		}
		throw error != null ? error : unknown();
	}

	/** Suggestions for the word being typed at the end of input. */
	public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
		List<Suggestion> out = new ArrayList<>();
		suggest(roots, new StringReader(input), source, new HashMap<>(), out);
		return CompletableFuture.completedFuture(new Suggestions(out));
	}

	private void suggest(List<ArgumentBuilder<S, ?>> nodes, StringReader reader, S source, Map<String, Object> arguments, List<Suggestion> out) {
		int start = reader.getCursor();
		String typed = reader.getRemaining();
		for (ArgumentBuilder<S, ?> node : nodes) {
			if (!node.getRequirement().test(source)) continue;
			reader.setCursor(start);
			Map<String, Object> next = new HashMap<>(arguments);
			boolean whole;
			try {
				whole = read(node, reader, next);
			} catch (CommandSyntaxException e) {
				whole = false;
			}
			if (whole && reader.canRead()) {
				reader.skip();
				suggest(node.getArguments(), reader, source, next, out);
			} else if (node instanceof LiteralArgumentBuilder<?> literal) {
				// Case-sensitive prefix match, where Brigadier's literal nodes compare lower-cased
				// text.
				if (!typed.contains(" ") && literal.getLiteral().startsWith(typed)) out.add(new Suggestion(literal.getLiteral(), null));
			} else if (((RequiredArgumentBuilder<S, ?>) node).getSuggestionsProvider() != null) {
				try {
					out.addAll(((RequiredArgumentBuilder<S, ?>) node).getSuggestionsProvider()
							.getSuggestions(new CommandContext<>(source, next), new SuggestionsBuilder()).join().getList());
				} catch (CommandSyntaxException ignored) {
					// A provider that fails offers nothing.
				}
			}
		}
	}
}
