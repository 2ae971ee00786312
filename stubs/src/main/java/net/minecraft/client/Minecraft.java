// Stand-in for Minecraft's Minecraft: plain; the client of the singleplayer stand-in (one thread). GameSession
// connects it, ticks it and runs what the server sent; tests and the launcher drive input and frames through it.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import java.io.File;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    public final File gameDirectory = new File("").getAbsoluteFile();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    /** The drawing of the last frame extractFrame made (its image and what was drawn). */
    public GuiGraphicsExtractor frame;
    /** What the last frame submitted of the world: the level's entities and the first-person hands. */
    public SubmitNodeStorage world;
    private final Window window = new Window(640, 360);
    private final ResourceManager resourceManager = new ResourceManager();
    private final TextureManager textureManager = new TextureManager(resourceManager);
    private final LanguageManager languageManager = new LanguageManager(resourceManager);
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(itemModelResolver);
    private ClientPacketListener connection;
    private int mouseX, mouseY;

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public Window getWindow() { return window; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public ItemModelResolver getItemModelResolver() { return itemModelResolver; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public ClientPacketListener getConnection() { return connection; }

    /** Joins the game as the client of that server player: its level and a LocalPlayer mirroring it. */
    public void connect(ServerPlayer serverPlayer, ClientPacketListener connection) {
        this.connection = connection;
        level = new ClientLevel(serverPlayer.level());
        player = new LocalPlayer(level, serverPlayer);
    }

    public void disconnect() {
        setScreen(null);
        player = null;
        level = null;
        connection = null;
    }

    /** The old screen is told it is removed, the new one is sized and initialised. */
    public void setScreen(Screen next) {
        if (screen != null && next != screen) screen.removed();
        screen = next;
        if (next != null) next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** The client side of a menu the server opened (its offers, for a merchant, follow in their own message). */
    public void openMenuScreen(AbstractContainerMenu menu, Component title) {
        MenuScreens.create(menu.getType(), this, menu.containerId, title);
    }

    /** One client tick: the player mirrors its server player, the screen ticks, then ClientTickEvent.Post. */
    public void tick() {
        if (player != null) player.mirror();
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Key codes are USB HID scancodes (40 Return, 41 Escape, 42 Backspace, 65 F8). With no screen open a key clicks its KeyMappings. */
    public boolean keyPressed(KeyEvent event) {
        if (screen != null) return screen.keyPressed(event);
        KeyMapping.click(event.key());
        return true;
    }

    public boolean charTyped(char character) { return screen != null && screen.charTyped(character); }

    public void mouseMoved(double x, double y) {
        mouseX = (int) x;
        mouseY = (int) y;
    }

    /** Mouse buttons: 0 left, 1 right, 2 middle. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        mouseMoved(event.x(), event.y());
        return screen != null && screen.mouseClicked(event, doubleClick);
    }

    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        mouseMoved(event.x(), event.y());
        return screen != null && screen.mouseDragged(event, dx, dy);
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        mouseMoved(event.x(), event.y());
        return screen != null && screen.mouseReleased(event);
    }

    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        mouseMoved(x, y);
        return screen != null && screen.mouseScrolled(x, y, dx, dy);
    }

    /**
     * Makes a frame. In a game, the world is submitted into `world` (every entity but the player, then the player's
     * hands) and the HUD layers paint in their registered order; then the screen paints, then its tooltip.
     */
    public GuiGraphicsExtractor extractFrame() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (player != null) {
            world = new SubmitNodeStorage();
            for (Entity entity : level.entitiesForRendering())
                if (entity != player.serverPlayer) entityRenderDispatcher.submit(entity, 1, new PoseStack(), world);
            new FirstPersonHandsAndItemsRenderer(entityRenderDispatcher, itemModelResolver).submit(player, 1, new PoseStack(), world);
            ModLoader.GUI_LAYERS.values().forEach(layer -> {
                if (layer != null) layer.accept(g, DeltaTracker.ONE);
            });
        }
        if (screen != null) {
            screen.extractBackground(g, mouseX, mouseY, 1);
            screen.extractRenderState(g, mouseX, mouseY, 1);
        }
        g.extractTooltip(font);
        gameRenderer.mainRenderTarget().image = g.image;
        return frame = g;
    }
}
