// Stand-in for Minecraft's TranslatableContents: plain, only what the mod and the stand-in call.
package net.minecraft.network.chat.contents;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/** A language key and its arguments, filled into the pattern's %s and %n$s (%% is a percent sign). */
public final class TranslatableContents implements ComponentContents {
	private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
	public static Function<String, String> translator = key -> null;
	private final String key;
	private final Object[] args;

	public TranslatableContents(String key, Object[] args) {
		this.key = key;
		this.args = args;
	}

	public String getKey() {
		return key;
	}

	public Object[] getArgs() {
		return args;
	}

	/** A pattern it cannot fill (bad format, missing argument) shows as it is. */
	@Override
	public String text() {
		String pattern = translator.apply(key);
		if (pattern == null) pattern = key;
		StringBuilder out = new StringBuilder();
		Matcher m = FORMAT.matcher(pattern);
		int last = 0, next = 0;
		while (m.find()) {
			out.append(pattern, last, m.start());
			last = m.end();
			if ("%".equals(m.group(2))) {
				out.append('%');
				continue;
			}
			int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
			if (!"s".equals(m.group(2)) || index < 0 || index >= args.length) return pattern;
			out.append(args[index] instanceof Component c ? c.getString() : String.valueOf(args[index]));
		}
		return out.append(pattern, last, pattern.length()).toString();
	}
}
