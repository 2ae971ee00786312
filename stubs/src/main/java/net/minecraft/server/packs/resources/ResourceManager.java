// Stand-in for Minecraft's ResourceManager: plain, serves the class path's assets/<namespace>/<path>.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import net.minecraft.resources.Identifier;

public class ResourceManager {
    private static final ClassLoader LOADER = ResourceManager.class.getClassLoader();

    /**
     * Gives the class loader's first match in class path order, whereas Minecraft gives the copy
     * from the highest-priority resource pack.
     */
    public Optional<Resource> getResource(Identifier id) {
        return Optional.ofNullable(LOADER.getResource("assets/" + id.getNamespace() + "/" + id.getPath())).map(Resource::new);
    }

    /** Every copy of assets/<namespace>/<path> on the class path, in class path order. */
    public List<Resource> getResourceStack(Identifier id) {
        try {
            return Collections.list(LOADER.getResources("assets/" + id.getNamespace() + "/" + id.getPath())).stream().map(Resource::new).toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /** The namespaces under assets/ in every class path entry, directory or jar. */
    public Set<String> getNamespaces() {
        Set<String> namespaces = new TreeSet<>();
        try {
            for (URL url : Collections.list(LOADER.getResources("assets/"))) {
                if (url.getProtocol().equals("jar")) {
                    ((JarURLConnection) url.openConnection()).getJarFile().stream().map(e -> e.getName().split("/"))
                            .filter(p -> p.length > 2 && p[0].equals("assets")).forEach(p -> namespaces.add(p[1]));
                } else {
                    String[] dirs = new File(url.toURI()).list();
                    if (dirs != null) namespaces.addAll(List.of(dirs));
                }
            }
        } catch (IOException | URISyntaxException ignored) {
        }
        return namespaces;
    }
}
