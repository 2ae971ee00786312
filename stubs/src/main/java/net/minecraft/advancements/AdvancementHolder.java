// Stand-in for Minecraft's AdvancementHolder: plain, only what the mod calls: an advancement's id
// and the names of its criteria.
package net.minecraft.advancements;

import java.util.Set;
import net.minecraft.resources.Identifier;

public record AdvancementHolder(Identifier id, Set<String> criteria) {
}
