/*
 * Integration tests drive VillageLedger through a running game session set up by GameTest. A
 * player interacting with villagers founds and certifies villages, anchors their centers, keeps
 * affiliations across deaths and renames through phone packets. The last test stops the server,
 * starts a new session on the same world folder, and checks that villages, the villager index,
 * deliveries and atlas tiles come back unchanged.
 */
package dev.lorvibex.village;

import static org.junit.jupiter.api.Assertions.*;

import dev.lorvibex.GameTest;
import dev.lorvibex.client.LorviBexClient;
import dev.lorvibex.client.PhoneScreen;
import dev.lorvibex.delivery.DeliveryLedger;
import dev.lorvibex.delivery.DeliveryService;
import dev.lorvibex.network.PhonePackets;
import dev.lorvibex.phone.PhoneItem;
import dev.lorvibex.trade.VillagerIndex;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.main.GameSession;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class VillageLedgerTest extends GameTest {
    /**
     * Looked up from game.server on every call rather than cached, because the restart test
     * replaces the server.
     */
    VillageLedger ledger() {
        return VillageLedger.get(game.server);
    }

    @Test
    void tradeStartFoundsTheVillageAtItsMeetingPointCertifiesItAndUnlocksTheCharterOnce() {
        phone("red");
        List<Villager> residents = village(VillageGrowth.BASE, 5, 10, 10);
        game.tick();
        player.interactOn(residents.get(0), InteractionHand.MAIN_HAND);

        VillageSnapshot village = ledger().all().get(0);
        assertEquals(1, ledger().all().size());
        // The center is the meeting point at x 10, z 10, placed on the ground surface there.
        assertEquals(new BlockPos(10, ground(10, 10), 10), village.center());
        // All 26 residents follow the BASE quota, so both the profession and master maps equal
        // BASE.
        assertEquals(new VillageSnapshot.Census(26, 0, 26, VillageGrowth.BASE, VillageGrowth.BASE, Map.of("minecraft:villager", 26)), village.census());
        assertTrue(village.certified() && village.complete());
        assertEquals(List.of(village), ledger().known(player.getUUID()));
        assertTrue(ledger().hasCharter(player.getUUID()));
        assertTrue(residents.stream().allMatch(v -> village.id().equals(ledger().villageOf(v.getUUID()))));
        String charter = Component.translatable("lorvibex.village.charter_unlocked").getString();
        // Checks that the translation key resolves to real text, not the raw key.
        assertEquals("A village unlocked its market charter", charter);

        player.closeContainer();
        player.interactOn(residents.get(1), InteractionHand.MAIN_HAND);
        // Talking to a second resident after closing the screen must not repeat the unlock
        // message: exactly one system message in total.
        assertEquals(List.of(charter), player.systemMessages.stream().map(Component::getString).toList());
    }

    @Test
    void anchorsAreTheMeetingPointElseTheHomeIfInReachElseTheVillagerAndCouriersAndFarVillagersFoundNothing() {
        phone("red");
        Villager homed = villager("farmer", 1, -100.5, 0.5);
        // This home is about ten blocks from the villager and it has no meeting point, so the home
        // becomes the anchor.
        homed.getBrain().setMemory(MemoryModuleType.HOME, new GlobalPos(level.dimension(), new BlockPos(-110, 65, 0)));
        Villager strayed = villager("mason", 1, 100.5, 0.5);
        var nether = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
        // A meeting point in another dimension does not count. The home about 20 blocks off is out
        // of reach, so this village falls back to the villager's own block.
        strayed.getBrain().setMemory(MemoryModuleType.MEETING_POINT, new GlobalPos(nether, new BlockPos(100, 65, 20)));
        strayed.getBrain().setMemory(MemoryModuleType.HOME, new GlobalPos(level.dimension(), new BlockPos(100, 65, 20)));
        Villager courier = villager("farmer", 1, 102.5, 0.5);
        // The courier tag keeps this villager out of every village, including the census of the
        // strayed villager's village nearby.
        courier.addTag(DeliveryService.COURIER_TAG);
        Villager far = villager("farmer", 1, 0.5, 150.5);
        game.tick();
        player.interactOn(homed, InteractionHand.MAIN_HAND);

        // Exactly two villages: one anchored at the home and one at the strayed villager's block.
        assertEquals(Set.of(new BlockPos(-110, 65, 0), strayed.blockPosition()),
                ledger().all().stream().map(VillageSnapshot::center).collect(Collectors.toSet()));
        assertNull(ledger().villageOf(courier.getUUID()));
        assertNull(ledger().villageOf(far.getUUID()));
        assertEquals(1, ledger().find(ledger().villageOf(strayed.getUUID())).census().residents());
    }

    @Test
    void theDeadLeaveTheCensusKeepTheirAffiliationAndTheVillageStaysCertified() {
        phone("red");
        List<Villager> residents = village(VillageGrowth.BASE, 5, 0, 0);
        game.tick();
        // The first observe founds the village, so the observe after the death updates an existing
        // record.
        ledger().observe(player);
        UUID id = ledger().all().get(0).id();
        Villager armorer = residents.get(0);
        // The armorer count drops from BASE's 3 to 2, the same shortfall that blocks certification
        // in evaluate. Yet the village keeps its certificate and the dead villager's affiliation.
        armorer.die(new DamageSource("generic"));
        ledger().observe(player);

        VillageSnapshot village = ledger().find(id);
        assertEquals(25, village.census().residents());
        assertEquals(2, village.census().masters().get("armorer"));
        assertTrue(village.certified());
        assertEquals(id, ledger().villageOf(armorer.getUUID()));
    }

    @Test
    void renamingReachesThePhoneOnlyForAVillageThePlayerDiscovered() {
        phone("red");
        villager("farmer", 1, 4.5, 0.5);
        game.tick();
        PhoneScreen screen = openPhone();
        UUID phone = screen.phoneId();
        UUID id = ledger().all().get(0).id();
        assertEquals(1, screen.villageCount());

        // The name is compared with cleanName of the raw text, not the raw text. The ticks let the
        // request reach the server and the update come back to the screen.
        LorviBexClient.request(PhonePackets.Action.RENAME_VILLAGE, phone, id, "  Oak   vale ");
        game.tick(3);
        assertEquals(VillageSnapshot.cleanName("  Oak   vale "), ledger().find(id).name());
        assertEquals(ledger().find(id).name(), screen.villageName(id));

        ServerPlayer other = new ServerPlayer(game.server, level, "Other");
        villager("farmer", 1, 170.5, 0.5);
        // The second player discovers a village the phone's owner never saw.
        ledger().observeAt(other, level, new BlockPos(170, 65, 0));
        UUID unknown = ledger().known(other.getUUID()).get(0).id();
        game.tick(5);
        LorviBexClient.request(PhonePackets.Action.RENAME_VILLAGE, phone, unknown, "Mine");
        game.tick(3);
        // A rename of a village the requester never discovered is dropped, leaving the default
        // empty name.
        assertEquals("", ledger().find(unknown).name());
    }

    @Test
    void villagesTheIndexTheAtlasAndDeliveriesSurviveARestart() {
        phone("red");
        for (int i = 0; i < 3; i++) player.getInventory().setItem(10 + i, new ItemStack(Items.WHEAT, 64));
        level.setBlock(new BlockPos(1, 65, 1), Blocks.SAND.defaultBlockState(), 3);
        Villager seller = villager("farmer", 3, 2.5, 0.5);
        game.tick();
        checkout(seller, 0, 16);
        ledger().rename(player.getUUID(), ledger().all().get(0).id(), "Oakvale");
        List<VillageSnapshot> villages = ledger().all();
        // The index entry and shipment are compared in encoded NBT form, so the check covers
        // exactly what their codecs save and load.
        var location = VillagerIndex.Location.CODEC.encodeStart(NbtOps.INSTANCE, VillagerIndex.get(game.server).find(seller.getUUID())).getOrThrow();
        var shipment = DeliveryLedger.Shipment.CODEC.encodeStart(NbtOps.INSTANCE, DeliveryLedger.get(game.server).player(player.getUUID())).getOrThrow();

        game.stop();
        // The new session loads the same world folder. Level and player are rebound because the
        // old ones belong to the stopped server.
        game = GameSession.start(dir.resolve("world"));
        level = game.server.overworld();
        player = game.player;
        assertEquals(villages, ledger().all());
        assertEquals(villages, ledger().known(player.getUUID()));
        assertEquals(location, VillagerIndex.Location.CODEC.encodeStart(NbtOps.INSTANCE, VillagerIndex.get(game.server).find(seller.getUUID())).getOrThrow());
        assertEquals(shipment, DeliveryLedger.Shipment.CODEC.encodeStart(NbtOps.INSTANCE, DeliveryLedger.get(game.server).player(player.getUUID())).getOrThrow());

        // Far from the saved tiles, the atlas still shows them.
        player.snapTo(1000.5, ground(1000, 0), 0.5, 0, 0);
        UUID phone = PhoneItem.data(phone("red")).id();
        var views = received(PhonePackets.AtlasView.TYPE);
        LorviBexClient.atlas(new PhonePackets.AtlasRequest(phone, level.dimension().identifier(), 0, 0, 64));
        game.tick(3);
        // Index 33 * 64 + 33 = 2145 is row 33, column 33 of the 64-wide grid. The 65 in the
        // expected value matches the y of the sand block set before the restart.
        assertEquals((65 + 2048) << 4 | 4, views.get(0).cells()[33 * 64 + 33]);
    }
}
