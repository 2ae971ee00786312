package dev.lorvibex.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.lorvibex.network.PhonePackets;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;

import org.junit.jupiter.api.Test;

class PhoneAtlasTest extends PhoneScreenDriver {
    /** Red minus green of the atlas texture's centre pixel: blank paper is redder than grass terrain. */
    int centreWarmth(GuiGraphicsExtractor frame) {
        var blit = frame.drawn.stream().filter(d -> d.kind().equals("blit") && d.text().startsWith("lorvibex:atlas/")).findFirst().orElseThrow();
        var texture = game.client.getTextureManager().getTexture(Identifier.parse(blit.text()));
        int pixel = texture.sample(texture.width() / 2, texture.height() / 2);
        return (pixel >> 16 & 255) - (pixel >> 8 & 255);
    }

    int[] you() {
        var text = frame().drawn.stream().filter(d -> "You".equals(d.text())).findFirst().orElseThrow();
        return new int[]{text.x0() - 9, text.y0() - 9};
    }

    void pick(int x, int y) {
        game.client.mouseMoved(x, y);
        frame();
        click(x, y);
        game.tick();
    }

    @Test
    void theAtlasDrawsTerrainVillagesAndPinsAndIsSteeredByMouseAndButtons() {
        // A librarian registered in the nether gives the atlas a second dimension.
        List<PhonePackets.AtlasRequest> requests = sent(PhonePackets.AtlasRequest.TYPE);
        sellers(-40.5);
        Villager far = new Villager(EntityTypes.VILLAGER, new ServerLevel(game.server, ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether")), dir));
        far.setVillagerData(librarian.getVillagerData());
        contacts(far);
        open();
        game.tick(2);

        // The terrain the server sends back is painted into the atlas texture; villages and pins sit on it.
        press("Atlas");
        assertEquals(1, requests.size());
        assertTrue(centreWarmth(frame()) > 10);
        game.tick();
        GuiGraphicsExtractor frame = frame();
        assertTrue(centreWarmth(frame) < 10);
        assertEquals(1, screen.villageAreaCount());
        assertTrue(screen.atlasHasRegionTexture());
        assertEquals(2, frame.drawn.stream().filter(d -> d.kind().equals("entity") && d.x1() < 445).count());
        assertTrue(texts().containsAll(List.of("You", "OVERWORLD")));

        // The dimension cycles through those of the contacts, asking for each one's terrain.
        press("Dimension");
        game.tick();
        assertTrue(texts().contains("THE NETHER"));
        assertEquals("minecraft:the_nether", requests.getLast().dimension().toString());
        press("Dimension");
        assertTrue(texts().contains("OVERWORLD"));

        // Zoom by buttons and wheel (about the cursor), fit, centre on the player.
        double fitX = screen.atlasCenterX(), fitScale = screen.atlasScale();
        press("+");
        assertEquals(fitScale / 1.25, screen.atlasScale(), 1e-9);
        press("−");
        assertEquals(fitScale, screen.atlasScale(), 1e-9);
        game.client.mouseScrolled(331.5, 215, 0, 1);
        assertEquals(fitScale / 1.25, screen.atlasScale(), 1e-9);
        assertEquals(fitX + 100 * (fitScale - fitScale / 1.25), screen.atlasCenterX(), 1e-9);
        press("Fit contacts");
        assertEquals(fitX, screen.atlasCenterX(), 1e-9);
        press("Center on me");
        assertEquals(List.of(0.5, 2.0), List.of(screen.atlasCenterX(), screen.atlasScale()));

        // A left drag pans (2 blocks a pixel here) and, 8 ticks later, asks for the terrain there.
        MouseButtonEvent at = new MouseButtonEvent(200, 200, new MouseButtonInfo(0, 0));
        game.client.mouseClicked(at, false);
        game.client.mouseDragged(new MouseButtonEvent(220, 200, at.buttonInfo()), 20, 0);
        game.client.mouseReleased(new MouseButtonEvent(220, 200, at.buttonInfo()));
        int before = requests.size();
        game.tick(8);
        assertEquals(before + 1, requests.size());
        assertEquals(-39, requests.getLast().centerX());

        // A click on a pin opens its contact; a click in a village's region opens the village.
        press("Center on me");
        int[] you = you();
        pick(you[0], you[1]);
        assertEquals(PhoneScreen.Tab.CONTACTS, screen.tab());
        assertTrue(tickUntil(6, () -> farmer.getTradingPlayer() == player));
        press("Atlas");
        pick(you[0] - 50, you[1] + 30);
        assertEquals(PhoneScreen.Tab.VILLAGES, screen.tab());
        assertTrue(labels().contains("Map"));
    }
}
