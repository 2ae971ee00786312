// Stand-in for Minecraft's Component: plain, only what the mod and the stand-in call.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import java.util.function.Function;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/** Text: own contents, then the appended siblings; getString resolves translations. */
public interface Component extends Message {
	ComponentContents getContents();

	List<Component> getSiblings();

	Style getStyle();

	@Override
	default String getString() {
		StringBuilder out = new StringBuilder(getContents().text());
		for (Component sibling : getSiblings()) out.append(sibling.getString());
		return out.toString();
	}

	default MutableComponent copy() {
		MutableComponent copy = new MutableComponent(getContents()).setStyle(getStyle());
		copy.getSiblings().addAll(getSiblings());
		return copy;
	}

	static MutableComponent literal(String text) {
		return new MutableComponent(new PlainTextContents(text));
	}

	static MutableComponent empty() {
		return literal("");
	}

	static MutableComponent translatable(String key, Object... args) {
		return new MutableComponent(new TranslatableContents(key, args));
	}

	/**
	 * The language the client loaded: key to pattern, null for a missing key (shown as the key).
	 * Until set, every key shows as itself.
	 */
	static void setTranslator(Function<String, String> lookup) {
		TranslatableContents.translator = lookup;
	}
}
