/*
 * Registers a server plugin that sells, wears, places and tunes particle effects through the /gpa
 * command. setup hands the plugin to Particles, then registers the three Particles systems, the
 * command tree and a disconnect listener. Each subcommand resolves the caller's UUID string and
 * reads or mutates the shared Particles maps and CONFIG. Most mutating subcommands call
 * Particles.save afterwards. Operator-only subcommands check Particles.isOp inside execute,
 * because every command is registered with requireNoPermission. The try, next, prev, like, weiter
 * and goto subcommands share a per-player cursor into Particles.CANDIDATES that is kept in
 * TRY_INDEX, TRYING and TRY_LAST.
 */
package de.fenmenex.particles;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import de.fenmenex.particles.Particles.ActiveEffect;
import de.fenmenex.particles.Particles.EffectConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3i;

public class FenmenexParticles extends JavaPlugin {
    public FenmenexParticles(@Nonnull JavaPluginInit init) { super(init); }

    /**
     * Particles.init receives this plugin before any system, command or listener is registered.
     */
    @Override protected void setup() {
        Particles.init(this);
        getEntityStoreRegistry().registerSystem(new Particles.TickSystem());
        getEntityStoreRegistry().registerSystem(new Particles.CraftSystem());
        getEntityStoreRegistry().registerSystem(new Particles.BreakSystem());
        getCommandRegistry().registerCommand(new Root(this));
        // Beim Ausloggen den Preview-Eintrag des Spielers entfernen
        getEventRegistry().registerGlobal(PlayerDisconnectEvent.class, this::onPlayerDisconnect);
    }

    /**
     * Drops the disconnecting player's entry from Particles.PREVIEWS, keyed by the UUID string as
     * uid produces it. A missing player reference or UUID ends the handler early. Any exception is
     * swallowed, so a failure here is not passed back to the event dispatch.
     */
    private void onPlayerDisconnect(PlayerDisconnectEvent e) {
        try {
            PlayerRef pr = e.getPlayerRef();
            if (pr == null || pr.getUuid() == null) return;
            Particles.PREVIEWS.remove(pr.getUuid().toString());
        } catch (Exception ignored) {}
    }

    @Override protected void start() { }
    @Override protected void shutdown() { }

    /**
     * Returns the player's UUID as a string, or null when there is none or the lookup throws. Most
     * callers treat null as "do nothing" and return without a message.
     */
    static String uid(PlayerRef pr) { try { return pr.getUuid() != null ? pr.getUuid().toString() : null; } catch (Exception e) { return null; } }
    /**
     * Returns the username, or null if the lookup throws; the result is stored as ownerName on new
     * effects.
     */
    static String uname(PlayerRef pr) { try { return pr.getUsername(); } catch (Exception e) { return null; } }

    /**
     * Opens the main GpMenuPage. If the entity has no Player component, it prints the help text
     * instead. If opening the page throws, the exception message is sent to the player together
     * with a pointer to /gpa help.
     */
    static void openMenu(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef pr) {
        Player p = store.getComponent(ref, Player.getComponentType());
        if (p == null) { help(ctx); return; }
        try {
            p.getPageManager().openCustomPage(ref, store, new ParticlePages.GpMenuPage(pr));
        } catch (Exception e) {
            ctx.sendMessage(Message.raw("Could not open the menu (" + e.getMessage() + "). Use /gpa help."));
        }
    }

    /**
     * Prints the fixed command summary, one chat message per line; it lists commands by hand and
     * is not built from the registered subcommands.
     */
    static void help(CommandContext ctx) {
        ctx.sendMessage(Message.raw("=== FenmenexParticles ==="));
        ctx.sendMessage(Message.raw("/gpa  ->  open the menu (shop + your collection, body & block)"));
        ctx.sendMessage(Message.raw("Adjust a placed block effect: look at it + /gpa tune   (sliders)"));
        ctx.sendMessage(Message.raw("Remove: /gpa remove (nearest) | /gpa removeall (all yours) | or break the block"));
        ctx.sendMessage(Message.raw("OP: /gpa removeplayer <name> | /gpa blockstudio | /gpa size <n> | /gpa token | /gpa reload"));
    }

    /**
     * Sends a header with the count, then the names joined by ", ". The text is flushed as its own
     * message whenever the buffer passes 180 characters, so long lists arrive in several chat
     * lines. Each chunk ends on a whole name, so one chunk can run past 180 by at most one name.
     */
    static void listParticles(CommandContext ctx, String title, List<String> list) {
        ctx.sendMessage(Message.raw(title + " (" + list.size() + "):"));
        if (list.isEmpty()) { ctx.sendMessage(Message.raw("(empty)")); return; }
        StringBuilder b = new StringBuilder();
        for (String s : list) {
            if (b.length() > 0) b.append(", ");
            b.append(s);
            // Example: if the buffer holds 175 characters and the next name is 10 long, the buffer
            // becomes 175 + 2 + 10 = 187. It is sent and cleared, so the next chunk starts without
            // a leading comma.
            if (b.length() > 180) { ctx.sendMessage(Message.raw(b.toString())); b.setLength(0); }
        }
        if (b.length() > 0) ctx.sendMessage(Message.raw(b.toString()));
    }

    /**
     * Resolves a typed name against a list. A case-insensitive exact match wins first; otherwise a
     * case-insensitive substring match is accepted only if exactly one entry contains the query.
     * Ambiguity and null input both give null. Example with [Fire, Firework, Smoke]: "fire"
     * returns Fire by exact match, "ire" matches two entries and returns null, "smo" returns
     * Smoke.
     */
    static String matchIn(List<String> list, String q) {
        if (q == null) return null; q = q.trim();
        for (String s : list) if (s.equalsIgnoreCase(q)) return s;
        String hit = null;
        // The second hit returns null at once, so an ambiguous query never picks the first of
        // several candidates.
        for (String s : list) if (s.toLowerCase().contains(q.toLowerCase())) { if (hit != null) return null; hit = s; }
        return hit;
    }

    /**
     * Finds the placed block effect on the block the player is looking at, up to 6 units away. It
     * uses the same bkey of world name and block coordinates that PlaceSub stores under. It
     * returns null when nothing is targeted, no effect sits there, or the lookup throws.
     */
    static ActiveEffect lookedBlock(Ref<EntityStore> ref, Store<EntityStore> store, World world) {
        try {
            Vector3i t = TargetUtil.getTargetBlock(ref, 6.0, store);
            if (t == null) return null;
            return Particles.BLOCK_ACTIVE.get(Particles.bkey(world.getName(), t.x, t.y, t.z));
        } catch (Exception e) { return null; }
    }

    /* ============================== Commands ============================== */

    public static class Root extends AbstractPlayerCommand {
        /**
         * Every subcommand below also calls requireNoPermission, so all players can reach every
         * command. Operator-only behaviour is enforced by the Particles.isOp checks inside each
         * execute.
         */
        public Root(FenmenexParticles pl) {
            super("gpa", "FenmenexParticles - particle effects for body & blocks");
            this.requireNoPermission();
            addSubCommand(new HelpSub());
            addSubCommand(new MenuSub());
            addSubCommand(new BodyMenuSub());
            addSubCommand(new BlockMenuSub());
            addSubCommand(new MyBodySub());
            addSubCommand(new MyBlockSub());
            addSubCommand(new BuyBodySub());
            addSubCommand(new BuyBlockSub());
            addSubCommand(new WearSub());
            addSubCommand(new UnwearSub());
            addSubCommand(new PlaceSub());
            addSubCommand(new RemoveSub());
            addSubCommand(new RemoveAllSub());
            addSubCommand(new RemovePlayerSub());
            addSubCommand(new TuneSub());
            addSubCommand(new SizeSub());
            addSubCommand(new MoveSub());
            addSubCommand(new TurnSub());
            addSubCommand(new SetDefaultSub());
            addSubCommand(new BlockStudioSub());
            addSubCommand(new StudioSub());
            addSubCommand(new TokenSub());
            addSubCommand(new ReloadSub());
            addSubCommand(new ReviewSub());
            addSubCommand(new ReviewResetSub());
            addSubCommand(new TrySub());
            addSubCommand(new NextSub());
            addSubCommand(new PrevSub());
            addSubCommand(new LikeSub());
            addSubCommand(new WeiterSub());
            addSubCommand(new StopSub());
            addSubCommand(new UseFavsSub());
            addSubCommand(new GotoSub());
        }
        /**
         * Bare /gpa without a subcommand opens the same menu as /gpa menu.
         */
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World world) { openMenu(ctx, store, ref, pr); }
    }

    public static class HelpSub extends AbstractPlayerCommand {
        public HelpSub() { super("help", "Show the commands"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) { help(ctx); }
    }

    /* ---- Menu ---- */
    public static class MenuSub extends AbstractPlayerCommand {
        public MenuSub() { super("menu", "Open the particle menu (shop + your collection)"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) { openMenu(ctx, store, ref, pr); }
    }
    public static class BodyMenuSub extends AbstractPlayerCommand {
        public BodyMenuSub() { super("bodymenu", "List body effects you can buy"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) { listParticles(ctx, "Body menu", Particles.CONFIG.curatedParticles); }
    }
    public static class BlockMenuSub extends AbstractPlayerCommand {
        public BlockMenuSub() { super("blockmenu", "List block effects you can buy"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) { listParticles(ctx, "Block menu", Particles.CONFIG.blockParticles); }
    }
    public static class MyBodySub extends AbstractPlayerCommand {
        public MyBodySub() { super("mybody", "Body effects you own"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            String u = uid(pr); if (u == null) return;
            // The owned collection is copied into a new list before listing.
            listParticles(ctx, "Your body effects", new ArrayList<>(Particles.ownedBody(u)));
        }
    }
    public static class MyBlockSub extends AbstractPlayerCommand {
        public MyBlockSub() { super("myblock", "Block effects you own"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            String u = uid(pr); if (u == null) return;
            listParticles(ctx, "Your block effects", new ArrayList<>(Particles.ownedBlock(u)));
        }
    }

    /* ---- Buy ---- */
    public static class BuyBodySub extends AbstractPlayerCommand {
        private final RequiredArg<String> particleArg = withRequiredArg("particle", "particle", ArgTypes.STRING);
        public BuyBodySub() { super("buybody", "Buy a body effect (costs a token)"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            String u = uid(pr); if (u == null) return;
            // Names are resolved against the shop list, so a partial name works when it is unique,
            // and the stored name is the list's spelling.
            String match = matchIn(Particles.CONFIG.curatedParticles, particleArg.get(ctx));
            if (match == null) { ctx.sendMessage(Message.raw("Not in the body menu. /gpa bodymenu")); return; }
            // Ownership is checked before charging, so a player is never charged for an effect
            // they already have.
            if (Particles.ownedBody(u).contains(match)) { ctx.sendMessage(Message.raw("You already own " + match + ". /gpa wear " + match)); return; }
            Player p = store.getComponent(ref, Player.getComponentType()); if (p == null) return;
            // Operators skip payment. For everyone else, charge must succeed with CONFIG.tokenCost
            // items, otherwise the purchase stops before anything is granted.
            if (!Particles.isOp(pr) && !Particles.charge(p, Particles.CONFIG.tokenCost)) {
                ctx.sendMessage(Message.raw("Need " + Particles.CONFIG.tokenCost + "x " + Particles.CONFIG.paymentItemId + ".")); return;
            }
            // The name is added to the collection returned by ownedBody, and save is called right
            // after so the purchase is persisted.
            Particles.ownedBody(u).add(match); Particles.save();
            ctx.sendMessage(Message.raw("Bought body effect " + match + ". Wear it: /gpa wear " + match));
        }
    }
    public static class BuyBlockSub extends AbstractPlayerCommand {
        private final RequiredArg<String> particleArg = withRequiredArg("particle", "particle", ArgTypes.STRING);
        public BuyBlockSub() { super("buyblock", "Buy a block effect (costs a token)"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            String u = uid(pr); if (u == null) return;
            // Same flow as BuyBodySub, but it resolves against the block shop list and grants into
            // ownedBlock.
            String match = matchIn(Particles.CONFIG.blockParticles, particleArg.get(ctx));
            if (match == null) { ctx.sendMessage(Message.raw("Not in the block menu. /gpa blockmenu")); return; }
            if (Particles.ownedBlock(u).contains(match)) { ctx.sendMessage(Message.raw("You already own " + match + ". /gpa place " + match)); return; }
            Player p = store.getComponent(ref, Player.getComponentType()); if (p == null) return;
            if (!Particles.isOp(pr) && !Particles.charge(p, Particles.CONFIG.tokenCost)) {
                ctx.sendMessage(Message.raw("Need " + Particles.CONFIG.tokenCost + "x " + Particles.CONFIG.paymentItemId + ".")); return;
            }
            Particles.ownedBlock(u).add(match); Particles.save();
            ctx.sendMessage(Message.raw("Bought block effect " + match + ". Look at a block + /gpa place " + match));
        }
    }

    /* ---- Wear (body) ---- */
    public static class WearSub extends AbstractPlayerCommand {
        private final RequiredArg<String> particleArg = withRequiredArg("particle", "particle", ArgTypes.STRING);
        public WearSub() { super("wear", "Wear an owned body effect (replaces the current one)"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            String u = uid(pr); if (u == null) return;
            // Only owned body effects can be worn; the name is matched against a copy of the owned
            // collection.
            String match = matchIn(new ArrayList<>(Particles.ownedBody(u)), particleArg.get(ctx));
            if (match == null) { ctx.sendMessage(Message.raw("You don't own that body effect. /gpa buybody <particle>")); return; }
            // A fresh config is built from the name, and its scale comes from CONFIG.bodyScale,
            // narrowed from double to float. No per-player tuning is carried over from an earlier
            // wear.
            EffectConfig c = new EffectConfig(); c.particleId = match; c.name = match; c.owner = u;
            c.scale = (float) Particles.CONFIG.bodyScale;
            // computeIfAbsent creates the per-player list on first use. Clearing it right after
            // keeps at most one worn body effect per player, so wearing replaces rather than adds.
            CopyOnWriteArrayList<ActiveEffect> list = Particles.PLAYER_ACTIVE.computeIfAbsent(u, x -> new CopyOnWriteArrayList<>());
            list.clear();
            // TARGET_PLAYER marks a body effect that follows the player; placed block effects use
            // TARGET_BLOCK and carry world and block coordinates instead.
            ActiveEffect ae = new ActiveEffect(); ae.target = Particles.TARGET_PLAYER; ae.owner = u; ae.ownerName = uname(pr); ae.playerUuid = u; ae.cfg = c;
            list.add(ae);
            Particles.save();
            ctx.sendMessage(Message.raw("Now wearing " + match + "."));
        }
    }
    public static class UnwearSub extends AbstractPlayerCommand {
        public UnwearSub() { super("unwear", "Remove your body effect"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            String u = uid(pr); if (u == null) return;
            // With no list yet there is nothing to clear, but the command still saves and reports
            // success.
            CopyOnWriteArrayList<ActiveEffect> list = Particles.PLAYER_ACTIVE.get(u);
            if (list != null) list.clear();
            Particles.save();
            ctx.sendMessage(Message.raw("Body effect removed."));
        }
    }

    /* ---- Place (block) ---- */
    public static class PlaceSub extends AbstractPlayerCommand {
        private final RequiredArg<String> particleArg = withRequiredArg("particle", "particle", ArgTypes.STRING);
        public PlaceSub() { super("place", "Place an owned block effect on the block you look at"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            String u = uid(pr); if (u == null) return;
            // Only effects the player owns can be placed; ownership is checked before the limit
            // and the target block.
            String match = matchIn(new ArrayList<>(Particles.ownedBlock(u)), particleArg.get(ctx));
            if (match == null) { ctx.sendMessage(Message.raw("You don't own that block effect. /gpa buyblock <particle>")); return; }
            // The limit is checked against blockActiveCount before the target block is examined.
            // At the limit the command therefore refuses even when it would only replace one of
            // the player's own placements.
            if (Particles.blockActiveCount(u) >= Particles.CONFIG.maxActiveOnBlock) {
                ctx.sendMessage(Message.raw("Block limit reached (" + Particles.CONFIG.maxActiveOnBlock + "). /gpa remove one first.")); return;
            }
            // A throw from the target lookup is treated the same as looking at nothing.
            Vector3i t; try { t = TargetUtil.getTargetBlock(ref, 6.0, store); } catch (Exception e) { t = null; }
            if (t == null) { ctx.sendMessage(Message.raw("Look at a block within 6 blocks.")); return; }
            // blockDefault supplies the starting config for this particle, which SetDefaultSub and
            // the block studio can shape through BLOCK_PRESETS. The owner is then set to the
            // placing player.
            EffectConfig c = Particles.blockDefault(match); c.owner = u;
            ActiveEffect ae = new ActiveEffect(); ae.target = Particles.TARGET_BLOCK; ae.owner = u; ae.ownerName = uname(pr);
            ae.world = w.getName(); ae.bx = t.x; ae.by = t.y; ae.bz = t.z; ae.cfg = c;
            // Placements are keyed by world and block position, so placing on a block that already
            // holds the player's own effect replaces it; another player's effect is kept.
            ActiveEffect old = Particles.BLOCK_ACTIVE.get(Particles.bkey(ae.world, ae.bx, ae.by, ae.bz));
            if (old != null && !u.equals(old.owner)) { ctx.sendMessage(Message.raw("Another player's effect is on that block.")); return; }
            Particles.BLOCK_ACTIVE.put(Particles.bkey(ae.world, ae.bx, ae.by, ae.bz), ae);
            Particles.save();
            ctx.sendMessage(Message.raw("Placed " + match + " above (" + t.x + "," + t.y + "," + t.z + "). Look at it + /gpa tune to adjust."));
        }
    }

    /* ---- Remove ---- */
    public static class RemoveSub extends AbstractPlayerCommand {
        public RemoveSub() { super("remove", "Remove your nearest block effect (OP: nearest of anyone)"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            String u = uid(pr); if (u == null) return;
            TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
            if (t == null) return;
            Vector3d pp = t.getPosition();
            // Removes by distance from the player's own position, not by the block being looked
            // at. The OP flag lets operators remove the nearest effect of any owner, and the
            // method returns the removed effect's description or null.
            String removed = Particles.removeNearestBlock(w.getName(), pp.x(), pp.y(), pp.z(), u, Particles.isOp(pr));
            ctx.sendMessage(Message.raw(removed != null ? "Removed nearest: " + removed : "No block effect nearby."));
        }
    }
    public static class RemoveAllSub extends AbstractPlayerCommand {
        public RemoveAllSub() { super("removeall", "Remove ALL your effects (block placements + body)"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            String u = uid(pr); if (u == null) return;
            // The true argument is passed to removeAllOf, and the returned count is shown; the
            // description says both block placements and the body effect are removed.
            ctx.sendMessage(Message.raw("Removed " + Particles.removeAllOf(u, true) + " of your effect(s)."));
        }
    }
    public static class RemovePlayerSub extends AbstractPlayerCommand {
        private final RequiredArg<String> playerArg = withRequiredArg("player", "player name", ArgTypes.STRING);
        public RemovePlayerSub() { super("removeplayer", "(OP) remove ALL effects of a player by name"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            if (!Particles.isOp(pr)) { ctx.sendMessage(Message.raw("OP only.")); return; }
            String name = playerArg.get(ctx);
            // Matches by player name, so it also works while the target player is offline; the
            // count comes from removeAllOfName.
            ctx.sendMessage(Message.raw("Removed " + Particles.removeAllOfName(name) + " effect(s) of " + name + "."));
        }
    }

    /* ---- Tune / Size / Move / Turn ---- */
    public static class TuneSub extends AbstractPlayerCommand {
        public TuneSub() { super("tune", "Adjust your nearest block effect (sliders)"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            String u = uid(pr); if (u == null) return;
            TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType()); if (t == null) return;
            Vector3d pp = t.getPosition();
            // Like RemoveSub, this finds the nearest effect around the player's position, so the
            // player must stand near it. The returned key is handed to GpTunePage, which edits the
            // effect under that key.
            String key = Particles.findNearestBlockKey(w.getName(), pp.x(), pp.y(), pp.z(), u, Particles.isOp(pr));
            if (key == null) { ctx.sendMessage(Message.raw("No block effect of yours nearby - stand next to it.")); return; }
            Player p = store.getComponent(ref, Player.getComponentType()); if (p == null) return;
            try {
                p.getPageManager().openCustomPage(ref, store, new ParticlePages.GpTunePage(pr, key, Particles.isOp(pr)));
            } catch (Exception e) { ctx.sendMessage(Message.raw("Could not open the adjuster (" + e.getMessage() + ").")); }
        }
    }
    public static class SizeSub extends AbstractPlayerCommand {
        private final RequiredArg<String> sizeArg = withRequiredArg("n", "size", ArgTypes.STRING);
        public SizeSub() { super("size", "Set the size of the block effect you look at"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            String u = uid(pr);
            // Size, move and turn act on the looked-at block rather than the nearest one. The
            // owner or an operator may edit it.
            ActiveEffect ae = lookedBlock(ref, store, w);
            if (ae == null) { ctx.sendMessage(Message.raw("Look at a placed block effect.")); return; }
            if (!u.equals(ae.owner) && !Particles.isOp(pr)) { ctx.sendMessage(Message.raw("Not yours.")); return; }
            // Non-operators may resize only when CONFIG.allowPlayerResize is set; position and
            // rotation stay editable either way.
            if (!Particles.isOp(pr) && !Particles.CONFIG.allowPlayerResize) { ctx.sendMessage(Message.raw("The size is fixed - you can change position and rotation.")); return; }
            try {
                // parseFloat throws before the assignment on bad input, so the scale stays
                // unchanged. clampBlock then pulls an out-of-range value into the blockMinScale to
                // blockMaxScale range shown in the reply.
                ae.cfg.scale = Float.parseFloat(sizeArg.get(ctx));
                Particles.clampBlock(ae.cfg); Particles.save();
                ctx.sendMessage(Message.raw("Size = " + ae.cfg.scale + "  (range " + Particles.CONFIG.blockMinScale + "-" + Particles.CONFIG.blockMaxScale + ")"));
            } catch (Exception e) { ctx.sendMessage(Message.raw("Not a number.")); }
        }
    }
    public static class MoveSub extends AbstractPlayerCommand {
        private final RequiredArg<String> dxArg = withRequiredArg("dx", "x", ArgTypes.STRING);
        private final RequiredArg<String> dyArg = withRequiredArg("dy", "y", ArgTypes.STRING);
        private final RequiredArg<String> dzArg = withRequiredArg("dz", "z", ArgTypes.STRING);
        public MoveSub() { super("move", "Nudge the block effect: dx dy dz"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            String u = uid(pr);
            ActiveEffect ae = lookedBlock(ref, store, w);
            if (ae == null) { ctx.sendMessage(Message.raw("Look at a placed block effect.")); return; }
            if (!u.equals(ae.owner) && !Particles.isOp(pr)) { ctx.sendMessage(Message.raw("Not yours.")); return; }
            try {
                // Offsets add to the current values, so the command nudges the effect rather than
                // setting a position. All three are parsed before any is added and clampBlock limits
                // them to the configured maximum.
                double dx = Double.parseDouble(dxArg.get(ctx)), dy = Double.parseDouble(dyArg.get(ctx)), dz = Double.parseDouble(dzArg.get(ctx));
                ae.cfg.offsetX += dx;
                ae.cfg.heightOffset += dy;
                ae.cfg.offsetZ += dz;
                Particles.clampBlock(ae.cfg); Particles.save();
                ctx.sendMessage(Message.raw("Offset = (" + round(ae.cfg.offsetX) + ", " + round(ae.cfg.heightOffset) + ", " + round(ae.cfg.offsetZ) + ")  (max +-" + Particles.CONFIG.blockMaxOffset + ")"));
            } catch (Exception e) { ctx.sendMessage(Message.raw("Use numbers: /gpa move 0 0.5 0")); }
        }
    }
    /**
     * Rounds to two decimals for display only. Examples: 0.456 becomes 45.6, rounds to 46 and
     * shows as 0.46; -0.125 becomes -12.5, which Math.round takes to -12, so it shows as -0.12.
     */
    static String round(double d) { return String.valueOf(Math.round(d * 100) / 100.0); }
    public static class TurnSub extends AbstractPlayerCommand {
        private final RequiredArg<String> yawArg = withRequiredArg("yaw", "yaw degrees", ArgTypes.STRING);
        public TurnSub() { super("turn", "Set the yaw rotation of the block effect you look at"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            String u = uid(pr);
            ActiveEffect ae = lookedBlock(ref, store, w);
            if (ae == null) { ctx.sendMessage(Message.raw("Look at a placed block effect.")); return; }
            if (!u.equals(ae.owner) && !Particles.isOp(pr)) { ctx.sendMessage(Message.raw("Not yours.")); return; }
            // Unlike size and offset, the yaw is stored exactly as parsed, with no clampBlock
            // call.
            try { ae.cfg.yaw = Float.parseFloat(yawArg.get(ctx)); Particles.save(); ctx.sendMessage(Message.raw("Yaw = " + ae.cfg.yaw)); }
            catch (Exception e) { ctx.sendMessage(Message.raw("Not a number.")); }
        }
    }
    public static class SetDefaultSub extends AbstractPlayerCommand {
        public SetDefaultSub() { super("setdefault", "(OP) save the looked-at placement as this particle's block default"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            if (!Particles.isOp(pr)) { ctx.sendMessage(Message.raw("OP only.")); return; }
            ActiveEffect ae = lookedBlock(ref, store, w);
            if (ae == null) { ctx.sendMessage(Message.raw("Look at a placed block effect.")); return; }
            // The placement's config is copied, and on the copy the owner is cleared and the name
            // set to the particle id. The live placement is not changed, and the copy is not tied
            // to any player.
            EffectConfig c = ae.cfg.copy(); c.owner = null; c.name = ae.cfg.particleId;
            // Presets are keyed by particle id, so a later setdefault for the same particle
            // overwrites the earlier one. They are persisted separately from placements through
            // savePresets.
            Particles.BLOCK_PRESETS.put(ae.cfg.particleId, c); Particles.savePresets();
            ctx.sendMessage(Message.raw("Default for " + ae.cfg.particleId + " saved (new placements start from it)."));
        }
    }

    /* ---- Block studio (OP) ---- */
    public static class BlockStudioSub extends AbstractPlayerCommand {
        public BlockStudioSub() { super("blockstudio", "(OP) open the slider studio to set block-effect defaults"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            if (!Particles.isOp(pr)) { ctx.sendMessage(Message.raw("OP only.")); return; }
            Player p = store.getComponent(ref, Player.getComponentType()); if (p == null) return;
            // The page is not opened when studioPool is empty.
            if (Particles.studioPool().isEmpty()) { ctx.sendMessage(Message.raw("No block particles to tune.")); return; }
            ctx.sendMessage(Message.raw("Look at the block the effect should sit above, then the window opens (looking at the sky = a few blocks in front of you)."));
            try { p.getPageManager().openCustomPage(ref, store, new ParticlePages.BlockStudioPage(pr)); }
            catch (Exception e) { ctx.sendMessage(Message.raw("Could not open studio (" + e.getMessage() + ").")); }
        }
    }

    /* ---- Particle studio ---- */
    public static class StudioSub extends AbstractPlayerCommand {
        public StudioSub() { super("studio", "Open the particle studio (preview free, apply costs tokens)"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            Player p = store.getComponent(ref, Player.getComponentType()); if (p == null) return;
            // No operator check here: any player can open the studio, and the page gets the plugin
            // instance from Particles.PLUGIN.
            try { p.getPageManager().openCustomPage(ref, store, new ParticlePages.StudioPage(pr, Particles.PLUGIN)); }
            catch (Exception e) { ctx.sendMessage(Message.raw("Could not open studio (" + e.getMessage() + ").")); }
        }
    }

    /* ---- Token / Reload ---- */
    public static class TokenSub extends AbstractPlayerCommand {
        public TokenSub() { super("token", "(OP) give yourself 16 particle tokens"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            if (!Particles.isOp(pr)) { ctx.sendMessage(Message.raw("OP only.")); return; }
            // The Player lookup serves only as a presence check; the items are given through the
            // static giveItem with ref and store.
            Player p = store.getComponent(ref, Player.getComponentType()); if (p == null) return;
            // Gives 16 of the configured payment item, the same item that charge takes when
            // players buy effects.
            Player.giveItem(new ItemStack(Particles.CONFIG.paymentItemId, 16), ref, store);
            ctx.sendMessage(Message.raw("Gave 16x " + Particles.CONFIG.paymentItemId + "."));
        }
    }
    public static class ReloadSub extends AbstractPlayerCommand {
        public ReloadSub() { super("reload", "(OP) reload config.json"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            if (!Particles.isOp(pr)) { ctx.sendMessage(Message.raw("OP only.")); return; }
            // The reply's prefix depends on Particles.configUnreadable. The current CONFIG values
            // are printed in both cases.
            Particles.loadConfig();
            ctx.sendMessage(Message.raw((Particles.configUnreadable ? "config.json could not be read; kept the running config." : "Reloaded.") + " body=" + Particles.CONFIG.curatedParticles.size()
                + " block=" + Particles.CONFIG.blockParticles.size() + " token=" + Particles.CONFIG.tokenCost
                + " blockCap=" + Particles.CONFIG.maxActiveOnBlock + " scale[" + Particles.CONFIG.blockMinScale + "-" + Particles.CONFIG.blockMaxScale + "]"
                + " maxOffset=" + Particles.CONFIG.blockMaxOffset));
        }
    }

    /* ---- Review / Try (same trial flow) ---- */
    public static class ReviewSub extends AbstractPlayerCommand {
        public ReviewSub() { super("review", "(OP) review the particle pool and like the good ones"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            if (!Particles.isOp(pr)) { ctx.sendMessage(Message.raw("OP only.")); return; }
            Player p = store.getComponent(ref, Player.getComponentType()); if (p == null) return;
            // Review needs a loaded candidate list; the page also receives the plugin from
            // Particles.PLUGIN.
            if (Particles.CANDIDATES.isEmpty()) { ctx.sendMessage(Message.raw("No candidate list loaded.")); return; }
            try { p.getPageManager().openCustomPage(ref, store, new ParticlePages.ReviewPage(pr, Particles.PLUGIN)); }
            catch (Exception e) { ctx.sendMessage(Message.raw("Could not open review (" + e.getMessage() + ").")); }
        }
    }
    public static class ReviewResetSub extends AbstractPlayerCommand {
        public ReviewResetSub() { super("reviewreset", "(OP) restart the particle review/try from the top"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            if (!Particles.isOp(pr)) { ctx.sendMessage(Message.raw("OP only.")); return; }
            // Resets the shared reviewIndex and the liked collection, then persists them.
            // Per-player TRY_INDEX positions are not touched, so /gpa try resumes where each
            // player left off.
            Particles.reviewIndex = 0; Particles.LIKED.clear(); Particles.saveReview();
            ctx.sendMessage(Message.raw("Review reset (" + Particles.CANDIDATES.size() + " candidates). Use /gpa try."));
        }
    }
    /**
     * Shows the caller's current trial position 1-based, so TRY_INDEX 0 appears as "1 / N". When
     * tryName gives no name, only the index is reported. A "[liked]" marker is added when the name
     * is already in LIKED.
     */
    static void sendTry(CommandContext ctx, String u) {
        String name = Particles.tryName(u);
        if (name == null) { ctx.sendMessage(Message.raw("Index " + (Particles.tryIndex(u) + 1) + " of " + Particles.CANDIDATES.size() + " - nothing here.")); return; }
        ctx.sendMessage(Message.raw((Particles.tryIndex(u) + 1) + " / " + Particles.CANDIDATES.size() + ":  " + name
            + (Particles.LIKED.contains(name) ? "   [liked]" : "")));
    }
    public static class TrySub extends AbstractPlayerCommand {
        public TrySub() { super("try", "(OP) wear pool particles one by one on yourself"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            if (!Particles.isOp(pr)) { ctx.sendMessage(Message.raw("OP only.")); return; }
            String u = uid(pr); if (u == null) return;
            if (Particles.CANDIDATES.isEmpty()) { ctx.sendMessage(Message.raw("No particle list loaded.")); return; }
            // TRYING turns the trial on for this player. The index is set to 0 only when absent,
            // so a repeated /gpa try continues from the stored position instead of restarting.
            Particles.TRYING.put(u, true); if (Particles.TRY_INDEX.get(u) == null) Particles.TRY_INDEX.put(u, 0);
            // Every command that changes the trial state or cursor also removes TRY_LAST for the
            // player.
            Particles.TRY_LAST.remove(u);
            ctx.sendMessage(Message.raw("Trying ON you. /gpa like | weiter | prev | stop | goto <n>. Go third-person to see yourself."));
            sendTry(ctx, u);
        }
    }
    public static class NextSub extends AbstractPlayerCommand {
        public NextSub() { super("next", "Next trial particle"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            if (!Particles.isOp(pr)) { ctx.sendMessage(Message.raw("OP only.")); return; }
            String u = uid(pr); if (u == null) return;
            Particles.TRYING.put(u, true);
            // The cursor advances by one and is capped at the last candidate. Example with 10
            // candidates: index 9 stays at 9. The inner max(0, size - 1) keeps the cap at 0 when
            // the list is empty.
            Particles.TRY_INDEX.put(u, Math.min(Math.max(0, Particles.CANDIDATES.size() - 1), Particles.tryIndex(u) + 1));
            Particles.TRY_LAST.remove(u); sendTry(ctx, u);
        }
    }
    public static class PrevSub extends AbstractPlayerCommand {
        public PrevSub() { super("prev", "Previous trial particle"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            if (!Particles.isOp(pr)) { ctx.sendMessage(Message.raw("OP only.")); return; }
            String u = uid(pr); if (u == null) return;
            // The cursor steps back by one and stops at 0; it also turns TRYING back on.
            Particles.TRYING.put(u, true); Particles.TRY_INDEX.put(u, Math.max(0, Particles.tryIndex(u) - 1));
            Particles.TRY_LAST.remove(u); sendTry(ctx, u);
        }
    }
    public static class LikeSub extends AbstractPlayerCommand {
        public LikeSub() { super("like", "(OP) like the current trial particle + next"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            if (!Particles.isOp(pr)) { ctx.sendMessage(Message.raw("OP only.")); return; }
            // Without a current trial name nothing is liked and no message is sent.
            String u = uid(pr); String name = Particles.tryName(u); if (name == null) return;
            // The name is added to LIKED and saved before advancing, so the like survives even if
            // the next step fails. Liking the same name twice calls add again.
            Particles.LIKED.add(name); Particles.saveReview();
            // After a like, the cursor advances with the same capped step as NextSub.
            Particles.TRYING.put(u, true); Particles.TRY_INDEX.put(u, Math.min(Math.max(0, Particles.CANDIDATES.size() - 1), Particles.tryIndex(u) + 1));
            Particles.TRY_LAST.remove(u);
            ctx.sendMessage(Message.raw("Liked " + name + "  (" + Particles.LIKED.size() + " total)."));
            sendTry(ctx, u);
        }
    }
    public static class WeiterSub extends AbstractPlayerCommand {
        public WeiterSub() { super("weiter", "Junk -> next trial particle"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            if (!Particles.isOp(pr)) { ctx.sendMessage(Message.raw("OP only.")); return; }
            String u = uid(pr); if (u == null) return;
            Particles.TRYING.put(u, true);
            // Identical to NextSub: the cursor moves on without recording anything for the current
            // candidate.
            Particles.TRY_INDEX.put(u, Math.min(Math.max(0, Particles.CANDIDATES.size() - 1), Particles.tryIndex(u) + 1));
            Particles.TRY_LAST.remove(u); sendTry(ctx, u);
        }
    }
    public static class StopSub extends AbstractPlayerCommand {
        public StopSub() { super("stop", "Stop trying particles on yourself"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            // Only the TRYING flag is set to false. The cursor in TRY_INDEX is kept for the next
            // /gpa try, and no operator check is needed to stop.
            String u = uid(pr); if (u != null) Particles.TRYING.put(u, false);
            ctx.sendMessage(Message.raw("Stopped trying."));
        }
    }
    public static class UseFavsSub extends AbstractPlayerCommand {
        public UseFavsSub() { super("usefavs", "(OP) commit: liked -> body menu, all reviewed -> block menu"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            if (!Particles.isOp(pr)) { ctx.sendMessage(Message.raw("OP only.")); return; }
            // An empty LIKED collection aborts the commit, so the body menu is never replaced with
            // an empty list.
            if (Particles.LIKED.isEmpty()) { ctx.sendMessage(Message.raw("Nothing liked yet.")); return; }
            // Both shop lists are replaced with copies: the body menu gets the liked names and the
            // block menu gets every candidate. writeConfig then persists the change.
            Particles.CONFIG.curatedParticles = new ArrayList<>(Particles.LIKED);
            Particles.CONFIG.blockParticles = new ArrayList<>(Particles.CANDIDATES);
            Particles.writeConfig();
            ctx.sendMessage(Message.raw("Committed. Body menu: " + Particles.CONFIG.curatedParticles.size()
                + "  |  Block menu: " + Particles.CONFIG.blockParticles.size() + "."));
        }
    }
    public static class GotoSub extends AbstractPlayerCommand {
        private final RequiredArg<String> numberArg = withRequiredArg("n", "number", ArgTypes.STRING);
        public GotoSub() { super("goto", "(OP) jump the trial to number N"); this.requireNoPermission(); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World w) {
            if (!Particles.isOp(pr)) { ctx.sendMessage(Message.raw("OP only.")); return; }
            String u = uid(pr); if (u == null) return;
            try {
                // The number is trimmed and parsed as an int; bad input lands in the catch and is
                // reported as "Not a number."
                int n = Integer.parseInt(numberArg.get(ctx).trim());
                // The 1-based input is clamped to [1, size] and stored 0-based. Example with 50
                // candidates: "0" becomes 1 and index 0, "75" becomes 50 and index 49. With no
                // candidates the clamp still gives 1, so the index is 0.
                n = Math.max(1, Math.min(Particles.CANDIDATES.size(), n));
                Particles.TRY_INDEX.put(u, n - 1); Particles.TRYING.put(u, true); Particles.TRY_LAST.remove(u);
                sendTry(ctx, u);
            } catch (Exception e) { ctx.sendMessage(Message.raw("Not a number.")); }
        }
    }
}
