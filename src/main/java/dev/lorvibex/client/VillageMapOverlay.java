/*
 * Draws village regions on the atlas map. Each cell of a texture goes to the closest village in
 * the current dimension whose center lies within VillageLedger.RADIUS, and the result is uploaded
 * once and reused. update() stores the snapshots and swaps in a new shape list only when ids,
 * dimensions or centers change. draw() rebuilds the texture when that list, the dimension or the
 * selection differs, or when the padded viewport of the last build no longer covers the view;
 * otherwise it just blits with new UVs. It then places labels for painted villages and works out
 * which village the mouse is over.
 */
package dev.lorvibex.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.lorvibex.atlas.AtlasViewport;
import dev.lorvibex.village.VillageLedger;
import dev.lorvibex.village.VillageSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class VillageMapOverlay {
    private record Shape(UUID id, Identifier dimension, BlockPos center) {}
    private static final int[] COLORS = {0xFF337A49, 0xFF426F9B, 0xFF966D36, 0xFF865A93, 0xFFAF5744};
    /**
     * Each texture pixel stands for STEP by STEP screen pixels of the padded viewport, that is
     * scale*STEP world blocks.
     */
    private static final int STEP = 2;
    /**
     * A random path for each instance keeps each overlay's texture separate in the texture
     * manager.
     */
    private final Identifier textureId = Identifier.fromNamespaceAndPath("lorvibex", "village_regions/" + UUID.randomUUID());
    private List<VillageSnapshot> villages = List.of();
    private List<Shape> shapes = List.of();
    private List<Shape> renderedShapes = List.of();
    private Set<UUID> drawn = Set.of();
    private AtlasViewport rendered;
    private Identifier renderedDimension;
    private UUID renderedSelection;
    private UUID hovered;
    private DynamicTexture texture;
    private long builds;
    private int visible;

    void update(List<VillageSnapshot> values) {
        villages = List.copyOf(values);
        List<Shape> next = values.stream().map(v -> new Shape(v.id(), v.dimension(), v.center())).toList();
        // Keeping the old list object when nothing changed matters, because draw() compares shapes
        // by identity; only a real change in geometry forces a rebuild.
        if(!next.equals(shapes)) shapes = next;
    }
    List<VillageSnapshot> villages() { return villages; }
    UUID hovered() { return hovered; }
    int visibleCount() { return visible; }
    long builds() { return builds; }
    boolean hasTexture() { return texture != null; }
    /**
     * Releases the texture and clears the cached viewport and painted ids, so the next draw
     * rebuilds from scratch.
     */
    void close() { if(texture != null) { Minecraft.getInstance().getTextureManager().release(textureId); texture=null; } rendered=null; drawn=Set.of(); }

    private static double distance(BlockPos center, double x, double z) { double dx=x-center.getX(), dz=z-center.getZ(); return dx*dx+dz*dz; }
    /**
     * Tests whether a circle of RADIUS around center touches the view rectangle. dx and dz are the
     * distances outside the half extents, and are zero when the center is inside. A center 10
     * blocks past the right edge and within the z span gives dx=10 and dz=0, so it intersects
     * whenever RADIUS is at least 10.
     */
    private static boolean intersects(BlockPos center, AtlasViewport view) {
        double dx=Math.max(0, Math.abs(center.getX()-view.x())-view.width()*view.scale()/2), dz=Math.max(0, Math.abs(center.getZ()-view.z())-view.height()*view.scale()/2);
        return dx*dx+dz*dz <= VillageLedger.RADIUS*VillageLedger.RADIUS;
    }
    /**
     * Uses the same rule as the raster: the nearest village in the dimension within RADIUS wins,
     * and equal distances go to the smaller UUID so the result does not depend on list order.
     * Returns null when no village is in range.
     */
    private VillageSnapshot at(Identifier dimension, double x, double z) {
        VillageSnapshot closest=null; double best=VillageLedger.RADIUS*VillageLedger.RADIUS;
        for(VillageSnapshot village:villages) if(village.dimension().equals(dimension)) {
            double d=distance(village.center(),x,z);
            if(d<=best&&(closest==null||d<best||village.id().compareTo(closest.id())<0)) { closest=village; best=d; }
        }
        return closest;
    }
    private void raster(AtlasViewport view, Identifier dimension, UUID selected) {
        // The owner grid has one extra cell on each side (stride cols+2), so the edge test can
        // read all four neighbours without bounds checks. Those outer cells are computed too, so a
        // region that runs past the texture border gets no outline there. A padded width of 200
        // gives cols 100 and stride 102.
        AtlasViewport next=view.padded(); int cols=next.width()/STEP, rows=next.height()/STEP, stride=cols+2;
        if(texture==null||texture.getPixels().getWidth()!=cols||texture.getPixels().getHeight()!=rows) {
            close(); texture=new DynamicTexture(() -> "LorviBex village regions", new NativeImage(cols, rows, false));
            Minecraft.getInstance().getTextureManager().register(textureId, texture);
        }
        List<Shape> candidates=shapes.stream().filter(v -> v.dimension().equals(dimension) && intersects(v.center(), next)).toList();
        int[] owners=new int[(cols+2)*(rows+2)]; Arrays.fill(owners,-1); double[] distances=new double[owners.length]; Arrays.fill(distances,VillageLedger.RADIUS*VillageLedger.RADIUS);
        // Grid cell c samples world x at originX+c*cellScale. Texture column col reads cell col+1,
        // which lands in the middle of its cell because the origin sits half a cell before the
        // left edge.
        double cellScale=next.scale()*STEP, originX=next.x()-next.width()*next.scale()/2-cellScale/2, originZ=next.z()-next.height()*next.scale()/2-cellScale/2;
        for(int i=0;i<candidates.size();i++) {
            // Each village visits only the cells within RADIUS of its center on each axis, clamped
            // to the grid, instead of the whole grid.
            Shape shape=candidates.get(i); int minX=Math.max(0,(int)Math.ceil((shape.center().getX()-VillageLedger.RADIUS-originX)/cellScale)), maxX=Math.min(cols+1,(int)Math.floor((shape.center().getX()+VillageLedger.RADIUS-originX)/cellScale));
            int minZ=Math.max(0,(int)Math.ceil((shape.center().getZ()-VillageLedger.RADIUS-originZ)/cellScale)), maxZ=Math.min(rows+1,(int)Math.floor((shape.center().getZ()+VillageLedger.RADIUS-originZ)/cellScale));
            for(int row=minZ;row<=maxZ;row++) for(int col=minX;col<=maxX;col++) {
                int index=row*stride+col; double d=distance(shape.center(),originX+col*cellScale,originZ+row*cellScale);
                // Ties go to the smaller UUID, matching at(), so overlapping regions split the
                // same way on every rebuild.
                if(d<=distances[index]&&(owners[index]<0||d<distances[index]||shape.id().compareTo(candidates.get(owners[index]).id())<0)) { owners[index]=i; distances[index]=d; }
            }
        }
        HashSet<UUID> painted=new HashSet<>(); NativeImage image=texture.getPixels();
        for(int row=0;row<rows;row++) for(int col=0;col<cols;col++) {
            int index=(row+1)*stride+col+1, owner=owners[index], color=0;
            if(owner>=0) {
                Shape shape=candidates.get(owner); painted.add(shape.id()); boolean picked=shape.id().equals(selected);
                // A cell is an edge when any of its four neighbours has a different owner or no
                // owner.
                boolean edge=owners[index-stride]!=owner||owners[index+stride]!=owner||owners[index-1]!=owner||owners[index+1]!=owner;
                // Alpha encodes edge and selection, stronger for the selected village. The RGB
                // comes from the id hash modulo the palette, so a village keeps its color across
                // rebuilds. Because & binds before |, the palette alpha is masked off first.
                color=(edge?(picked?0xEE000000:0xB0000000):(picked?0x38000000:0x20000000))|COLORS[Math.floorMod(shape.id().hashCode(),COLORS.length)]&0xFFFFFF;
            }
            image.setPixel(col,row,color);
        }
        // Records what this texture was built for, which draw() checks to decide on reuse. drawn
        // holds only the villages that got at least one painted pixel.
        texture.upload(); rendered=next; renderedShapes=shapes; renderedDimension=dimension; renderedSelection=selected; drawn=Set.copyOf(painted); builds++;
    }
    void draw(GuiGraphicsExtractor g, Identifier dimension, double centerX, double centerZ, double scale, int x, int y, int width, int height, UUID selected, int mx, int my) {
        hovered=null; visible=0; if(dimension==null) return;
        AtlasViewport view=new AtlasViewport(width,height,centerX,centerZ,scale);
        if(rendered==null||!rendered.covers(view)||renderedShapes!=shapes||!dimension.equals(renderedDimension)||!Objects.equals(selected,renderedSelection)) raster(view,dimension,selected);
        AtlasViewport.UV uv=rendered.uv(view);
        g.blit(textureId,x,y,x+width,y+height,uv.u0(),uv.u1(),uv.v0(),uv.v1());
        Font font=Minecraft.getInstance().font; ArrayList<int[]> labels=new ArrayList<>();
        for(VillageSnapshot village:villages) {
            // Labels go only to villages that got pixels in the last build, so a village whose
            // whole region was taken by its neighbours gets no label.
            if(!drawn.contains(village.id())||!village.dimension().equals(dimension)||!intersects(village.center(),view)) continue;
            visible++; int px=(int)Math.round(x+width/2.0+(village.center().getX()-centerX)/scale), py=(int)Math.round(y+height/2.0+(village.center().getZ()-centerZ)/scale);
            String name=PhoneGui.fit(VillageIcons.label(village),Math.max(24,Math.min(100,width-14))); int labelWidth=font.width(name), lx=Math.clamp(px-labelWidth/2,x+3,x+width-labelWidth-3), ly=Math.clamp(py-23,y+16,y+height-28);
            // If the label box overlaps one already placed, it moves down 15, up 15, down 30, up
            // 30 and so on, for at most 12 tries, each clamped to the map area.
            for(int attempt=0;attempt<12;attempt++) {
                boolean overlaps=false; for(int[] previous:labels) if(lx<previous[0]+previous[2]+6&&lx+labelWidth+6>previous[0]&&ly<previous[1]+15&&ly+15>previous[1]) { overlaps=true; break; }
                if(!overlaps) break; ly=Math.clamp(py-23+(attempt%2==0?1:-1)*((attempt/2+1)*15),y+16,y+height-28);
            }
            labels.add(new int[]{lx,ly,labelWidth}); g.fill(lx-3,ly-3,lx+labelWidth+3,ly+10,village.id().equals(selected)?0xEEF0E7C8:0xDCDFD0AE);
            g.text(font,name,lx,ly,0xFF337A49,false);
            if(mx>=lx-3&&mx<=lx+labelWidth+3&&my>=ly-3&&my<=ly+10) hovered=village.id();
        }
        // The mouse position is turned back into world coordinates with the same center and scale.
        // A hovered label takes precedence over the region under the cursor.
        if(mx>=x&&mx<x+width&&my>=y&&my<y+height) { VillageSnapshot under=at(dimension,centerX+(mx-x-width/2.0)*scale,centerZ+(my-y-height/2.0)*scale); if(hovered==null&&under!=null) hovered=under.id(); }
        if(hovered!=null) { UUID id=hovered; villages.stream().filter(v -> v.id().equals(id)).findFirst().ifPresent(v -> PhoneGui.tooltip(g,mx,my,VillageIcons.label(v),Component.translatable("lorvibex.village.map_area",VillageLedger.RADIUS,v.census().residents()),Component.translatable("lorvibex.village.map_select"))); }
    }
}
