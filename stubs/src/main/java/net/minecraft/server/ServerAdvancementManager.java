// Stand-in for Minecraft's ServerAdvancementManager: plain, only what the mod calls. Loads every
// data/<namespace>/advancement/<path>.json on the class path (directories and jars) with its criteria names.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

public class ServerAdvancementManager {
	private static final Pattern NAME = Pattern.compile("data/([a-z0-9_.-]+)/advancement/([a-z0-9_./-]+)\\.json");
	private final Map<Identifier, AdvancementHolder> advancements = new HashMap<>();

	public AdvancementHolder get(Identifier id) {
		return advancements.get(id);
	}

	/**
	 * Unlike Minecraft, which reads whole advancements from the enabled data packs, this stub
	 * reads every matching file found on the class path and keeps only criterion names; a later
	 * copy of the same id replaces an earlier one.
	 */
	void load() {
		try {
			Enumeration<URL> roots = getClass().getClassLoader().getResources("data");
			while (roots.hasMoreElements()) {
				URL root = roots.nextElement();
				if (root.getProtocol().equals("jar")) {
					JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
					for (JarEntry entry : jar.stream().filter(e -> NAME.matcher(e.getName()).matches()).toList())
						try (InputStream in = jar.getInputStream(entry)) {
							add(entry.getName(), in);
						}
				} else if (root.getProtocol().equals("file")) {
					Path dir = Path.of(root.toURI()).getParent();
					try (Stream<Path> files = Files.walk(dir.resolve("data"))) {
						for (Path file : files.filter(Files::isRegularFile).toList())
							try (InputStream in = Files.newInputStream(file)) {
								add(dir.relativize(file).toString().replace('\\', '/'), in);
							}
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (java.net.URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	private void add(String name, InputStream in) {
		Matcher m = NAME.matcher(name);
		if (!m.matches()) return;
		JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		Identifier id = Identifier.fromNamespaceAndPath(m.group(1), m.group(2));
		advancements.put(id, new AdvancementHolder(id, Set.copyOf(json.getAsJsonObject("criteria").keySet())));
	}
}
