/*
 * Builds and draws the village statistics cards. rows() turns a snapshot's census into one Row per
 * profession or member type. card() and summary() draw the rows with icons from a shared
 * VillageIcons instance and show a tooltip when the mouse is over a box.
 */
package dev.lorvibex.client;

import dev.lorvibex.village.VillageGrowth;
import dev.lorvibex.village.VillageSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class VillageStatistics {
    enum Kind { PROFESSIONS, MEMBERS }
    record Row(String icon, Component label, int total, int masters, int target, boolean profession) {}
    private final VillageIcons icons=new VillageIcons();
    static List<Row> rows(VillageSnapshot village, Kind kind) {
        ArrayList<Row> result=new ArrayList<>(); VillageSnapshot.Census census=village.census();
        if(kind==Kind.MEMBERS) {
            // A TreeMap sorts members by id, and cats and iron golems are added with a count of
            // zero so they always get a row. The id becomes the translation key, so minecraft:cat
            // gives entity.minecraft.cat.
            TreeMap<String,Integer> members=new TreeMap<>(census.members()); members.putIfAbsent("minecraft:cat",0); members.putIfAbsent("minecraft:iron_golem",0);
            members.forEach((key,value) -> result.add(new Row(key,Component.translatable("entity."+key.replace(':','.')),value,0,0,false)));
        } else {
            // The master target follows the growth stage: any complete or dedicated stage uses
            // DEDICATED, CHARTERED uses FULL, and every other stage uses BASE. Row order follows
            // the chosen map's iteration order.
            Map<String,Integer> target=switch(village.benefits().stage()){case COMPLETE,DEDICATED_I,DEDICATED_II,FULL_DEDICATED->VillageGrowth.DEDICATED; case CHARTERED->VillageGrowth.FULL; default->VillageGrowth.BASE;};
            target.forEach((profession,goal) -> result.add(new Row(profession,Component.translatable("entity.minecraft.villager."+profession),census.professions().getOrDefault(profession,0),census.masters().getOrDefault(profession,0),goal,true)));
            // Unemployed and nitwit counts come last with no target, so they never show a bar or
            // count as met.
            for(String job:List.of("none","nitwit")) result.add(new Row(job,Component.translatable("entity.minecraft.villager."+job),census.professions().getOrDefault(job,0),0,0,true));
        }
        return List.copyOf(result);
    }
    void card(GuiGraphicsExtractor g, Row row, int x, int y, int width, int mx, int my) {
        // met needs a positive target, so rows without one never turn green.
        Font font=Minecraft.getInstance().font; boolean met=row.target()>0&&row.masters()>=row.target(); PhoneGui.inset(g,x,y,width,24,met?0xFFE3E8CD:PhoneGui.PAPER);
        if(row.profession()) icons.profession(g,row.icon(),x+3,y+3,18); else icons.entity(g,row.icon(),x+3,y+3,18);
        g.text(font,PhoneGui.fit(row.label(),width-29),x+26,y+3,PhoneGui.INK,false);
        String count=row.profession()?row.total()+"  |  "+row.masters()+" / "+row.target():Integer.toString(row.total());
        g.text(font,count,x+26,y+13,met?PhoneGui.GREEN:PhoneGui.MUTED,false);
        // The bar spans width-28 and fills by masters/target, capped at 1. A width of 128 with 2
        // of 4 masters fills 50 of 100 pixels.
        if(row.target()>0) { int bar=width-28; g.fill(x+26,y+22,x+26+bar,y+23,0xFFB7AF95); g.fill(x+26,y+22,x+26+(int)Math.round(bar*Math.min(1,(double)row.masters()/row.target())),y+23,PhoneGui.GREEN); }
        if(mx>=x&&mx<x+width&&my>=y&&my<y+24) {
            MutableComponent details=row.profession()?Component.translatable("lorvibex.village.profession_row",row.label(),row.total(),row.masters(),row.target()):Component.translatable("lorvibex.village.member_row",row.label(),row.total());
            if(row.icon().equals("mason")||row.icon().equals("shepherd")||row.icon().equals("fletcher")) details.append("\n").append(Component.translatable("lorvibex.village.random_variants"));
            PhoneGui.tooltip(g,mx,my,row.label(),details);
        }
    }
    void summary(GuiGraphicsExtractor g, VillageSnapshot village, int x, int y, int width, int mx, int my) {
        VillageSnapshot.Census c=village.census(); String[] labels={"residents","children","workers","masters"}; int[] counts={c.residents(),c.children(),c.employed(),c.masterCount()};
        // Four equal boxes, each width/4 wide minus a 3-pixel gap; a width of 200 places them at
        // 0, 50, 100 and 150, each 47 wide. The masters box gets the green tint and green count.
        for(int i=0;i<4;i++) { int bx=x+i*width/4, bw=width/4-3; PhoneGui.inset(g,bx,y,bw,25,i==3?0xFFE4E9CA:0xFFE7DCC1); if(i==0||i==1) icons.entity(g,i==1?"minecraft:villager#baby":"minecraft:villager",bx+3,y+4,17); else icons.profession(g,i==2?"farmer":"librarian",bx+3,y+4,17); Font font=Minecraft.getInstance().font; g.text(font,PhoneGui.fit(Component.translatable("lorvibex.village.stat."+labels[i]),bw-26),bx+24,y+3,PhoneGui.MUTED,false); g.text(font,Integer.toString(counts[i]),bx+24,y+13,i==3?PhoneGui.GREEN:PhoneGui.INK,false); if(mx>=bx&&mx<bx+bw&&my>=y&&my<y+25) PhoneGui.tooltip(g,mx,my,Component.translatable("lorvibex.village.stat."+labels[i]).append(": "+counts[i])); }
    }
}
