/*
 * Drives a phone through real item use on client and server and checks how its data is stored. The
 * first test shows three things. Using the phone gives the stack a PhoneData component, mirrored
 * as NBT under the backup key. Each new phone gets its own id. The client waits out a boot period
 * before opening PhoneScreen with the stored contacts. The second test shows PhoneItem.data
 * recovering a missing component from the backup key, then from the legacy key, and writing the
 * backup as it goes. When the backup cannot be decoded, data throws and leaves the stack as it
 * was.
 */
package dev.lorvibex.phone;

import static org.junit.jupiter.api.Assertions.*;

import dev.lorvibex.GameTest;
import dev.lorvibex.client.PhoneDisplay;
import dev.lorvibex.client.PhoneScreen;
import dev.lorvibex.fabric.LorviBex;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;

class PhoneUseTest extends GameTest {
    static final String BACKUP = "lorvibex:phone_backup", LEGACY = "lorvibex:phone_data";

    static CompoundTag custom(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    static PhoneData withAda() {
        return new PhoneData(UUID.randomUUID(), List.of(new Contact(UUID.randomUUID(), "Ada", Identifier.withDefaultNamespace("farmer"), 3)));
    }

    @Test
    void usingAPhoneGivesItDataAndBootsThePhoneScreenWithItsContacts() {
        ItemStack phone = phone("red");
        game.tick();
        // The client's copy is used first, then the server's stack, so both sides handle the same
        // use and each reports CONSUME.
        assertEquals(InteractionResult.CONSUME, game.client.player.getMainHandItem().use(game.client.level, game.client.player, InteractionHand.MAIN_HAND));
        assertEquals(InteractionResult.CONSUME, phone.use(level, player, InteractionHand.MAIN_HAND));
        PhoneData data = phone.get(LorviBex.PHONE_DATA);
        assertNotNull(data);
        // The backup must equal the component encoded with PhoneData's codec, so it can later be
        // decoded back into the same data.
        assertEquals(PhoneData.CODEC.encodeStart(NbtOps.INSTANCE, data).getOrThrow(), custom(phone).get(BACKUP));
        assertNotEquals(data.id(), PhoneItem.data(phone("blue")).id());
        // Ada's data is written onto a fresh red phone before the held phone is used again, giving
        // the screen a named contact to draw.
        PhoneStorage.write(phone("red"), withAda());
        player.getMainHandItem().use(level, player, InteractionHand.MAIN_HAND);

        game.tick(2);
        // Two ticks in, the phone is booting with no screen open. After BOOT_TICKS - 3 more ticks
        // there is still none, and the next tick opens PhoneScreen.
        assertTrue(PhoneDisplay.booting());
        assertNull(game.client.screen);
        game.tick(PhoneDisplay.BOOT_TICKS - 3);
        assertNull(game.client.screen);
        game.tick();
        PhoneScreen screen = assertInstanceOf(PhoneScreen.class, game.client.screen);
        assertEquals(player.getMainHandItem().get(LorviBex.PHONE_DATA).id(), screen.phoneId());
        // extractFrame lists what was drawn; the contact's name must appear among the drawn text.
        assertTrue(game.client.extractFrame().drawn.stream().anyMatch(d -> "Ada".equals(d.text())));
    }

    @Test
    void missingComponentIsRestoredFromTheBackupThenTheLegacyKeyElseANewPhone() {
        PhoneData ada = withAda();
        ItemStack phone = phone("red");
        PhoneStorage.write(phone, ada);
        // With the component removed, data reads the backup and also puts the component back on
        // the stack.
        phone.remove(LorviBex.PHONE_DATA);
        assertEquals(ada, PhoneItem.data(phone));
        assertEquals(ada, phone.get(LorviBex.PHONE_DATA));

        // Only the legacy key is present here; reading it also copies the same tag under the
        // backup key.
        CompoundTag legacy = new CompoundTag();
        legacy.put(LEGACY, PhoneData.CODEC.encodeStart(NbtOps.INSTANCE, ada).getOrThrow());
        ItemStack old = phone("blue");
        old.set(DataComponents.CUSTOM_DATA, CustomData.of(legacy));
        assertEquals(ada, PhoneItem.data(old));
        assertEquals(legacy.get(LEGACY), custom(old).get(BACKUP));

        // A component without a backup gets one; unreadable backups throw and stay on the stack.
        ItemStack fresh = phone("green");
        fresh.set(LorviBex.PHONE_DATA, ada);
        assertEquals(ada, PhoneItem.data(fresh));
        assertNotNull(custom(fresh).get(BACKUP));
        // A string tag where the backup data should be makes decoding fail with
        // IllegalStateException. The stack keeps the broken custom data and still has no
        // component.
        CompoundTag broken = new CompoundTag();
        broken.put(BACKUP, new StringTag("junk"));
        ItemStack bad = phone("white");
        bad.set(DataComponents.CUSTOM_DATA, CustomData.of(broken));
        assertThrows(IllegalStateException.class, () -> PhoneItem.data(bad));
        assertEquals(broken, custom(bad));
        assertNull(bad.get(LorviBex.PHONE_DATA));
    }
}
