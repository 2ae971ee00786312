// Stand-in for Minecraft's MutableComponent: plain, only what the mod and the stand-in call.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
	private final ComponentContents contents;
	private final List<Component> siblings = new ArrayList<>();
	private Style style = Style.EMPTY;

	public MutableComponent(ComponentContents contents) {
		this.contents = contents;
	}

	public ComponentContents getContents() {
		return contents;
	}

	public List<Component> getSiblings() {
		return siblings;
	}

	public Style getStyle() {
		return style;
	}

	public MutableComponent setStyle(Style style) {
		this.style = style;
		return this;
	}

	public MutableComponent append(Component sibling) {
		siblings.add(sibling);
		return this;
	}

	public MutableComponent append(String text) {
		return append(Component.literal(text));
	}

	public MutableComponent withStyle(ChatFormatting... formats) {
		// Each format replaces the whole style with its colour alone, so only the last format's
		// colour is kept, unlike Minecraft, which merges formats into the existing style.
		for (ChatFormatting format : formats) style = new Style(format.getColor());
		return this;
	}

	@Override
	public String toString() {
		return getString();
	}
}
