// Stand-in for Minecraft's ComponentContents: plain, only what the stand-in calls.
package net.minecraft.network.chat;

public interface ComponentContents {
	/** The text this part shows, translations resolved. */
	String text();
}
