// Stand-in for Minecraft's FormattedCharSink: plain, only what the stand-in calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSink {
	/** False stops the walk. */
	boolean accept(int index, Style style, int codePoint);
}
