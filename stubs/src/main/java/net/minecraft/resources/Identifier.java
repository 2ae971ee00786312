// Stand-in for Minecraft's Identifier: plain, only what the mod and the stand-in call.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/** A "namespace:path" name; namespace [a-z0-9_.-], path [a-z0-9_.-/]. */
public final class Identifier implements Comparable<Identifier> {
	public static final Codec<Identifier> CODEC = Codec.STRING.flatXmap(Identifier::read, id -> DataResult.success(id.toString()));
	private final String namespace;
	private final String path;

	private Identifier(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	public static Identifier fromNamespaceAndPath(String namespace, String path) {
		// A bad name throws IllegalArgumentException in this stub, whereas Minecraft throws its
		// own identifier exception type; tryParse and parse follow the same split through read.
		if (!valid(namespace, false) || !valid(path, true)) throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
		return new Identifier(namespace, path);
	}

	public static Identifier withDefaultNamespace(String path) {
		return fromNamespaceAndPath("minecraft", path);
	}

	/** Null when the text is not a valid identifier. */
	public static Identifier tryParse(String text) {
		return read(text).result().orElse(null);
	}

	public static Identifier parse(String text) {
		return read(text).getOrThrow(IllegalArgumentException::new);
	}

	private static DataResult<Identifier> read(String text) {
		int colon = text.indexOf(':');
		String namespace = colon >= 1 ? text.substring(0, colon) : "minecraft";
		String path = text.substring(colon + 1);
		return valid(namespace, false) && valid(path, true) ? DataResult.success(new Identifier(namespace, path))
				: DataResult.error(() -> "Not a valid identifier: " + text);
	}

	private static boolean valid(String s, boolean path) {
		return s.chars().allMatch(c -> c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || path && c == '/');
	}

	public String getNamespace() {
		return namespace;
	}

	public String getPath() {
		return path;
	}

	/** By path, then namespace. */
	@Override
	public int compareTo(Identifier other) {
		int c = path.compareTo(other.path);
		return c != 0 ? c : namespace.compareTo(other.namespace);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Identifier id && namespace.equals(id.namespace) && path.equals(id.path);
	}

	@Override
	public int hashCode() {
		return namespace.hashCode() * 31 + path.hashCode();
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
