/*
 * Keeps the view state of a pannable, zoomable world map inside the phone screen: a dimension, a
 * world-space center and a blocks-per-pixel scale, which clamp keeps in range after most changes.
 * Input calls (press, drag, release, zoom) and placement calls (fit, focus, centerPlayer,
 * nextDimension) change that state and arm requestDelay. tick counts requestDelay down and then
 * sends one terrain request for the current view, and the reply comes back through accept. render
 * draws the terrain surface, the village overlay, contact portraits, the player pin and fixed
 * chrome, and records the hovered contact that release turns into a Pick. fit and focus derive the
 * scale from the panel size given to bounds.
 */
package dev.lorvibex.client;

import dev.lorvibex.network.PhonePackets;
import dev.lorvibex.phone.Contact;
import dev.lorvibex.phone.ContactPresence;
import dev.lorvibex.village.VillageLedger;
import dev.lorvibex.village.VillageSnapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class PhoneAtlas {
    private static final int INK = 0xFF574835;
    private static final int RED = 0xFF953E35;
    private static final int PAPER = 0xFFDCCBA6;
    private Identifier dimension;
    private double centerX, centerZ, blocksPerPixel = 4;
    private int x, y, w, h, requestDelay;
    private boolean initialized, dragging, moved;
    private double pressX,pressY;
    private PhonePackets.AtlasView terrain;
    private final PhoneAtlasSurface surface = new PhoneAtlasSurface();
    private final VillageMapOverlay villages = new VillageMapOverlay();
    private final PhoneGui.Portraits portraits = new PhoneGui.Portraits();

    /**
     * Result of a click that did not drag: the hovered contact's villager id, or the hovered
     * village's id when village is true.
     */
    record Pick(UUID id, boolean village) {}

    void villages(List<VillageSnapshot> values) { villages.update(values); }
    int villageAreaCount() { return villages.visibleCount(); }
    /**
     * Rebuild counters of the terrain surface and the village overlay, in that order.
     */
    long[] cacheBuilds() { return new long[]{surface.builds(), villages.builds()}; }
    boolean hasRegionTexture() { return villages.hasTexture(); }
    void bounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
    /**
     * Replies for any dimension other than the one shown are dropped, so a late reply that arrives
     * after nextDimension cannot replace the new dimension's terrain.
     */
    void accept(PhonePackets.AtlasView view) {
        if (view.dimension().equals(dimension)) terrain = view;
    }
    Identifier dimension() {
        return dimension;
    }
    double centerX() {
        return centerX;
    }
    double centerZ() {
        return centerZ;
    }
    double scale() {
        return blocksPerPixel;
    }
    boolean dragging() {
        return dragging;
    }
    void close() {
        surface.close();
        villages.close();
    }

    /**
     * Only the first call made while a player and level exist takes effect: it adopts the player's
     * dimension and position and fits the view. render calls this every frame, so the view is set
     * up lazily on the first draw.
     */
    void prepare(List<Contact> contacts, Map<UUID, PhonePackets.ContactView> directory) {
        if (initialized) return;
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        dimension = mc.level.dimension().identifier();
        centerX = mc.player.getX(); centerZ = mc.player.getZ();
        initialized = true; fit(contacts,directory);
    }
    List<Identifier> dimensions(Map<UUID, PhonePackets.ContactView> directory) {
        TreeSet<Identifier> list = new TreeSet<>();
        var mc = Minecraft.getInstance();
        if (mc.level != null) list.add(mc.level.dimension().identifier());
        directory.values().stream().filter(view->view.presence()!=ContactPresence.MISSING).forEach(view->list.add(view.dimension()));
        villages.villages().forEach(village->list.add(village.dimension()));
        // The TreeSet removes duplicates and sorts the dimensions, so nextDimension steps through
        // them in a stable order.
        return List.copyOf(list);
    }
    void nextDimension(List<Contact> contacts, Map<UUID, PhonePackets.ContactView> directory) {
        List<Identifier> dims = dimensions(directory); if (dims.isEmpty()) return;
        // If the current dimension is not in the list, indexOf gives -1 and the cycle starts at
        // the first entry; from the last entry it wraps back to the first. Terrain is dropped
        // because it belongs to the old dimension.
        dimension = dims.get((dims.indexOf(dimension)+1)%dims.size()); terrain = null; fit(contacts,directory);
    }
    /**
     * Builds a bounding box over present contacts, villages padded by VillageLedger.RADIUS, and
     * the player, counting only what is in this dimension. The scale is the larger axis ratio of
     * box size plus 128 blocks to panel size minus 44 or 40 px (at least 64), and never below 1.
     * Example: a box 1000 blocks wide in a 300 px panel gives (1000+128)/256 = 4.40625. If nothing
     * qualifies, minX stays infinite and the previous center and scale are kept.
     */
    void fit(List<Contact> contacts, Map<UUID, PhonePackets.ContactView> directory) {
        double minX=Double.POSITIVE_INFINITY,minZ=minX,maxX=Double.NEGATIVE_INFINITY,maxZ=maxX;
        for (Contact contact:contacts) {
            var view=directory.get(contact.villager());
            if (view!=null&&view.presence()!=ContactPresence.MISSING&&view.dimension().equals(dimension)) {
                minX=Math.min(minX,view.position().getX()); maxX=Math.max(maxX,view.position().getX());
                minZ=Math.min(minZ,view.position().getZ()); maxZ=Math.max(maxZ,view.position().getZ());
            }
        }
        for (VillageSnapshot village:villages.villages()) {
            if (!village.dimension().equals(dimension)) continue;
            minX=Math.min(minX,village.center().getX()-VillageLedger.RADIUS); maxX=Math.max(maxX,village.center().getX()+VillageLedger.RADIUS);
            minZ=Math.min(minZ,village.center().getZ()-VillageLedger.RADIUS); maxZ=Math.max(maxZ,village.center().getZ()+VillageLedger.RADIUS);
        }
        var mc=Minecraft.getInstance();
        if (mc.player!=null&&mc.level.dimension().identifier().equals(dimension)) { minX=Math.min(minX,mc.player.getX()); maxX=Math.max(maxX,mc.player.getX()); minZ=Math.min(minZ,mc.player.getZ()); maxZ=Math.max(maxZ,mc.player.getZ()); }
        if (Double.isFinite(minX)) {
            centerX=(minX+maxX)/2; centerZ=(minZ+maxZ)/2;
            blocksPerPixel=Math.max(1,Math.max((maxX-minX+128)/Math.max(64,w-44),(maxZ-minZ+128)/Math.max(64,h-40)));
        }
        // Arming the delay at 1 makes the next tick request terrain for the new view.
        clamp(); requestDelay=1;
    }
    void centerPlayer() {
        var mc=Minecraft.getInstance(); if (mc.player==null) return;
        dimension=mc.level.dimension().identifier(); centerX=mc.player.getX(); centerZ=mc.player.getZ(); blocksPerPixel=2; terrain=null; requestDelay=1;
    }
    void focus(VillageSnapshot village) {
        // Picks a scale that fits 296 blocks across the smaller panel side minus 20 px (at least
        // 32). Example: min(w,h)=168 gives 296/148 = 2. Setting initialized stops a later prepare
        // from re-centering on the player.
        dimension=village.dimension(); centerX=village.center().getX(); centerZ=village.center().getZ(); blocksPerPixel=296.0/Math.max(32,Math.min(w,h)-20); terrain=null; initialized=true; clamp(); requestDelay=1;
    }
    /**
     * A positive amount zooms in by a factor of 1.25 per unit. The center then shifts so the world
     * point under the cursor stays put. Example: cursor 40 px right of center, scale 4 to 3.2:
     * centerX += 40*0.8 = 32, and c+32+40*3.2 equals the old c+40*4. Each call resets the delay to
     * 8, so the terrain request waits until 8 ticks pass without changes.
     */
    void zoom(double amount,double mouseX,double mouseY) {
        double old=blocksPerPixel; blocksPerPixel*=Math.pow(1.25,-amount); clamp();
        centerX+=(mouseX-x-w/2.0)*(old-blocksPerPixel); centerZ+=(mouseY-y-h/2.0)*(old-blocksPerPixel); clamp(); requestDelay=8;
    }
    private void clamp() {
        // Limits the scale to 0.5 up to 131072 divided by the larger panel side (at least 64), so
        // the panel spans at most 131072 blocks, the same cap tick applies. Example: w=256 allows
        // up to 512. The center stays within ±29.9 million blocks.
        blocksPerPixel=Math.max(0.5,Math.min(131072.0/Math.max(64,Math.max(w,h)),blocksPerPixel));
        centerX=Math.max(-29_900_000,Math.min(29_900_000,centerX)); centerZ=Math.max(-29_900_000,Math.min(29_900_000,centerZ));
    }
    boolean contains(double mx,double my) { return mx>=x&&mx<x+w&&my>=y&&my<y+h; }
    /**
     * A drag can only start inside the panel. The press point is stored so release can tell a
     * click from a drag.
     */
    boolean press(double mx,double my) { if(!contains(mx,my))return false; dragging=true; moved=false; pressX=mx; pressY=my; return true; }
    boolean drag(double mx,double my,double dx,double dy) {
        // Moving more than 3 px from the press point marks the gesture as a drag. The center moves
        // against the mouse delta, scaled to blocks, so the map follows the cursor.
        if(!dragging)return false; if(Math.hypot(mx-pressX,my-pressY)>3)moved=true;
        centerX-=dx*blocksPerPixel; centerZ-=dy*blocksPerPixel; clamp(); requestDelay=8; return true;
    }
    /**
     * Returns a Pick only for a press that never moved more than 3 px. A hovered contact wins over
     * a hovered village. Both hover values come from the last render.
     */
    Pick release() { boolean select=dragging&&!moved; dragging=false; return !select?null:hovered!=null?new Pick(hovered,false):villages.hovered()!=null?new Pick(villages.hovered(),true):null; }
    void tick(UUID phone) {
        if (!initialized||dimension==null)return;
        // The request fires once, as the counter drops from 1 to 0. At 0 nothing is sent until
        // another call re-arms the counter.
        if (requestDelay>0&&--requestDelay==0) {
            // Span is the number of blocks under the larger panel side, clamped to 64..131072.
            // Example: 256 px at scale 4 gives 1024.
            int span=(int)Math.ceil(Math.max(w,h)*blocksPerPixel); span=Math.max(64,Math.min(131072,span));
            LorviBexClient.atlas(new PhonePackets.AtlasRequest(phone,dimension,(int)Math.round(centerX),(int)Math.round(centerZ),span));
        }
    }

    /**
     * Maps world coordinates to screen pixels, placing the view center at the panel's middle.
     */
    private int screenX(double world) { return (int)Math.round(x+w/2.0+(world-centerX)/blocksPerPixel); }
    private int screenZ(double world) { return (int)Math.round(y+h/2.0+(world-centerZ)/blocksPerPixel); }
    /**
     * Diagonal lines are plotted as one-pixel dots along the longer axis. Axis-aligned lines
     * become a single fill that includes both endpoints.
     */
    private static void line(GuiGraphicsExtractor g,int x0,int y0,int x1,int y1,int color) {
        if(x0!=x1&&y0!=y1){int steps=Math.max(Math.abs(x1-x0),Math.abs(y1-y0));for(int i=0;i<=steps;i++){int px=x0+(x1-x0)*i/steps,py=y0+(y1-y0)*i/steps;g.fill(px,py,px+1,py+1,color);}return;}
        g.fill(Math.min(x0,x1),Math.min(y0,y1),Math.max(x0,x1)+1,Math.max(y0,y1)+1,color);
    }
    /**
     * Draws an ink diamond 9 rows tall with a 5-row colored diamond inside and a stem below it.
     * When selected, bars are added above and below.
     */
    private static void pin(GuiGraphicsExtractor g,int cx,int cy,int color,boolean selected) {
        for(int row=-4;row<=4;row++){int span=4-Math.abs(row);g.fill(cx-span,cy+row,cx+span+1,cy+row+1,INK);}
        for(int row=-2;row<=2;row++){int span=2-Math.abs(row);g.fill(cx-span,cy+row,cx+span+1,cy+row+1,color);}
        line(g,cx,cy+4,cx,cy+8,INK);
        if(selected){g.fill(cx-6,cy-6,cx+7,cy-5,color);g.fill(cx-6,cy+5,cx+7,cy+6,color);}
    }

    /**
     * The contact within 12 px of the cursor in the last render. It is reset at the start of every
     * frame.
     */
    private UUID hovered;
    static final int CONTACT_ICON_SIZE = 20;
    void render(GuiGraphicsExtractor g,List<Contact>contacts,Map<UUID, PhonePackets.ContactView>directory,UUID selected,UUID selectedVillage,int mx,int my)
    {
        prepare(contacts,directory);var mc=Minecraft.getInstance();Font font=mc.font;hovered=null;
        PhoneGui.inset(g,x-1,y-1,w+2,h+2,PAPER);g.enableScissor(x,y,x+w,y+h);
        surface.draw(g,x,y,w,h,centerX,centerZ,blocksPerPixel,terrain!=null&&terrain.dimension().equals(dimension)?terrain:null);
        villages.draw(g,dimension,centerX,centerZ,blocksPerPixel,x,y,w,h,selectedVillage,mx,my);
        double nearest=Double.POSITIVE_INFINITY;
        // Sorting on a boolean puts false first, so the selected contact is drawn last and on top.
        // Because the sort is stable, the other contacts keep their order.
        var ordered=new ArrayList<>(contacts); ordered.sort(Comparator.comparing(c->c.villager().equals(selected)));
        for(Contact c:ordered){
            var p=directory.get(c.villager());if(p==null||p.presence()==ContactPresence.MISSING||!p.dimension().equals(dimension))continue;
            int px=screenX(p.position().getX()),py=screenZ(p.position().getZ());
            // Contacts up to 8 px past an edge are still drawn so partly visible portraits appear
            // clipped by the scissor instead of vanishing.
            if(px<x-8||px>x+w+8||py<y-8||py>y+h+8)continue;
            portraits.draw(g,c,px-10,py-10,CONTACT_ICON_SIZE,PAPER,c.villager().equals(selected), p.presence());
            // Using <= lets a later-drawn contact, which is on top, win a tie in distance.
            double d=Math.hypot(mx-px,my-py);if(d<=12&&d<=nearest){nearest=d;hovered=c.villager();}
        }
        // hovered always comes from contacts, so the lookup finds a match.
        if (hovered!=null) {UUID id=hovered;Contact c=contacts.stream().filter(v->v.villager().equals(id)).findFirst().orElseThrow();var p=directory.get(id);PhoneGui.tooltip(g,mx,my,PhoneGui.label(c),PhoneGui.profession(c),PhoneGui.presence(p.presence()),Component.literal(p.position().getX()+", "+p.position().getY()+", "+p.position().getZ()));}
        // The "you" label is drawn only when the pin is far enough from the edges for the text to
        // fit.
        if (mc.player!=null&&mc.level.dimension().identifier().equals(dimension)){int px=screenX(mc.player.getX()),py=screenZ(mc.player.getZ());pin(g,px,py,0xFFEBE7D7,false);if(px>x+5&&px<x+w-40&&py>y+8&&py<y+h-14)g.text(font,Component.translatable("lorvibex.atlas.you"),px+9,py+9,INK,false);}
        g.disableScissor();
        g.fill(x,y,x+w,y+2,0xA0806747);g.fill(x,y+h-2,x+w,y+h,0xA0806747);
        // A compass at a fixed offset from the top-right corner: an ink cross, a red needle
        // outline pointing up, and "N" above it.
        int cx=x+w-25,cy=y+27;line(g,cx,cy-13,cx,cy+13,INK);line(g,cx-10,cy,cx+10,cy,INK);line(g,cx,cy-12,cx-4,cy+3,RED);line(g,cx-4,cy+3,cx,cy,RED);line(g,cx,cy,cx+4,cy+3,RED);line(g,cx+4,cy+3,cx,cy-12,RED);g.centeredText(font,"N",cx,cy-23,INK);
        // The scale bar is 64 px or a quarter of the width, whichever is shorter, and is labeled
        // with the blocks it covers. Example: 64 px at scale 4 reads 256.
        int length=Math.min(64,w/4);int blocks=(int)Math.round(length*blocksPerPixel);g.fill(x+10,y+h-19,x+10+length,y+h-18,INK);g.fill(x+10,y+h-22,x+11,y+h-17,INK);g.fill(x+9+length,y+h-22,x+10+length,y+h-17,INK);g.text(font,Component.translatable("lorvibex.atlas.scale",blocks),x+10,y+h-14,INK,false);
        // The dimension path is shown uppercased with underscores as spaces, fitted to the width
        // minus 100 px.
        if(dimension!=null)g.text(font,PhoneGui.fit(Component.literal(dimension.getPath().toUpperCase(Locale.ROOT).replace('_',' ')),w-100),x+9,y+7,0xA85B4B33,false);
    }
}
