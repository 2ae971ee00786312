package dev.lorvibex;

import dev.lorvibex.fabric.LorviBex;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.main.GameSession;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the game as the program does (the loader, NeoEntrypoint, real packets) for each test. */
public abstract class GameTest {
    @TempDir protected Path dir;
    protected GameSession game;
    protected ServerLevel level;
    protected ServerPlayer player;

    @BeforeEach void startGame() {
        FMLPaths.setGameDir(dir);
        game = GameSession.start(dir.resolve("world"));
        level = game.server.overworld();
        player = game.player;
        player.snapTo(0.5, ground(0, 0), 0.5, 0, 0);
    }

    @AfterEach void stopGame() {
        if (game != null) game.stop();
    }

    protected int ground(int x, int z) {
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    /** An adult villager of the profession (e.g. "farmer") and level, standing at x, z. */
    protected Villager villager(String profession, int villagerLevel, double x, double z) {
        Villager villager = new Villager(EntityTypes.VILLAGER, level);
        villager.setVillagerData(villager.getVillagerData().withProfession(level.registryAccess().lookupOrThrow(Registries.VILLAGER_PROFESSION)
                .getOrThrow(ResourceKey.create(Registries.VILLAGER_PROFESSION, Identifier.withDefaultNamespace(profession)))).withLevel(villagerLevel));
        villager.snapTo(x, ground((int) Math.floor(x), (int) Math.floor(z)), z, 0, 0);
        level.addFreshEntity(villager);
        return villager;
    }

    /** Adult villagers of each profession in the counts, at the level, in rows near x, z; all meet at x, z. */
    protected java.util.List<Villager> village(java.util.Map<String, Integer> jobs, int villagerLevel, int x, int z) {
        java.util.List<Villager> residents = new java.util.ArrayList<>();
        jobs.forEach((job, count) -> {
            for (int i = 0; i < count; i++) {
                int n = residents.size();
                Villager villager = villager(job, villagerLevel, x + 2 * (n % 16) - 15.5, z + 2 * (n / 16) - 15.5);
                villager.getBrain().setMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.MEETING_POINT,
                        new net.minecraft.core.GlobalPos(level.dimension(), new net.minecraft.core.BlockPos(x, ground(x, z), z)));
                residents.add(villager);
            }
        });
        return residents;
    }

    private final java.util.List<Runnable> restore = new java.util.ArrayList<>();

    @AfterEach void restoreHandlers() {
        restore.forEach(Runnable::run);
    }

    /** Records each payload of the type that the client handles from now on (it is still handled as before). */
    @SuppressWarnings("unchecked")
    protected <T extends net.minecraft.network.protocol.common.custom.CustomPacketPayload> java.util.List<T> received(
            net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<T> type) {
        var payload = (net.neoforged.neoforge.network.registration.PayloadRegistrar.Payload<T>)
                net.neoforged.neoforge.network.registration.PayloadRegistrar.PAYLOADS.get(type.id());
        var handler = payload.handler;
        java.util.List<T> seen = new java.util.ArrayList<>();
        payload.handler = (packet, context) -> {
            seen.add(packet);
            handler.accept(packet, context);
        };
        restore.add(() -> payload.handler = handler);
        return seen;
    }

    /** Registers the seller on the held phone, then orders units of its offer through a remote call and checks out, as the phone's screens do. */
    protected void checkout(Villager seller, int offer, int units) {
        java.util.UUID phone = dev.lorvibex.phone.PhoneItem.data(player.getMainHandItem()).id();
        player.interactOn(seller, net.minecraft.world.InteractionHand.MAIN_HAND);
        game.tick();
        dev.lorvibex.client.LorviBexClient.register();
        game.tick(3);
        player.closeContainer();
        game.tick(4);
        dev.lorvibex.client.LorviBexClient.request(dev.lorvibex.network.PhonePackets.Action.OPEN, phone, seller.getUUID(), "");
        tickUntil(20, () -> player.containerMenu instanceof net.minecraft.world.inventory.MerchantMenu);
        game.tick(4);
        dev.lorvibex.client.LorviBexClient.order(new dev.lorvibex.network.PhonePackets.Order(phone, seller.getUUID(), player.containerMenu.containerId, offer, units));
        game.tick(5);
        dev.lorvibex.client.LorviBexClient.request(dev.lorvibex.network.PhonePackets.Action.CLOSE, phone, seller.getUUID(), "");
        game.tick(5);
        dev.lorvibex.client.ClientDelivery.request(phone, dev.lorvibex.delivery.DeliveryPackets.Action.CHECKOUT, 0, "red");
        game.tick(5);
    }

    /** Uses the held phone as a right-click does and ticks until its screen shows on the client. */
    protected dev.lorvibex.client.PhoneScreen openPhone() {
        player.getMainHandItem().use(level, player, net.minecraft.world.InteractionHand.MAIN_HAND);
        tickUntil(40, () -> game.client.screen instanceof dev.lorvibex.client.PhoneScreen);
        return (dev.lorvibex.client.PhoneScreen) game.client.screen;
    }

    /** Puts a phone of the colour into the selected hotbar slot and returns it. */
    protected ItemStack phone(String colour) {
        ItemStack phone = new ItemStack(LorviBex.PHONES.get(colour));
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), phone);
        return player.getMainHandItem();
    }

    /** Ticks the game until the condition holds, at most the given ticks; returns whether it held. */
    protected boolean tickUntil(int ticks, BooleanSupplier condition) {
        for (int i = 0; i < ticks && !condition.getAsBoolean(); i++) game.tick();
        return condition.getAsBoolean();
    }

    /** Empties the named static fields of a client class (maps cleared, others zeroed), as the next start of the game finds them. */
    protected static void fresh(Class<?> type, String... fields) {
        try {
            for (String name : fields) {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                if (field.get(null) instanceof java.util.Map<?, ?> map) map.clear();
                else field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks (left button) the centre of the open screen's visible widget with that label; returns whether there was one. */
    protected boolean click(String label) {
        for (var widget : game.client.screen.children())
            if (widget.visible && widget.getMessage().getString().equals(label)) {
                game.client.mouseClicked(new net.minecraft.client.input.MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0,
                        widget.getY() + widget.getHeight() / 2.0, new net.minecraft.client.input.MouseButtonInfo(0, 0)), false);
                return true;
            }
        return false;
    }
}
