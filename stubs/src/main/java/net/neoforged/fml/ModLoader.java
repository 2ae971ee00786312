// Stand-in for FML's mod loading: finds each mod's @Mod class, constructs it with a mod bus and posts the
// registration events; what was registered is kept here.
package net.neoforged.fml;

import com.mojang.serialization.MapCodec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.mixin.MixinAgent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ModLoader {
    public static final Map<ResourceKey<?>, List<Identifier>> REGISTERED = new LinkedHashMap<>();
    public static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();
    public static final Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> SPECIAL_MODELS = new LinkedHashMap<>();
    public static final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> MENU_SCREENS = new LinkedHashMap<>();
    public static final LinkedHashMap<Identifier, BiConsumer<GuiGraphicsExtractor, DeltaTracker>> GUI_LAYERS = new LinkedHashMap<>();
    public static final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> CREATIVE_TABS = new LinkedHashMap<>();
    /** The constructed mod objects by mod id. */
    public static final Map<String, Object> MODS = new LinkedHashMap<>();
    private static boolean loaded;

    static {
        GUI_LAYERS.put(VanillaGuiLayers.CHAT, null);
    }

    private ModLoader() {
    }

    /** Loads every mod on the class path, once per JVM. */
    @SuppressWarnings("unchecked")
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        IEventBus bus = BusBuilder.builder().build();
        try {
            for (URL toml : MixinAgent.tomls()) {
                for (String modId : MixinAgent.tomlValues(toml, "modId")) {
                    // Every mod is built through a public constructor that takes only an
                    // IEventBus, and all mods share this one bus; in NeoForge each mod gets its
                    // own mod bus, and the constructor may also take other arguments such as its
                    // ModContainer or the Dist.
                    MODS.put(modId, Class.forName(modClass(toml, modId)).getConstructor(IEventBus.class).newInstance(bus));
                }
            }
            for (Registry<?> registry : BuiltInRegistries.ALL) {
                bus.post(new RegisterEvent(registry));
            }
            for (Event event : List.of(new RegisterPayloadHandlersEvent(), new RegisterClientPayloadHandlersEvent(), new RegisterKeyMappingsEvent(),
                    new RegisterSpecialModelRendererEvent(), new RegisterMenuScreensEvent(), new RegisterGuiLayersEvent())) {
                bus.post(event);
            }
            // This stub posts the event once at load, and only for the tab keys declared as public
            // fields of CreativeModeTabs; NeoForge posts it for every registered tab, modded ones
            // included, whenever that tab's contents are built.
            for (Field field : CreativeModeTabs.class.getFields()) {
                if (field.get(null) instanceof ResourceKey<?> tab) {
                    bus.post(new BuildCreativeModeTabContentsEvent((ResourceKey<CreativeModeTab>) tab));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod loading failed", e);
        }
    }

    /** Scans the class files next to the mod's toml for the class annotated @Mod(modId). */
    private static String modClass(URL toml, String modId) {
        try {
            URI uri = toml.toURI();
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException ignored) {
                }
            }
            List<String> found = new ArrayList<>();
            try (Stream<Path> files = Files.walk(Path.of(uri).getParent().getParent())) {
                for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                        private String name;

                        @Override
                        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                            this.name = name.replace('/', '.');
                        }

                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            return !descriptor.equals("Lnet/neoforged/fml/common/Mod;") ? null : new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String key, Object value) {
                                    if (key.equals("value") && value.equals(modId)) {
                                        found.add(name);
                                    }
                                }
                            };
                        }
                    }, ClassReader.SKIP_CODE);
                }
            }
            if (found.size() != 1) {
                throw new IllegalStateException("Expected one @Mod(\"" + modId + "\") class, found " + found);
            }
            return found.getFirst();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
