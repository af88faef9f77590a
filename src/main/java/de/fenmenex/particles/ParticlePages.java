/*
 * Provides five in-game custom pages for a particle plugin, plus the event payload they all
 * decode. Each page appends a .ui layout in build, fills labels and slider values through
 * UICommandBuilder, and binds buttons or sliders to events that arrive in handleDataEvent as
 * GpEventData. Handlers change the static shared state in Particles: previews, worn and block
 * effects, owned sets, review and studio progress, and presets. They then call a persist method
 * and push a partial rebuild through refresh and sendUpdate. Per-player state is keyed by the
 * player's UUID string, and onDismiss removes the preview or studio entries a page left behind.
 */
package de.fenmenex.particles;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.ClientCameraView;
import com.hypixel.hytale.protocol.packets.camera.SetServerCamera;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Holds the pages as static nested classes and keeps no state of its own; every page works on the
 * static fields of Particles.
 */
public final class ParticlePages {
    /**
     * A gallery card per curated particle, each with Preview and Apply buttons. Preview shows the
     * particle on the player for previewSeconds. Apply charges paymentAmount tokens unless the
     * player is op, records a saved config and adds one more worn effect.
     */
    public static class StudioPage extends InteractiveCustomUIPage<GpEventData>
{
    private final FenmenexParticles plugin;
    private final PlayerRef playerRef;
    /**
     * The player's UUID as a string, used as the key into every per-player map in Particles; it is
     * an empty string when getUuid returns null.
     */
    private final String uuid;
    
    public StudioPage(PlayerRef playerRef, FenmenexParticles plugin)
    {
        // CanDismiss lets the player close the page. The codec turns each incoming event payload
        // into the GpEventData that handleDataEvent receives.
        super(playerRef, CustomPageLifetime.CanDismiss, GpEventData.CODEC);
        this.plugin = plugin;
        this.playerRef = playerRef;
        this.uuid = playerRef.getUuid()!=null ? playerRef.getUuid().toString() : "";
    }
    
    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder events, Store<EntityStore> store)
    {
        // The layout must be appended before buildContent runs, because the selectors it sets and
        // clears live in that layout.
        cmd.append("Pages/GpStudioPage.ui");
        buildContent(cmd, events, store, ref);
    }
    
    private void buildContent(UICommandBuilder cmd, UIEventBuilder events, Store<EntityStore> store, Ref<EntityStore> ref)
    {
        // -1 means the token count is unknown, for example when the Player component is missing or
        // countItem throws, and the subtitle then shows "?". The catch keeps the page building
        // either way.
        int tokens = -1;
        try {
            Player player = store.getComponent(ref, Player.getComponentType());
            if(player!=null)
                tokens = Particles.countItem(player, Particles.CONFIG.paymentItemId);
        } catch(Exception ignored) {}
        
        CopyOnWriteArrayList<Particles.ActiveEffect> active = Particles.PLAYER_ACTIVE.get(uuid);
        // A player with no entry in PLAYER_ACTIVE counts as wearing zero effects.
        int activeCount = active==null ? 0 : active.size();
        
        cmd.set("#StudioTitle.Text", "Particle Studio");
        cmd.set("#StudioSub.Text",
                "Tokens: "+(tokens<0 ? "?" : tokens)+"     "+
                "Active on you: "+activeCount+"/"+Particles.CONFIG.maxActiveOnPlayer+"     "+
                "Preview is free, Apply costs "+Particles.CONFIG.paymentAmount+" token");
        
        // Clearing first means a refresh replaces the cards instead of adding a second set. It
        // also keeps card i at #Grid[i]; for example, the third curated id becomes #Grid[2].
        cmd.clear("#Grid");
        List<String> list = Particles.CONFIG.curatedParticles;
        for(int i=0; i<list.size(); i++)
        {
            String id = list.get(i);
            String slot = "#Grid["+i+"]";
            cmd.append("#Grid", "Pages/GpParticleCard.ui");
            cmd.set(slot+" #Name.Text", id);
            cmd.set(slot+" #Sub.Text", "Preview = show on you "+Particles.CONFIG.previewSeconds+"s   |   Apply = wear it");
            
            cmd.append(slot+" #PreviewBtnSlot", "Pages/BasicTextButton.ui");
            cmd.set(slot+" #PreviewBtnSlot[0].TextSpans", Message.raw("Preview"));
            // The button sends its list position as the string Index, which GpEventData parses
            // back into an int. That position is looked up again when the event arrives.
            events.addEventBinding(CustomUIEventBindingType.Activating, slot+" #PreviewBtnSlot[0]",
                EventData.of("Action","preview").append("Index", String.valueOf(i)), false);
            
            cmd.append(slot+" #ApplyBtnSlot", "Pages/BasicTextButton.ui");
            cmd.set(slot+" #ApplyBtnSlot[0].TextSpans", Message.raw("Apply"));
            events.addEventBinding(CustomUIEventBindingType.Activating, slot+" #ApplyBtnSlot[0]",
                EventData.of("Action","apply").append("Index", String.valueOf(i)), false);
        }
    }
    
    @Override
    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, GpEventData data)
    {
        if(data==null) return;
        List<String> list = Particles.CONFIG.curatedParticles;
        // The index is checked against the curated list as it is when the event arrives, not as it
        // was at build time. An out-of-range index, including the 0 a bad Index string parses to
        // when the list is empty, is dropped without a message.
        if(data.index<0 || data.index>=list.size()) return;
        String id = list.get(data.index);
        
        if("preview".equals(data.action))
        {
            Particles.EffectConfig cfg = new Particles.EffectConfig();
            cfg.owner=uuid; cfg.particleId=id;
            Particles.Preview p = new Particles.Preview();
            // The L suffix keeps the product in long arithmetic. For example, previewSeconds 10
            // gives now + 10000 ms.
            p.cfg=cfg; p.untilMs=System.currentTimeMillis()+Particles.CONFIG.previewSeconds*1000L;
            // A put keyed by uuid, so each player has at most one preview; a new preview replaces
            // the previous one.
            Particles.PREVIEWS.put(uuid, p);
            msg("Previewing "+id+" for "+Particles.CONFIG.previewSeconds+"s.");
        }
        else if("apply".equals(data.action))
        {
            // The limit is checked before any charge, so a player at the limit is never billed.
            if(Particles.playerActiveCount(uuid) >= Particles.CONFIG.maxActiveOnPlayer)
            { msg("Limit reached ("+Particles.CONFIG.maxActiveOnPlayer+"). Use /gpa unwear first."); return; }
            
            // Pay (OP skips charging)
            Player player = store.getComponent(ref, Player.getComponentType());
            // Without a Player component the handler returns with no message and no charge.
            if(player==null) return;
            if(!Particles.isOp(playerRef))
            {
                if(!Particles.charge(player, Particles.CONFIG.paymentAmount))
                {
                    msg("Need "+Particles.CONFIG.paymentAmount+"x "+Particles.CONFIG.paymentItemId+". Use /gpa token if OP.");
                    // A failed charge refreshes the page so the subtitle shows the current token
                    // count, then stops before any effect is created.
                    refresh(ref, store); return;
                }
            }
            
            Particles.EffectConfig cfg = new Particles.EffectConfig();
            cfg.owner=uuid; cfg.name=id; cfg.particleId=id;
            // The saved entry is keyed by the lower-cased id, so applying the same particle twice
            // overwrites one saved entry. The active list below, by contrast, gets a second
            // effect. computeIfAbsent creates the player's map on first use.
            Particles.SAVED.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>()).put(id.toLowerCase(), cfg);
            Particles.ActiveEffect eff = new Particles.ActiveEffect();
            // The worn effect is tied to this player and gets cfg.copy() rather than the instance
            // just stored in SAVED.
            eff.target=Particles.TARGET_PLAYER; eff.owner=uuid; eff.ownerName=playerRef.getUsername(); eff.playerUuid=uuid; eff.cfg=cfg.copy();
            Particles.PLAYER_ACTIVE.computeIfAbsent(uuid, k -> new CopyOnWriteArrayList<>()).add(eff);
            // Persists only after both SAVED and PLAYER_ACTIVE have been updated, so one save
            // covers both changes.
            Particles.save();
            msg("Now wearing "+id+".");
            refresh(ref, store);
        }
    }
    
    /**
     * Rebuilds only the dynamic content into fresh builders and sends it as an update, without
     * re-appending the layout. Any exception is swallowed so a failed UI push never breaks the
     * handler.
     */
    private void refresh(Ref<EntityStore> ref, Store<EntityStore> store)
    {
        try {
            UICommandBuilder cmd = new UICommandBuilder();
            UIEventBuilder ev = new UIEventBuilder();
            buildContent(cmd, ev, store, ref);
            sendUpdate(cmd, ev, false);
        } catch(Exception ignored) {}
    }
    
    /**
     * Sends a plain chat message; a null playerRef or a send failure is ignored.
     */
    private void msg(String s) { try { if(playerRef!=null) playerRef.sendMessage(Message.raw(s)); } catch(Exception ignored) {} }
}
/**
 * Walks Particles.CANDIDATES one entry at a time using the static Particles.reviewIndex,
 * previewing each on the player. Good adds the entry to LIKED. Finish makes LIKED the new curated
 * gallery and writes the config.
 */
public static class ReviewPage extends InteractiveCustomUIPage<GpEventData>
{
    private final FenmenexParticles plugin;
    private final PlayerRef playerRef;
    private final String uuid;
    
    public ReviewPage(PlayerRef playerRef, FenmenexParticles plugin)
    {
        super(playerRef, CustomPageLifetime.CanDismiss, GpEventData.CODEC);
        this.plugin = plugin;
        this.playerRef = playerRef;
        this.uuid = playerRef.getUuid()!=null ? playerRef.getUuid().toString() : "";
    }
    
    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder events, Store<EntityStore> store)
    {
        cmd.append("Pages/GpReviewPage.ui");
        previewCurrent();              // show it the instant the page opens
        buildContent(cmd, events);
    }
    
    /** Start previewing the current candidate (or stop when done). */
    private void previewCurrent()
    {
        // A null id is treated as the review being finished; buildContent reads it the same way.
        String id = Particles.reviewCurrent();
        if(id!=null)
        {
            Particles.EffectConfig cfg = new Particles.EffectConfig();
            // Review previews use reviewScale, cast to float, instead of the default scale of a
            // new EffectConfig.
            cfg.owner=uuid; cfg.particleId=id; cfg.scale=(float)Particles.CONFIG.reviewScale;
            Particles.Preview p = new Particles.Preview();
            // The review preview lasts one hour. In practice it ends when the review moves on or
            // finishes, because previewCurrent replaces or removes it, or when the page closes.
            p.cfg=cfg; p.untilMs=System.currentTimeMillis()+3600000L;   // one hour
            Particles.PREVIEWS.put(uuid, p);
        }
        else
        {
            // When no candidate is left, the preview is removed so nothing keeps playing on the
            // player.
            Particles.PREVIEWS.remove(uuid);
        }
    }
    
    private void buildContent(UICommandBuilder cmd, UIEventBuilder events)
    {
        int total = Particles.CANDIDATES.size();
        String id = Particles.reviewCurrent();
        
        cmd.set("#RevTitle.Text", "Particle Review");
        if(id==null)
        {
            cmd.set("#RevName.Text", "All done!");
            cmd.set("#RevProgress.Text", total+" reviewed     Liked: "+Particles.LIKED.size());
            cmd.set("#RevHint.Text", "Click Finish to make your liked list the gallery.");
        }
        else
        {
            cmd.set("#RevName.Text", id);
            // Progress is shown 1-based. For example, reviewIndex 4 of 20 candidates shows "5 /
            // 20".
            cmd.set("#RevProgress.Text", (Particles.reviewIndex+1)+" / "+total+"     Liked so far: "+Particles.LIKED.size());
            cmd.set("#RevHint.Text", Particles.LIKED.contains(id)
                ? "(already liked) - previewing front-left" : "Previewing front-left.  Good = keep, Skip = next.");
        }
        
        // Each slot is cleared before btn appends into it, so its button is always child [0].
        // Without this, a refresh would add a second button at [1] while the binding still targets
        // [0].
        cmd.clear("#BackBtnSlot"); cmd.clear("#SkipBtnSlot"); cmd.clear("#GoodBtnSlot"); cmd.clear("#DoneBtnSlot");
        btn(cmd, events, "#BackBtnSlot", "<< Back", "rback");
        btn(cmd, events, "#SkipBtnSlot", "Skip >>", "rskip");
        btn(cmd, events, "#GoodBtnSlot", "Good +", "rgood");
        // The Finish label carries the current liked count, so it changes after every Good.
        btn(cmd, events, "#DoneBtnSlot", "Finish & use ("+Particles.LIKED.size()+")", "rdone");
    }
    
    /**
     * Appends one text button into the slot, labels it, and binds activation to send only an
     * Action. Callers must clear the slot first so that [0] is the new button.
     */
    private void btn(UICommandBuilder cmd, UIEventBuilder events, String slot, String label, String action)
    {
        cmd.append(slot, "Pages/BasicTextButton.ui");
        cmd.set(slot+"[0].TextSpans", Message.raw(label));
        events.addEventBinding(CustomUIEventBindingType.Activating, slot+"[0]", EventData.of("Action", action), false);
    }
    
    @Override
    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, GpEventData data)
    {
        if(data==null) return;
        if("rgood".equals(data.action))
        {
            // Good records the current candidate only when one exists, then moves on just like
            // Skip.
            String id = Particles.reviewCurrent();
            if(id!=null) Particles.LIKED.add(id);
            Particles.reviewAdvance();
        }
        else if("rskip".equals(data.action))
        {
            Particles.reviewAdvance();
        }
        else if("rback".equals(data.action))
        {
            Particles.reviewBack();
        }
        else if("rdone".equals(data.action))
        {
            // An empty liked list leaves the existing gallery untouched, so finishing without
            // liking anything cannot wipe it. The ArrayList constructor copies the elements, so
            // later changes to LIKED do not reach the config list.
            if(!Particles.LIKED.isEmpty())
            {
                Particles.CONFIG.curatedParticles = new ArrayList<>(Particles.LIKED);
                Particles.writeConfig();
            }
            msg("Gallery now has "+Particles.LIKED.size()+" liked particles. Open /gpa to use them.");
        }
        else return;
        
        // The new index is saved first, then the preview is switched to the new candidate, then
        // the page is redrawn from that same state.
        Particles.saveReview();
        previewCurrent();
        refresh(ref, store);
    }
    
    private void refresh(Ref<EntityStore> ref, Store<EntityStore> store)
    {
        try {
            UICommandBuilder cmd = new UICommandBuilder();
            UIEventBuilder ev = new UIEventBuilder();
            buildContent(cmd, ev);
            sendUpdate(cmd, ev, false);
        } catch(Exception ignored) {}
    }
    
    @Override
    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) { Particles.PREVIEWS.remove(uuid); }
    
    private void msg(String s) { try { if(playerRef!=null) playerRef.sendMessage(Message.raw(s)); } catch(Exception ignored) {} }
}
/**
 * A per-player editor for the default look of each particle in studioPool, stepped through with
 * the static Particles.studioIndex. Slider changes edit a draft in STUDIO_CFG. Save copies the
 * draft into BLOCK_PRESETS, persists it, and moves to the next entry.
 */
public static class BlockStudioPage extends InteractiveCustomUIPage<GpEventData>
{
    private final PlayerRef playerRef;
    private final String uuid;
    
    public BlockStudioPage(PlayerRef playerRef)
    {
        super(playerRef, CustomPageLifetime.CanDismiss, GpEventData.CODEC);
        this.playerRef = playerRef;
        this.uuid = playerRef.getUuid()!=null ? playerRef.getUuid().toString() : "";
    }
    
    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder events, Store<EntityStore> store)
    {
        cmd.append("Pages/GpBlockStudio.ui");
        
        // Anchor on the targeted block; without one, fall back to a spot in front of the player.
        try {
            World world = store.getExternalData().getWorld();
            Vector3i lookBlock = null;
            // Reaches up to 6.0 blocks; an exception from the lookup counts as no targeted block.
            try { lookBlock = TargetUtil.getTargetBlock(ref, 6.0d, store); } catch(Exception ignored) {}
            if(world!=null && lookBlock!=null)
            {
                Particles.STUDIO_ANCHOR.put(uuid, new int[]{ lookBlock.x, lookBlock.y, lookBlock.z });
                Particles.STUDIO_WORLD.put(uuid, world.getName());
            }
            else if(world!=null)
            {
                TransformComponent tf = store.getComponent(ref, TransformComponent.getComponentType());
                if(tf!=null)
                {
                    Vector3d pos = tf.getPosition();
                    double yaw = Math.toRadians(tf.getRotation().yaw());
                    // The forward vector is (sin yaw, -cos yaw) and the perpendicular is (cos yaw,
                    // sin yaw). The anchor is 3 blocks forward plus 1 along the perpendicular,
                    // floored. For yaw 0 at (10.5, 64, 20.5) that gives (11, 64, 17).
                    double fx = Math.sin(yaw), fz = -Math.cos(yaw);
                    double rx = Math.cos(yaw), rz = Math.sin(yaw);
                    int bx = (int)Math.floor(pos.x() + fx*3.0 + rx*1.0);
                    int by = (int)Math.floor(pos.y());
                    int bz = (int)Math.floor(pos.z() + fz*3.0 + rz*1.0);
                    Particles.STUDIO_ANCHOR.put(uuid, new int[]{bx,by,bz});
                    Particles.STUDIO_WORLD.put(uuid, world.getName());
                }
            }
        } catch(Exception ignored) {}
        
        // The draft is reset to the current entry's default on each open. STUDIO marks this player
        // as in the studio, and STUDIO_LAST is cleared here and again on every advance.
        seedCurrent();
        Particles.STUDIO.put(uuid, Boolean.TRUE);
        Particles.STUDIO_LAST.remove(uuid);
        
        bindSlider(events, "#BsScale",  "scale");
        bindSlider(events, "#BsHeight", "height");
        bindSlider(events, "#BsOffX",   "offx");
        bindSlider(events, "#BsOffZ",   "offz");
        bindSlider(events, "#BsYaw",    "yaw");
        bindSlider(events, "#BsPitch",  "pitch");
        bindSlider(events, "#BsRoll",   "roll");
        bindButton(events, "#BsSave",   "save");
        bindButton(events, "#BsSkip",   "skip");
        bindButton(events, "#BsPrev",   "prev");
        bindButton(events, "#BsReset",  "reset");
        applyValues(cmd);
    }
    
    private void bindSlider(UIEventBuilder events, String id, String action)
    {
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, id,
            EventData.of("Action", action).append("@Val", id+".Value"), false);
    }
    private void bindButton(UIEventBuilder events, String id, String action)
    {
        events.addEventBinding(CustomUIEventBindingType.Activating, id, EventData.of("Action", action), false);
    }
    
    private void seedCurrent()
    {
        String cur = Particles.studioCurrent();
        // Once the pool is exhausted there is no current entry, and the draft becomes a plain new
        // EffectConfig.
        Particles.STUDIO_CFG.put(uuid, cur!=null ? Particles.blockDefault(cur) : new Particles.EffectConfig());
    }
    
    private void applyValues(UICommandBuilder cmd)
    {
        String cur = Particles.studioCurrent();
        int total = Particles.studioPool().size();
        Particles.EffectConfig c = Particles.STUDIO_CFG.get(uuid);
        // A missing draft is created on the spot, so the slider values below always have a config
        // to read.
        if(c==null) { c = new Particles.EffectConfig(); Particles.STUDIO_CFG.put(uuid, c); }
        
        cmd.set("#BsName.Text", cur!=null ? cur : "Done!");
        boolean hasDefault = cur!=null && Particles.BLOCK_PRESETS.containsKey(cur);
        // Shows the 1-based position with a marker for whether a preset already exists, for
        // example "3 / 12   [default set]". Past the end it shows "All done." with no marker.
        cmd.set("#BsInfo.Text", (cur!=null ? (Particles.studioIndex+1)+" / "+total : "All done.")
            + (cur!=null ? (hasDefault ? "   [default set]" : "   [still standard]") : ""));
        
        // Scale, height and both offsets are shown in hundredths. For example, scale 1.25 becomes
        // 125 and heightOffset -0.5 becomes -50. The three rotations are rounded to whole numbers
        // as they are.
        cmd.set("#BsScale.Value",  Math.round(c.scale*100f));
        cmd.set("#BsHeight.Value", (int)Math.round(c.heightOffset*100));
        cmd.set("#BsOffX.Value",   (int)Math.round(c.offsetX*100));
        cmd.set("#BsOffZ.Value",   (int)Math.round(c.offsetZ*100));
        cmd.set("#BsYaw.Value",    Math.round(c.yaw));
        cmd.set("#BsPitch.Value",  Math.round(c.pitch));
        cmd.set("#BsRoll.Value",   Math.round(c.roll));
    }
    
    /**
     * Pushes only label and slider values and passes null for events, so no bindings are re-sent.
     * The bindings made in build are the only ones.
     */
    private void refresh()
    {
        try {
            UICommandBuilder cmd = new UICommandBuilder();
            applyValues(cmd);
            sendUpdate(cmd, null, false);
        } catch(Exception ignored) {}
    }
    
    @Override
    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, GpEventData data)
    {
        if(data==null) return;
        Particles.EffectConfig c = Particles.STUDIO_CFG.get(uuid);
        if(c==null) { c = new Particles.EffectConfig(); Particles.STUDIO_CFG.put(uuid, c); }
        String a = data.action==null ? "" : data.action;
        
        switch(a)
        {
            // Slider values are divided by 100, the inverse of applyValues, so 125 becomes a scale
            // of 1.25. clampBlock runs after the four position and size fields but not after the
            // rotations. No refresh follows, so a clamped value is not pushed back to the slider
            // here.
            case "scale":  c.scale = data.value/100f; Particles.clampBlock(c); break;
            case "height": c.heightOffset = data.value/100.0; Particles.clampBlock(c); break;
            case "offx":   c.offsetX = data.value/100.0; Particles.clampBlock(c); break;
            case "offz":   c.offsetZ = data.value/100.0; Particles.clampBlock(c); break;
            case "yaw":    c.yaw = data.value; break;
            case "pitch":  c.pitch = data.value; break;
            case "roll":   c.roll = data.value; break;
            
            case "save":
            {
                String cur = Particles.studioCurrent();
                if(cur!=null)
                {
                    // The preset is a copy of the draft with the owner cleared and the id and name
                    // set to the current entry. It is clamped again before being stored and
                    // persisted.
                    Particles.EffectConfig preset = c.copy();
                    preset.owner=null; preset.particleId=cur; preset.name=cur;
                    Particles.clampBlock(preset);
                    Particles.BLOCK_PRESETS.put(cur, preset);
                    Particles.savePresets();
                    msg("Default for "+cur+" saved:  Size "+r2(preset.scale)
                        +" | Height "+r2(preset.heightOffset)+" | X "+r2(preset.offsetX)
                        +" | Z "+r2(preset.offsetZ)+" | Yaw "+(int)preset.yaw
                        +" | Pitch "+(int)preset.pitch+" | Roll "+(int)preset.roll);
                }
                // Save always moves on, even when there was no current entry to store.
                advance(1);
                return;
            }
            case "skip": advance(1); return;
            case "prev": advance(-1); return;
            case "reset":
                // Reset re-seeds the draft from the current default and pushes it to the sliders,
                // because no slider event produced this change.
                seedCurrent(); refresh();
                msg("Reset to default."); return;
            default: return;
        }
    }
    
    private void advance(int delta)
    {
        int total = Particles.studioPool().size();
        // An empty pool leaves the index unchanged and persists nothing.
        if(total==0) return;
        // The index is clamped to [0, total-1]. For example, with 5 entries at index 4, skip stays
        // at 4, and prev at index 0 stays at 0.
        Particles.studioIndex = Math.max(0, Math.min(total-1, Particles.studioIndex+delta));
        Particles.saveReview();
        seedCurrent();
        // The order is: save the new index, seed the draft for the new entry, clear STUDIO_LAST,
        // then push the new values.
        Particles.STUDIO_LAST.remove(uuid);
        refresh();
    }
    
    @Override
    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) { Particles.studioStop(uuid); }
    
    private void msg(String s) { try { if(playerRef!=null) playerRef.sendMessage(Message.raw(s)); } catch(Exception ignored) {} }
    /**
     * Rounds to two decimals for the save message. For example, 1.256 becomes 126 / 100.0 = 1.26.
     */
    private static String r2(double d){ return String.valueOf(Math.round(d*100.0)/100.0); }
}
/**
 * The single payload type every page decodes. Fields an event does not send keep these defaults,
 * so index is 0 and action is empty.
 */
public static class GpEventData
{
    public String action = "";
    public int index = 0;
    public float value = 0f;
    public String particle = "";
    public String search = "";
    
    public static final BuilderCodec<GpEventData> CODEC = BuilderCodec.<GpEventData>builder(GpEventData.class, GpEventData::new)
        .append(new KeyedCodec<>("Action", Codec.STRING, true),
            (d,v)->d.action=v, d->d.action).add()
        .append(new KeyedCodec<>("Index", Codec.STRING, true),
            (d,v)->d.index=parseInt(v), d->String.valueOf(d.index)).add()
        .append(new KeyedCodec<>("@Val", Codec.FLOAT, true),
            (d,v)->d.value=(v==null?0f:v), d->d.value).add()
        .append(new KeyedCodec<>("Particle", Codec.STRING, true),
            (d,v)->d.particle=v, d->d.particle).add()
        .append(new KeyedCodec<>("@SearchQuery", Codec.STRING, true),
            (d,v)->d.search=v, d->d.search).add()
        .build();
    
    /**
     * Returns 0 for null or non-numeric input instead of throwing.
     */
    static int parseInt(String s){ try{ return Integer.parseInt(s); }catch(Exception e){ return 0; } }
}
/**
 * The main shop with a Body or Blocks tab, an all or owned filter and a search box. Each listed
 * particle can be previewed, or bought with tokenCost tokens, and owned ones can be worn or placed
 * on the anchored block. The page can also remove this player's block effects.
 */
public static class GpMenuPage extends InteractiveCustomUIPage<GpEventData>
{
    private final PlayerRef playerRef;
    private final String uuid;
    /**
     * Tab, filter and search are kept per page instance and are read again on every buildContent.
     */
    private String tab = "body";
    private String filter = "all";
    private String search = "";
    private int tokenCount = -1;
    /**
     * The block anchor is captured only when the page is built, either from the targeted block or
     * from a spot in front of the player. Place and block previews use it without looking again.
     */
    private int[] anchor;
    private String anchorWorld;
    
    public GpMenuPage(PlayerRef playerRef)
    {
        super(playerRef, CustomPageLifetime.CanDismiss, GpEventData.CODEC);
        this.playerRef = playerRef;
        this.uuid = playerRef.getUuid()!=null ? playerRef.getUuid().toString() : "";
    }
    
    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder events, Store<EntityStore> store)
    {
        cmd.append("Pages/GpMenuPage.ui");
        
        // Anchor = the BLOCK you're looking at (for block placement).
        try {
            World world = store.getExternalData().getWorld();
            Vector3i lookBlock = null;
            try { lookBlock = TargetUtil.getTargetBlock(ref, 6.0d, store); } catch(Exception ignored) {}
            if(world!=null)
            {
                if(lookBlock!=null) anchor = new int[]{ lookBlock.x, lookBlock.y, lookBlock.z };
                else {
                    TransformComponent tf = store.getComponent(ref, TransformComponent.getComponentType());
                    if(tf!=null){
                        Vector3d pos = tf.getPosition();
                        double yaw = Math.toRadians(tf.getRotation().yaw());
                        double fx=Math.sin(yaw), fz=-Math.cos(yaw), rx=Math.cos(yaw), rz=Math.sin(yaw);
                        // Same placement as the studio fallback: 3 blocks along the yaw-facing
                        // vector and 1 along its perpendicular, floored.
                        anchor = new int[]{ (int)Math.floor(pos.x()+fx*3+rx*1), (int)Math.floor(pos.y()), (int)Math.floor(pos.z()+fz*3+rz*1) };
                    }
                }
                if(anchor!=null) anchorWorld = world.getName();
            }
        } catch(Exception ignored) {}
        
        // The token count is cached here and again after a purchase; other actions show the cached
        // value.
        computeTokens(store, ref);
        // The search binding is made only in build, because refresh rebuilds the list but not the
        // input field.
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#SearchInput",
            EventData.of("Action","search").append("@SearchQuery", "#SearchInput.Value"), false);
        buildContent(cmd, events);
    }
    
    private void computeTokens(Store<EntityStore> store, Ref<EntityStore> ref)
    {
        try {
            Player player = store.getComponent(ref, Player.getComponentType());
            tokenCount = player==null ? -1 : Particles.countItem(player, Particles.CONFIG.paymentItemId);
        } catch(Exception e) { tokenCount = -1; }
    }
    
    private void buildContent(UICommandBuilder cmd, UIEventBuilder events)
    {
        int bodyOwned = Particles.ownedBody(uuid).size();
        int blockOwned = Particles.ownedBlock(uuid).size();
        cmd.set("#MenuStatus.Text", "Tokens: "+(tokenCount<0?"?":tokenCount)+"   |   "+"Body "+bodyOwned+"   |   "+"Blocks "+blockOwned+(Particles.isOp(playerRef)?"   |   OP: free":""));
        
        tabBtn(cmd, events, "#TabBodySlot",   "Body",   "tabBody",  tab.equals("body"));
        tabBtn(cmd, events, "#TabBlockSlot",  "Blocks", "tabBlock", tab.equals("block"));
        tabBtn(cmd, events, "#FilterAllSlot", "Shop (all)", "filterAll",  filter.equals("all"));
        tabBtn(cmd, events, "#FilterMineSlot","Owned",      "filterMine", filter.equals("mine"));
        
        cmd.clear("#List");
        boolean isBody = tab.equals("body");
        List<String> source = isBody ? Particles.CONFIG.curatedParticles : Particles.CONFIG.blockParticles;
        LinkedHashSet<String> owned = isBody ? Particles.ownedBody(uuid) : Particles.ownedBlock(uuid);
        // The query is trimmed and lower-cased; a blank query matches every id. Matching is a
        // case-insensitive substring test.
        String q = search.trim().toLowerCase();
        
        // Row counts only the rows actually shown, so a row's slot follows its display order. For
        // example, if the filter hides the first two source ids, the third becomes #List[0].
        int row=0;
        for(String id : source)
        {
            if(filter.equals("mine") && !owned.contains(id)) continue;
            if(!q.isEmpty() && !id.toLowerCase().contains(q)) continue;
            String slot = "#List["+row+"]";
            boolean isOwned = owned.contains(id);
            
            cmd.append("#List", "Pages/GpMenuRow.ui");
            // Owned entries get a trailing "  *" marker.
            cmd.set(slot+" #Name.Text", id + (isOwned ? "  *" : ""));
            
            cmd.append(slot+" #PrevSlot", "Pages/BasicTextButton.ui");
            cmd.set(slot+" #PrevSlot[0].TextSpans", Message.raw("Preview"));
            events.addEventBinding(CustomUIEventBindingType.Activating, slot+" #PrevSlot[0]",
                EventData.of("Action","preview").append("Particle", id), false);
            
            // Unowned entries offer Buy; owned body entries offer Wear and owned block entries
            // offer Place. The button's Action decides which handler runs.
            String actLabel, actAction;
            if(!isOwned) { actLabel="Buy"; actAction="buy"; }
            else if(isBody) { actLabel="Wear"; actAction="wear"; }
            else { actLabel="Place"; actAction="place"; }
            cmd.append(slot+" #ActSlot", "Pages/BasicTextButton.ui");
            cmd.set(slot+" #ActSlot[0].TextSpans", Message.raw(actLabel));
            events.addEventBinding(CustomUIEventBindingType.Activating, slot+" #ActSlot[0]",
                EventData.of("Action",actAction).append("Particle", id), false);
            row++;
        }
        // When nothing matches, a placeholder row with no buttons is shown, and its text depends
        // on whether the owned filter is on.
        if(row==0)
        {
            cmd.append("#List", "Pages/GpMenuRow.ui");
            cmd.set("#List[0] #Name.Text", filter.equals("mine") ? "(nothing in your collection yet)" : "(nothing found)");
        }
        
        // The remove buttons are cleared and re-appended on every build so each stays at [0] with
        // one binding.
        cmd.clear("#RemoveNearSlot"); cmd.clear("#RemoveAllSlot");
        cmd.append("#RemoveNearSlot","Pages/BasicTextButton.ui"); cmd.set("#RemoveNearSlot[0].TextSpans", Message.raw("Remove nearest"));
        events.addEventBinding(CustomUIEventBindingType.Activating,"#RemoveNearSlot[0]", EventData.of("Action","removeNear"),false);
        cmd.append("#RemoveAllSlot","Pages/BasicTextButton.ui");  cmd.set("#RemoveAllSlot[0].TextSpans", Message.raw("Remove all mine"));
        events.addEventBinding(CustomUIEventBindingType.Activating,"#RemoveAllSlot[0]", EventData.of("Action","removeAll"),false);
    }
    
    private void tabBtn(UICommandBuilder cmd, UIEventBuilder events, String slot, String label, String action, boolean on)
    {
        cmd.clear(slot);
        cmd.append(slot, "Pages/BasicTextButton.ui");
        // The active tab or filter is marked by wrapping its label, for example "> Body <".
        cmd.set(slot+"[0].TextSpans", Message.raw(on ? "> "+label+" <" : label));
        events.addEventBinding(CustomUIEventBindingType.Activating, slot+"[0]", EventData.of("Action", action), false);
    }
    
    private void refresh()
    {
        try {
            UICommandBuilder cmd = new UICommandBuilder();
            UIEventBuilder ev = new UIEventBuilder();
            buildContent(cmd, ev); sendUpdate(cmd, ev, false);
        } catch(Exception ignored) {}
    }
    
    @Override
    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, GpEventData data)
    {
        if(data==null) return;
        String a = data.action==null? "" : data.action;
        // Only tab, filter, search and wear refresh here. Buy, remove-nearest and remove-all
        // refresh inside their own methods, and preview and place do not refresh at all.
        switch(a)
        {
            case "tabBody":   tab="body";  refresh(); break;
            case "tabBlock":  tab="block"; refresh(); break;
            case "filterAll":  filter="all";  refresh(); break;
            case "filterMine": filter="mine"; refresh(); break;
            case "search":     search = data.search==null?"":data.search; refresh(); break;
            case "preview":  doPreview(data.particle); break;
            case "buy":      doBuy(ref, store, data.particle); break;
            case "wear":     doWear(data.particle); refresh(); break;
            case "place":    doPlace(data.particle); break;
            case "removeNear": doRemoveNear(ref, store); break;
            case "removeAll":  doRemoveAll(); break;
        }
    }
    
    private void doPreview(String particle)
    {
        if(particle==null||particle.isEmpty()) return;
        // The preview lasts 3600000 ms, one hour, unless another preview replaces it first or the
        // page closes.
        long until = System.currentTimeMillis() + 3600000L;
        if(tab.equals("body"))
        {
            Particles.EffectConfig cfg = new Particles.EffectConfig();
            cfg.particleId = particle; cfg.scale = (float)Particles.CONFIG.bodyScale;
            Particles.Preview pv = new Particles.Preview();
            // Body previews use mode 1 at bodyScale, without any anchor.
            pv.cfg=cfg; pv.mode=1; pv.untilMs=until;
            Particles.PREVIEWS.put(uuid, pv);
            // Third-person so the particles on the player are visible.
            setThirdPerson(true);
            msg("Preview on you: "+particle+"  (switched to third-person)");
        }
        else
        {
            Particles.EffectConfig cfg = Particles.blockDefault(particle);
            Particles.Preview pv = new Particles.Preview();
            pv.cfg=cfg; pv.untilMs=until;
            // A block preview takes mode 2 and the anchor coordinates only when an anchor exists;
            // otherwise the mode stays at the Preview default.
            if(anchor!=null && anchorWorld!=null)
            {
                pv.mode=2; pv.abx=anchor[0]; pv.aby=anchor[1]; pv.abz=anchor[2]; pv.aworld=anchorWorld;
            }
            Particles.PREVIEWS.put(uuid, pv);
            // The block tab switches the camera back to the custom view in case an earlier body
            // preview set third person.
            setThirdPerson(false);
            msg("Preview: "+particle+(anchor!=null?"  (on the block in front)":""));
        }
    }
    
    /** Switch the camera to third-person, or back to the custom view. */
    private void setThirdPerson(boolean thirdPerson)
    {
        try {
            SetServerCamera pkt;
            // Third person, or the custom view, is sent straight to the client as a
            // SetServerCamera packet; a failure to send is ignored.
            if(thirdPerson)
                pkt = new SetServerCamera(ClientCameraView.ThirdPerson, false, null);
            else
                pkt = new SetServerCamera(ClientCameraView.Custom, false, null);
            playerRef.getPacketHandler().writeNoCache(pkt);
        } catch(Exception ignored) {}
    }
    
    private void doBuy(Ref<EntityStore> ref, Store<EntityStore> store, String particle)
    {
        if(particle==null) return;
        boolean isBody = tab.equals("body");
        LinkedHashSet<String> owned = isBody ? Particles.ownedBody(uuid) : Particles.ownedBlock(uuid);
        List<String> source = isBody ? Particles.CONFIG.curatedParticles : Particles.CONFIG.blockParticles;
        // Only ids listed in the current tab's source can be bought, so an id sent from the other
        // tab or from outside the list is refused.
        if(!source.contains(particle)) { msg("Not in the menu."); return; }
        if(owned.contains(particle)) { msg("Already owned."); refresh(); return; }
        
        if(!Particles.isOp(playerRef))
        {
            Player p = store.getComponent(ref, Player.getComponentType());
            // Non-op players must have a Player component and pass the tokenCost charge. On
            // failure nothing is added to the owned set.
            if(p==null || !Particles.charge(p, Particles.CONFIG.tokenCost))
            { msg("You need "+Particles.CONFIG.tokenCost+"x "+Particles.CONFIG.paymentItemId+"."); return; }
        }
        // Adds the id to the set returned by ownedBody or ownedBlock, then persists.
        owned.add(particle); Particles.save();
        // The token count is re-read after the charge so the refreshed status shows the new
        // balance.
        computeTokens(store, ref);
        msg("Bought: "+particle+(isBody?"   -> Wear it":"   -> Place it"));
        refresh();
    }
    
    private void doWear(String particle)
    {
        if(particle==null) return;
        if(!Particles.ownedBody(uuid).contains(particle)) { msg("You don't own that."); return; }
        Particles.EffectConfig cfg = new Particles.EffectConfig();
        cfg.particleId = particle; cfg.name = particle; cfg.owner = uuid;
        cfg.scale = (float)Particles.CONFIG.bodyScale;
        // Body gallery = ONE worn effect at a time.
        CopyOnWriteArrayList<Particles.ActiveEffect> list = Particles.PLAYER_ACTIVE.computeIfAbsent(uuid, k -> new CopyOnWriteArrayList<>());
        // Clearing before adding leaves exactly one worn effect afterwards, whatever the player
        // wore before.
        list.clear();
        Particles.ActiveEffect eff = new Particles.ActiveEffect();
        eff.target=Particles.TARGET_PLAYER; eff.owner=uuid; eff.ownerName=safeName(); eff.playerUuid=uuid; eff.cfg=cfg;
        list.add(eff);
        Particles.save();
        msg("Now wearing: "+particle);
    }
    
    private void doPlace(String particle)
    {
        if(particle==null) return;
        LinkedHashSet<String> owned = Particles.ownedBlock(uuid);
        if(!owned.contains(particle)) { msg("You don't own that."); return; }
        // Placement needs the anchor captured at build time; without one the player is told to
        // reopen the menu while looking at a block.
        if(anchor==null||anchorWorld==null)
        { msg("Look at a block before opening the menu, then Place - or use /gpa place at the block."); return; }
        // The block limit is checked before the ownership test on the target block below.
        if(Particles.blockActiveCount(uuid) >= Particles.CONFIG.maxActiveOnBlock)
        { msg("Block limit reached ("+Particles.CONFIG.maxActiveOnBlock+"). /gpa remove one first."); return; }
        
        Particles.EffectConfig cfg = Particles.blockDefault(particle);
        cfg.owner = uuid;
        Particles.ActiveEffect eff = new Particles.ActiveEffect();
        eff.target=Particles.TARGET_BLOCK; eff.owner=uuid; eff.ownerName=safeName(); eff.world=anchorWorld;
        eff.bx=anchor[0]; eff.by=anchor[1]; eff.bz=anchor[2]; eff.cfg=cfg;
        // Effects are stored under a key built from the world and block coordinates; another
        // player's effect on that block is kept.
        Particles.ActiveEffect old = Particles.BLOCK_ACTIVE.get(Particles.bkey(eff.world,eff.bx,eff.by,eff.bz));
        // The same player's existing effect on this block is replaced by the put below, while
        // another player's effect blocks the placement.
        if(old!=null && !uuid.equals(old.owner)) { msg("Another player's effect is on that block."); return; }
        Particles.BLOCK_ACTIVE.put(Particles.bkey(eff.world,eff.bx,eff.by,eff.bz), eff);
        Particles.save();
        msg("Placed: "+particle+" at ("+anchor[0]+","+anchor[1]+","+anchor[2]+").  Look at it + /gpa tune to adjust.");
    }
    
    private void doRemoveNear(Ref<EntityStore> ref, Store<EntityStore> store)
    {
        try {
            TransformComponent tf = store.getComponent(ref, TransformComponent.getComponentType());
            World world = store.getExternalData().getWorld();
            if(tf==null||world==null) return;
            Vector3d pos = tf.getPosition();
            // Finds the nearest block effect to the player's position in this world; the op flag
            // is passed along to removeNearestBlock. A null result means nothing was removed.
            String n = Particles.removeNearestBlock(world.getName(), pos.x(), pos.y(), pos.z(), uuid, Particles.isOp(playerRef));
            msg(n!=null ? "Removed nearest: "+n : "No block effect nearby.");
        } catch(Exception ignored) {}
        // The list is refreshed even if the removal threw.
        refresh();
    }
    
    private void doRemoveAll()
    {
        // Returns how many effects were removed, and that count is shown to the player.
        int n = Particles.removeAllOf(uuid, true);
        msg("Removed "+n+" of your effect(s)."); refresh();
    }
    
    /**
     * Returns null instead of propagating a failure, so the effect is still created without a
     * name.
     */
    private String safeName(){ try{ return playerRef.getUsername(); }catch(Exception e){ return null; } }
    
    @Override
    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store)
    {
        // Closing removes any preview and always resets the camera to the custom view, undoing a
        // third-person switch.
        Particles.PREVIEWS.remove(uuid);
        setThirdPerson(false);
    }
    private void msg(String s){ try{ if(playerRef!=null) playerRef.sendMessage(Message.raw(s)); }catch(Exception ignored){} }
}
/**
 * Live tuning of one placed block effect, looked up by its BLOCK_ACTIVE key. Every slider change
 * is written to that effect's config and persisted at once, and only op players get the size
 * slider.
 */
public static class GpTunePage extends InteractiveCustomUIPage<GpEventData>
{
    private final PlayerRef playerRef;
    private final String uuid;
    /**
     * The BLOCK_ACTIVE key of the effect being tuned. It is looked up again on every event, so
     * removal elsewhere is noticed.
     */
    private final String key;
    private final boolean op;
    
    public GpTunePage(PlayerRef playerRef, String key, boolean op)
    {
        super(playerRef, CustomPageLifetime.CanDismiss, GpEventData.CODEC);
        this.playerRef = playerRef;
        this.key = key;
        this.op = op;
        this.uuid = playerRef.getUuid()!=null ? playerRef.getUuid().toString() : "";
    }
    
    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder events, Store<EntityStore> store)
    {
        cmd.append("Pages/GpTunePage.ui");
        // Size is OP-only.
        if(!op) cmd.remove("#SizeRow");
        
        if(op) bindSlider(events, "#TuSize", "size");
        bindSlider(events, "#TuHeight", "height");
        bindSlider(events, "#TuOffX", "offx");
        bindSlider(events, "#TuOffZ", "offz");
        bindSlider(events, "#TuYaw", "yaw");
        bindSlider(events, "#TuPitch", "pitch");
        bindSlider(events, "#TuRoll", "roll");
        
        cmd.append("#TuResetSlot","Pages/BasicTextButton.ui");
        cmd.set("#TuResetSlot[0].TextSpans", Message.raw("Reset"));
        events.addEventBinding(CustomUIEventBindingType.Activating,"#TuResetSlot[0]", EventData.of("Action","reset"),false);
        
        applyValues(cmd);
    }
    
    private void bindSlider(UIEventBuilder events, String id, String action)
    {
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, id,
            EventData.of("Action", action).append("@Val", id+".Value"), false);
    }
    
    private void applyValues(UICommandBuilder cmd)
    {
        Particles.ActiveEffect eff = Particles.BLOCK_ACTIVE.get(key);
        // If the effect was removed, the page shows that and sets no slider values.
        if(eff==null || eff.cfg==null) { cmd.set("#TuName.Text","(effect gone)"); cmd.set("#TuInfo.Text","It was removed."); return; }
        Particles.EffectConfig c = eff.cfg;
        cmd.set("#TuName.Text", c.particleId);
        cmd.set("#TuInfo.Text", op ? "drag to adjust (size, position, rotation)" : "drag to adjust position & rotation");
        if(op) cmd.set("#TuSize.Value", Math.round(c.scale*100f));
        cmd.set("#TuHeight.Value", (int)Math.round(c.heightOffset*100));
        cmd.set("#TuOffX.Value", (int)Math.round(c.offsetX*100));
        cmd.set("#TuOffZ.Value", (int)Math.round(c.offsetZ*100));
        cmd.set("#TuYaw.Value", Math.round(c.yaw));
        cmd.set("#TuPitch.Value", Math.round(c.pitch));
        cmd.set("#TuRoll.Value", Math.round(c.roll));
    }
    
    private void refresh()
    {
        try {
            UICommandBuilder cmd = new UICommandBuilder();
            applyValues(cmd);
            sendUpdate(cmd, null, false);
        } catch(Exception ignored) {}
    }
    
    @Override
    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, GpEventData data)
    {
        if(data==null) return;
        Particles.ActiveEffect eff = Particles.BLOCK_ACTIVE.get(key);
        if(eff==null||eff.cfg==null) { msg("That effect is gone."); return; }
        Particles.EffectConfig c = eff.cfg;
        String a = data.action==null?"":data.action;
        switch(a)
        {
            // Size events are ignored unless op, even if one arrives. The size and position edits
            // are clamped, while rotation edits are stored as sent.
            case "size":   if(op){ c.scale = data.value/100f; Particles.clampBlock(c); Particles.save(); } break;
            case "height": c.heightOffset = data.value/100.0; Particles.clampBlock(c); Particles.save(); break;
            case "offx":   c.offsetX = data.value/100.0; Particles.clampBlock(c); Particles.save(); break;
            case "offz":   c.offsetZ = data.value/100.0; Particles.clampBlock(c); Particles.save(); break;
            case "yaw":    c.yaw = data.value; Particles.save(); break;
            case "pitch":  c.pitch = data.value; Particles.save(); break;
            case "roll":   c.roll = data.value; Particles.save(); break;
            case "reset":
                // Reset replaces the whole config object with the particle's default, then pushes
                // its values to the sliders, since no slider produced the change.
                eff.cfg = Particles.blockDefault(c.particleId); Particles.save(); refresh(); msg("Reset to default."); break;
            default: break;
        }
    }
    
    private void msg(String s){ try{ if(playerRef!=null) playerRef.sendMessage(Message.raw(s)); }catch(Exception ignored){} }
}
}
