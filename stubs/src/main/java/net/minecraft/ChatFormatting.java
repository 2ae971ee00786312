// Stand-in for Minecraft's ChatFormatting: plain, only the formats the mod calls.
package net.minecraft;

public enum ChatFormatting {
	GOLD(0xFFAA00),
	WHITE(0xFFFFFF);

	private final Integer color;

	ChatFormatting(Integer color) {
		this.color = color;
	}

	public Integer getColor() {
		return color;
	}
}
