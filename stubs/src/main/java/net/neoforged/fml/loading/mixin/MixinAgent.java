// Stand-in for FML's mixin launch: a plain Java agent that runs the served Mixin library over every class.
package net.neoforged.fml.loading.mixin;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.ClassReader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws ReflectiveOperationException {
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        // Mixin configs are taken from every `config = "..."` line of each neoforge.mods.toml,
        // whatever table that line sits in; NeoForge reads them only from the [[mixins]] entries.
        tomls().forEach(toml -> tomlValues(toml, "config").forEach(Mixins::addConfiguration));
        IMixinTransformer transformer = AgentMixinService.factory.createTransformer();
        MixinExtrasBootstrap.init();
        // Classes Mixin generates (e.g. an anonymous class inside a mixin) are defined in the target's loader.
        instrumentation.redefineModule(ClassLoader.class.getModule(), Set.of(), Map.of(),
                Map.of("java.lang", Set.of(MixinAgent.class.getModule())), Set.of(), Map.of());
        Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
        define.setAccessible(true);
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (name == null || redefined != null) {
                    return null;
                }
                String dotted = name.replace('/', '.');
                byte[] out = transformer.transformClassBytes(dotted, dotted, bytes);
                if (out == bytes) {
                    return null;
                }
                ClassReader reader = new ClassReader(out);
                char[] buffer = new char[reader.getMaxStringLength()];
                for (int i = 1; i < reader.getItemCount(); i++) {
                    int offset = reader.getItem(i);
                    String used = offset > 0 && reader.readByte(offset - 1) == 7 ? reader.readUTF8(offset, buffer).replace('/', '.') : null;
                    if (loader != null && used != null && !used.startsWith("[") && loader.getResource(used.replace('.', '/') + ".class") == null) {
                        byte[] generated = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), used);
                        if (generated != null) {
                            try {
                                define.invoke(loader, used, generated, 0, generated.length);
                            } catch (ReflectiveOperationException e) {
                                throw new IllegalStateException(e);
                            }
                        }
                    }
                }
                return out;
            }
        });
    }

    /** Every META-INF/neoforge.mods.toml on the class path. */
    public static List<URL> tomls() {
        try {
            return Collections.list(ClassLoader.getSystemClassLoader().getResources("META-INF/neoforge.mods.toml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The values of every `key = "value"` line in a toml file. */
    public static List<String> tomlValues(URL toml, String key) {
        List<String> values = new ArrayList<>();
        try (InputStream in = toml.openStream()) {
            // Only double-quoted values without escapes, each on its own line, are found, and the
            // table a line belongs to is ignored; a TOML parser would also read single-quoted and
            // escaped strings.
            Matcher m = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) {
                values.add(m.group(1));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return values;
    }
}
