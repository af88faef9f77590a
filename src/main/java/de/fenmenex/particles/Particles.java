/*
 * Keeps a particle-effect feature's state in static fields and drives it from server systems. init
 * must run first: it sets PLUGIN, whose data directory every file method resolves, then loads
 * config.json, data.json, review.json, presets.json and the shipped defaults. Effect templates are
 * kept per owner, and active effects are tied either to a player uuid or to a block position. A
 * ticking system reads the shared maps for each player entity and sends spawn packets to every
 * player in that world. Two event systems block token crafts and drop the effect of a broken
 * block. Changes are written back through save, which skips output that has not changed.
 */
package de.fenmenex.particles;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.Direction;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.packets.world.SpawnParticleSystem;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Static-only holder. The state is shared between command code and tick threads, so most maps are
 * ConcurrentHashMap and per-entry emit timestamps are volatile.
 */
public final class Particles {

    // ===== state ----------------------------------------------------------
    static FenmenexParticles PLUGIN;
    /**
     * One pretty-printing Gson handles every JSON file here. Gson instances are thread-safe, so
     * the shared static is fine across systems.
     */
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Values of ActiveEffect.target. load sets them from the list an entry was read from, not from
     * the stored value.
     */
    static final int TARGET_PLAYER = 0, TARGET_BLOCK = 1;

    // ===== config ---------------------------------------------------------
    public static final class Config {
        /**
         * Item id that charge counts and removes. loadConfig restores the default when it is null
         * or empty.
         */
        public String paymentItemId = "Fenmenex_Particle_Token";
        /**
         * Negative values are reset to 1 on load. Zero is kept, and charge treats any amount of 0
         * or less as free.
         */
        public int paymentAmount = 1;
        /** false = CraftSystem bricht jeden Craft ab, dessen Outputs den Token enthalten. */
        public Boolean recipeEnabled = Boolean.TRUE;
        /**
         * Only negatives are reset to 10, so 0 survives normalization.
         */
        public int maxActiveOnPlayer = 10;
        public int maxActiveOnBlock = 10;
        /**
         * Minimum gap between two emissions of the same block effect. Values under 200 are reset
         * to 1000 rather than raised to 200.
         */
        public int emitIntervalMs = 1000;
        /**
         * Default packet duration used by the five-argument emit (previews, trial, studio, block
         * effects).
         */
        public float emitDuration = 1.3f;
        /**
         * Per-effect gap for body effects. Body effects also use bodyEmitDuration rather than
         * emitDuration.
         */
        public int bodyEmitIntervalMs = 100;
        public float bodyEmitDuration = 0.3f;
        /**
         * Forced to 12 when zero or negative.
         */
        public int previewSeconds = 12;
        /**
         * TickSystem squares this value: 32 gives 1024, which is compared against the squared
         * distance to each block centre.
         */
        public int blockActivationRadius = 32;
        /**
         * Used only by preview mode 0: offsets along the player's forward and sideways vectors,
         * derived from yaw.
         */
        public double previewForward = 3.5, previewLeft = 2.2;
        /**
         * A single throttle shared by previews, the trial candidate and the studio anchor. Values
         * under 100 are reset to 300.
         */
        public int previewIntervalMs = 300;
        public double reviewScale = 1.5;
        /**
         * Scale of the trial particle built in tick. Values of zero or less are reset to 1.0.
         */
        public double trialScale = 1.0;
        /**
         * Height above the player's feet at which the trial particle is emitted.
         */
        public double trialCenterY = 1.0;
        public int tokenCost = 1;
        public int bodyMax = 1;
        public double bodyScale = 1.0;
        /** seededDefaults: mitgelieferte Defaults wurden bereits einmal eingespielt. */
        public boolean seededDefaults = false, allowPlayerResize = false;
        /**
         * Bounds read by clampBlock on every block template. loadConfig does not normalize them.
         */
        public double blockMinScale = 0.1, blockMaxScale = 2.0, blockMaxOffset = 2.0;
        /**
         * Body menu. Matched case-insensitively by inBodyMenu and isCurated. init fills it from
         * DEFAULT_PARTICLES when it is still empty after loading and seeding.
         */
        public List<String> curatedParticles = new ArrayList<>();
        /**
         * Block menu. When it is non-empty, it also replaces CANDIDATES as the studio pool.
         */
        public List<String> blockParticles = new ArrayList<>();
    }
    /**
     * loadConfig swaps the whole object. The field is volatile so tick threads pick up the new
     * instance.
     */
    static volatile Config CONFIG = new Config();

    /** Fallback fuer das Body-Menue, wenn curatedParticles nach dem Laden leer ist. */
    static final String[] DEFAULT_PARTICLES = {
            "Aura_Sphere", "Aura_Heal",
            "Dance_Lights", "Dance_Lights2", "Dance_Lights3",
            "Dust_Sparkles", "Dust_Sparkles_Fine", "Dust_Sparkles_Light",
            "Block_Gem_Sparks",
            "Firework_GS", "Firework_Mix2", "Firework_Mix3", "Firework_Mix4", "Cinematic_Fireworks_Red_XL",
            "Effect_Fire", "Candle_Fire", "Campfire_New_GS",
            "Butterflies_GS", "Fireflies_GS",
            "Jungle_Flower_Sparks",
            "BubbleStream_Underwater", "Bubbles_Breathing", "Water_Bubble_Stream", "Corrupted_Bubbles",
            "MagicPortal_Default", "MagicPortal_Fire",
            "Magic_Sparks_GS", "Magic_Sparks_Heavy_GS",
            "Test_Mage_Orb",
            "Portal_Purple", "Portal_Round_Blue",
            "Weapon_Frost_Mist",
            "Example_Growing_Sphere", "Example_Growing_Disk",
            "Block_Top_Glow", "Earth_Brazier_Glow"
    };

    // ===== data -----------------------------------------------------------
    /** cfg = Vorlage (ohne Blockposition), die Instanzen stehen als ActiveEffect in BLOCK_ACTIVE / PLAYER_ACTIVE. */
    public static final class EffectConfig {
        /**
         * owner is the outer SAVED key and name the inner one, lower-cased on load.
         */
        String name, owner;
        String particleId = "Aura_Sphere";
        /**
         * null or empty means no color. An unparsable value also ends up as no color in emit.
         */
        String colorHex = null;
        /**
         * yaw, pitch and roll go straight into the packet's Direction. Scale goes in unchanged
         * unless clampBlock has bounded it.
         */
        float scale = 1.0f, yaw = 0.0f, pitch = 0.0f, roll = 0.0f;
        /**
         * Added to each base height: +1.0 for body effects, +1.5 above a block.
         */
        double heightOffset = 0.0;
        /** Seitliche Verschiebung. Bei Blocks per clampBlock auf ±blockMaxOffset begrenzt. */
        double offsetX = 0.0, offsetZ = 0.0;

        /**
         * Field-by-field copy. Every field is a String or a primitive, so changing the copy, for
         * example clamping it, leaves the source preset untouched.
         */
        EffectConfig copy() {
            EffectConfig c = new EffectConfig();
            c.name = name; c.owner = owner; c.particleId = particleId; c.colorHex = colorHex;
            c.scale = scale; c.yaw = yaw; c.pitch = pitch; c.roll = roll; c.heightOffset = heightOffset;
            c.offsetX = offsetX; c.offsetZ = offsetZ;
            return c;
        }
    }

    /** Body: playerUuid gesetzt. Block: world+bx/by/bz gesetzt. */
    public static final class ActiveEffect {
        /**
         * Per-instance template. Emission reads its offsets, scale and color on every tick.
         */
        EffectConfig cfg;
        int target;
        /** owner = Besitzer-Kennung, ownerName = Name; removeAllOfName matcht auf ownerName. */
        String owner, ownerName;
        /**
         * Key into PLAYER_ACTIVE when data.json is reloaded. Entries without it are dropped.
         */
        String playerUuid;
        /**
         * World name plus block coordinates. bkey builds the BLOCK_ACTIVE key from them, and
         * effects are emitted relative to the block centre.
         */
        String world; int bx, by, bz;
        /** nur zur Laufzeit, wird nicht gespeichert. */
        transient volatile long lastEmitMs;
    }

    /** Vorschau. mode: 0 = vor dem Spieler, 1 = am Spieler, 2 = ueber dem Anker-Block. */
    static final class Preview {
        /**
         * untilMs is an absolute wall-clock expiry. lastEmitMs starts at 0, so the first tick
         * after creation emits at once.
         */
        EffectConfig cfg; long untilMs; volatile long lastEmitMs;
        /**
         * Anchor fields are read only in mode 2, and only while the player is in the world named
         * by aworld.
         */
        int mode = 0; int abx, aby, abz; String aworld;
    }

    /**
     * owner → (lower-cased name → template). The inner key makes template names unique per owner,
     * ignoring case.
     */
    static final ConcurrentHashMap<String, ConcurrentHashMap<String, EffectConfig>> SAVED = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lists, so the tick loop can iterate while removeAllOf or removeAllOfName
     * change the list without an exception.
     */
    static final ConcurrentHashMap<String, CopyOnWriteArrayList<ActiveEffect>> PLAYER_ACTIVE = new ConcurrentHashMap<>();
    /**
     * Keyed by bkey, so each block position holds at most one effect, and a put replaces the
     * previous one.
     */
    static final ConcurrentHashMap<String, ActiveEffect> BLOCK_ACTIVE = new ConcurrentHashMap<>();
    static final ConcurrentHashMap<String, EffectConfig> BUILDERS = new ConcurrentHashMap<>();
    /**
     * Keyed by player uuid string; tick drops an entry once untilMs has passed.
     */
    static final ConcurrentHashMap<String, Preview> PREVIEWS = new ConcurrentHashMap<>();

    /**
     * Flat snapshot of the maps as written to data.json. load rebuilds the keyed maps from these
     * lists.
     */
    public static final class SaveFile {
        List<EffectConfig> saved = new ArrayList<>();
        List<ActiveEffect> playerActive = new ArrayList<>();
        List<ActiveEffect> blockActive = new ArrayList<>();
        /**
         * Sets are written as lists and turned back into LinkedHashSet on load, which keeps
         * insertion order.
         */
        Map<String, List<String>> ownedBody = new HashMap<>(); // uuid -> freigeschaltete IDs
        Map<String, List<String>> ownedBlock = new HashMap<>();
        /**
         * save never fills this list. load still merges it into BLOCK_PRESETS before presets.json
         * is applied.
         */
        List<EffectConfig> blockPresets = new ArrayList<>(); // wird nur noch gelesen (Migration)
    }

    /** Inhalt von presets.json. */
    public static final class PresetFile {
        List<EffectConfig> blockPresets = new ArrayList<>();
    }

    /**
     * Position key, for example bkey("w", 1, -2, 3) gives "w:1:-2:3". Used by load and by
     * BreakSystem.
     */
    static String bkey(String w, int x, int y, int z) { return w + ":" + x + ":" + y + ":" + z; }

    // ===== config io ------------------------------------------------------

    /** Laedt Config, Daten und Kandidaten; eine leere Body-Liste faellt auf DEFAULT_PARTICLES zurueck. */
    static void init(FenmenexParticles p) {
        // Order matters. Config comes first so later steps see the normalized values. Presets must
        // be loaded before seeding checks whether BLOCK_PRESETS is empty. Migration runs last, so
        // seeded presets reach presets.json when that file is still missing.
        PLUGIN = p;
        loadConfig(); load(); loadCandidates(); applyDefaultsIfNeeded(); migratePresetsIfNeeded();
        // Last fallback for when neither config.json nor the shipped defaults supplied a body
        // list.
        if (CONFIG.curatedParticles.isEmpty()) {
            CONFIG.curatedParticles = new ArrayList<>(Arrays.asList(DEFAULT_PARTICLES));
            writeConfig();
        }
    }

    /** shipped data for a fresh install: block presets + default picker lists. */
    static final class Defaults {
        List<String> bodyParticles = new ArrayList<>();
        List<String> blockParticles = new ArrayList<>();
        List<EffectConfig> blockPresets = new ArrayList<>();
    }

    /**
     * Reads the classpath resource. A missing resource, IO failure or parse failure yields null.
     */
    static Defaults loadShippedDefaults() {
        try (InputStream in = Particles.class.getResourceAsStream("/defaults.json")) {
            if (in == null) return null;
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return GSON.fromJson(json, Defaults.class);
        } catch (Exception e) { return null; }
    }

    /** One-time seed on fresh install (the seeded flag gates re-runs, so a cleaned list stays cleaned). */
    static synchronized void applyDefaultsIfNeeded() {
        // A null from loadShippedDefaults returns before the flag is set, so seeding is tried
        // again on the next start.
        if (CONFIG.seededDefaults) return;
        Defaults d = loadShippedDefaults();
        if (d == null) return;
        // Fills only empty lists, so lists an admin wrote into config.json are never overwritten.
        if (CONFIG.curatedParticles.isEmpty() && d.bodyParticles != null && !d.bodyParticles.isEmpty())
            CONFIG.curatedParticles = new ArrayList<>(d.bodyParticles);
        if (CONFIG.blockParticles.isEmpty() && d.blockParticles != null && !d.blockParticles.isEmpty())
            CONFIG.blockParticles = new ArrayList<>(d.blockParticles);
        if (BLOCK_PRESETS.isEmpty() && d.blockPresets != null) {
            // Entries are keyed by particleId and their name is forced to match it. A later
            // duplicate particleId replaces an earlier one.
            for (EffectConfig ec : d.blockPresets) if (ec != null && ec.particleId != null) { ec.name = ec.particleId; BLOCK_PRESETS.put(ec.particleId, ec); }
        }
        CONFIG.seededDefaults = true;
        // Persists the flag. save writes data.json only; the seeded presets reach presets.json
        // through migratePresetsIfNeeded.
        writeConfig(); save();
    }

    /** Set while config.json can't be read; writeConfig then leaves the file as the admin wrote it. */
    static volatile boolean configUnreadable = false;
    static synchronized void loadConfig() {
        // Cleared first, so a successful reload lets writeConfig write again.
        configUnreadable = false;
        try {
            Path p = PLUGIN.getDataDirectory().resolve("config.json");
            if (Files.exists(p)) {
                // A null result (empty file) keeps the current CONFIG; a parse or IO error keeps it
                // too, and the file is not written back until it reads again.
                Config c = GSON.fromJson(new String(Files.readAllBytes(p)), Config.class);
                // Missing keys keep the field initializers of the Config that Gson builds.
                // Explicit JSON nulls are repaired by the checks below.
                if (c != null) CONFIG = c;
            }
        } catch (Exception e) { configUnreadable = true; }
        // Normalization applies even when the file was unreadable, but then it only changes the
        // in-memory CONFIG.
        if (CONFIG.paymentItemId == null || CONFIG.paymentItemId.isEmpty()) CONFIG.paymentItemId = "Fenmenex_Particle_Token";
        if (CONFIG.paymentAmount < 0) CONFIG.paymentAmount = 1;
        if (CONFIG.recipeEnabled == null) CONFIG.recipeEnabled = Boolean.TRUE;
        if (CONFIG.maxActiveOnPlayer < 0) CONFIG.maxActiveOnPlayer = 10;
        if (CONFIG.maxActiveOnBlock < 0) CONFIG.maxActiveOnBlock = 10;
        // Out-of-range values go back to the default, not to the bound. For example, 150 becomes
        // 1000, not 200.
        if (CONFIG.emitIntervalMs < 200) CONFIG.emitIntervalMs = 1000;
        if (CONFIG.emitDuration <= 0) CONFIG.emitDuration = 1.3f;
        // unter 33ms zurueck auf den Default
        if (CONFIG.bodyEmitIntervalMs < 33) CONFIG.bodyEmitIntervalMs = 100;
        if (CONFIG.bodyEmitDuration <= 0) CONFIG.bodyEmitDuration = 0.3f;
        if (CONFIG.previewSeconds <= 0) CONFIG.previewSeconds = 12;
        if (CONFIG.blockActivationRadius <= 0) CONFIG.blockActivationRadius = 32;
        if (CONFIG.previewIntervalMs < 100) CONFIG.previewIntervalMs = 300;
        if (CONFIG.reviewScale <= 0) CONFIG.reviewScale = 1.5;
        if (CONFIG.trialScale <= 0) CONFIG.trialScale = 1.0;
        if (CONFIG.curatedParticles == null) CONFIG.curatedParticles = new ArrayList<>();
        if (CONFIG.blockParticles == null) CONFIG.blockParticles = new ArrayList<>();
        // Writes the normalized values back, unless configUnreadable is set.
        writeConfig(); // normalisierte Werte zurueckschreiben
    }
    static synchronized void writeConfig() {
        // Keeps a broken config.json as the admin wrote it instead of overwriting it with
        // defaults.
        if (configUnreadable) return;
        try { writeAtomic(PLUGIN.getDataDirectory().resolve("config.json"), GSON.toJson(CONFIG)); }
        catch (Exception ignored) {}
    }

    // ===== interactive review (liked list and progress persist in review.json) ==
    static final List<String> CANDIDATES = new ArrayList<>();
    /**
     * Position in CANDIDATES. A value equal to CANDIDATES.size() means the review has passed the
     * end.
     */
    static volatile int reviewIndex = 0;
    /**
     * Insertion-ordered set of liked candidate ids. It is saved as a list in review.json.
     */
    static final LinkedHashSet<String> LIKED = new LinkedHashSet<>();
    /**
     * JSON form of review.json. bIndex carries studioIndex.
     */
    static final class ReviewState { int index = 0; List<String> liked = new ArrayList<>(); int bIndex = 0; }
    /**
     * Per-uuid flag. tick emits the player's current trial candidate only while it is TRUE.
     */
    static final ConcurrentHashMap<String, Boolean> TRYING = new ConcurrentHashMap<>();
    static final ConcurrentHashMap<String, Integer> TRY_INDEX = new ConcurrentHashMap<>();
    static final ConcurrentHashMap<String, Long> TRY_LAST = new ConcurrentHashMap<>();
    /**
     * A missing entry reads as 0, the first candidate.
     */
    static int tryIndex(String uuid) { Integer v = TRY_INDEX.get(uuid); return v == null ? 0 : v; }
    /**
     * Returns null when the stored index lies outside CANDIDATES.
     */
    static String tryName(String uuid) { int i = tryIndex(uuid); return (i >= 0 && i < CANDIDATES.size()) ? CANDIDATES.get(i) : null; }
    static final ConcurrentHashMap<String, LinkedHashSet<String>> OWNED_BODY = new ConcurrentHashMap<>();
    static final ConcurrentHashMap<String, LinkedHashSet<String>> OWNED_BLOCK = new ConcurrentHashMap<>();
    /** Block-Bibliothek je particleId; blockDefault nimmt einen Eintrag als Vorlage. */
    static final ConcurrentHashMap<String, EffectConfig> BLOCK_PRESETS = new ConcurrentHashMap<>();
    /**
     * Creates and stores an empty set on first access, so callers can add to the result directly.
     */
    static LinkedHashSet<String> ownedBody(String u) { return OWNED_BODY.computeIfAbsent(u, k -> new LinkedHashSet<>()); }
    static LinkedHashSet<String> ownedBlock(String u) { return OWNED_BLOCK.computeIfAbsent(u, k -> new LinkedHashSet<>()); }

    // ===== Block-Studio: Partikel ueber einem Anker-Block vorschauen ===
    static final ConcurrentHashMap<String, Boolean> STUDIO = new ConcurrentHashMap<>();
    /**
     * Template emitted above the studio anchor. tick needs all three entries, STUDIO_CFG,
     * STUDIO_ANCHOR and STUDIO_WORLD, to emit.
     */
    static final ConcurrentHashMap<String, EffectConfig> STUDIO_CFG = new ConcurrentHashMap<>();
    /**
     * Block coordinates as {x, y, z}. tick reads indexes 0 to 2.
     */
    static final ConcurrentHashMap<String, int[]> STUDIO_ANCHOR = new ConcurrentHashMap<>();
    static final ConcurrentHashMap<String, String> STUDIO_WORLD = new ConcurrentHashMap<>();
    static final ConcurrentHashMap<String, Long> STUDIO_LAST = new ConcurrentHashMap<>();
    /**
     * A single global index, not per player. It indexes whichever list studioPool currently
     * returns.
     */
    static volatile int studioIndex = 0;
    /**
     * Falls back to CANDIDATES when blockParticles is null or empty. The same studioIndex then
     * points into a different list.
     */
    static List<String> studioPool() { return (CONFIG.blockParticles != null && !CONFIG.blockParticles.isEmpty()) ? CONFIG.blockParticles : CANDIDATES; }
    /**
     * Returns null when the index lies outside the pool, for example after the pool shrinks.
     */
    static String studioCurrent() { var pool = studioPool(); return (studioIndex >= 0 && studioIndex < pool.size()) ? pool.get(studioIndex) : null; }
    /**
     * Clears all five studio maps, so tick stops emitting for u at once.
     */
    static void studioStop(String u) { if (u == null) return; STUDIO.remove(u); STUDIO_CFG.remove(u); STUDIO_ANCHOR.remove(u); STUDIO_WORLD.remove(u); STUDIO_LAST.remove(u); }

    /**
     * Case-insensitive. A null id finds nothing, because equalsIgnoreCase(null) is false.
     */
    static boolean inBodyMenu(String id) { for (String c : CONFIG.curatedParticles) if (c.equalsIgnoreCase(id)) return true; return false; }
    static boolean inBlockMenu(String id) { for (String c : CONFIG.blockParticles) if (c.equalsIgnoreCase(id)) return true; return false; }
    /** Begrenzt Skala und Offsets auf die Block-Grenzen aus der Config. */
    static void clampBlock(EffectConfig c) {
        // Example with the defaults 0.1 and 2.0: a scale of 3.5 becomes 2.0 and a scale of 0.05
        // becomes 0.1.
        c.scale = (float) Math.max(CONFIG.blockMinScale, Math.min(CONFIG.blockMaxScale, c.scale));
        // A single limit covers both horizontal offsets and the height. With 2.0, an offsetX of -5
        // becomes -2.0.
        double lim = CONFIG.blockMaxOffset;
        c.offsetX = Math.max(-lim, Math.min(lim, c.offsetX));
        c.offsetZ = Math.max(-lim, Math.min(lim, c.offsetZ));
        c.heightOffset = Math.max(-lim, Math.min(lim, c.heightOffset));
    }

    /** Block-Vorlage fuer id: Kopie des Presets oder neue Config, danach geclampt. */
    static EffectConfig blockDefault(String id) {
        EffectConfig p = BLOCK_PRESETS.get(id);
        // Copies the preset so clamping and the name/id overwrite below leave the library entry
        // unchanged.
        EffectConfig cfg = (p != null) ? p.copy() : new EffectConfig();
        cfg.particleId = id; cfg.name = id;
        // A fresh config already starts at scale 1.0, so this only states the base for non-preset
        // ids.
        if (p == null) { cfg.scale = 1.0f; }   // Presets bringen ihre eigene Skala mit
        clampBlock(cfg);
        return cfg;
    }

    /** partikel für menu */
    static void loadCandidates() {
        // Reads the list only once. A second call would otherwise append duplicates.
        if (CANDIDATES.isEmpty()) {
            try (InputStream in = Particles.class.getResourceAsStream("/particle_candidates.txt")) {
                if (in != null) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    String line;
                    // Lines are trimmed and blank lines skipped, so each entry is a non-empty
                    // particle id.
                    while ((line = r.readLine()) != null) { String t = line.trim(); if (!t.isEmpty()) CANDIDATES.add(t); }
                }
            } catch (Exception ignored) {}
        }
        try {
            Path p = PLUGIN.getDataDirectory().resolve("review.json");
            if (Files.exists(p)) {
                ReviewState s = GSON.fromJson(new String(Files.readAllBytes(p)), ReviewState.class);
                // Negative stored indexes are raised to 0. Liked ids are added to LIKED rather
                // than replacing it.
                if (s != null) { reviewIndex = Math.max(0, s.index); studioIndex = Math.max(0, s.bIndex); if (s.liked != null) LIKED.addAll(s.liked); }
            }
        } catch (Exception ignored) {}
    }
    static synchronized void saveReview() {
        try {
            // Snapshot of the in-memory review state. It is written directly, without writeAtomic,
            // so no .tmp or .bak file is involved.
            ReviewState s = new ReviewState(); s.index = reviewIndex; s.liked = new ArrayList<>(LIKED); s.bIndex = studioIndex;
            Files.createDirectories(PLUGIN.getDataDirectory());
            Files.write(PLUGIN.getDataDirectory().resolve("review.json"), GSON.toJson(s).getBytes());
        } catch (Exception ignored) {}
    }
    static String reviewCurrent() { return (reviewIndex >= 0 && reviewIndex < CANDIDATES.size()) ? CANDIDATES.get(reviewIndex) : null; }
    /**
     * Stops at size(). With 3 candidates, index 2 advances to 3 and reviewCurrent returns null;
     * later calls stay at 3.
     */
    static void reviewAdvance() { reviewIndex = Math.min(CANDIDATES.size(), reviewIndex + 1); }
    static void reviewBack() { reviewIndex = Math.max(0, reviewIndex - 1); }

    static boolean isCurated(String id) {
        if (id == null) return false;
        for (String c : CONFIG.curatedParticles) if (id.equalsIgnoreCase(c)) return true;
        return false;
    }
    /** OP = Wildcard-Permission "*"; jeder Fehler zaehlt als kein OP. */
    static boolean isOp(PlayerRef ref) {
        // The wildcard permission stands for operator. Any exception counts as not an operator.
        try { return PermissionsModule.get().hasPermission(ref.getUuid(), "*"); }
        catch (Exception ignored) { return false; }
    }

    // ===== persistence ----------------------------------------------------
    private static volatile String lastDataJson = null;
    /**
     * Rebuilds the whole data.json snapshot from the live maps on each call. Synchronized, so
     * concurrent callers cannot interleave writes.
     */
    static synchronized void save() {
        try {
            SaveFile f = new SaveFile();
            for (ConcurrentHashMap<String, EffectConfig> m : SAVED.values()) f.saved.addAll(m.values());
            for (CopyOnWriteArrayList<ActiveEffect> l : PLAYER_ACTIVE.values()) f.playerActive.addAll(l);
            f.blockActive.addAll(BLOCK_ACTIVE.values());
            for (var e : OWNED_BODY.entrySet()) f.ownedBody.put(e.getKey(), new ArrayList<>(e.getValue()));
            for (var e : OWNED_BLOCK.entrySet()) f.ownedBlock.put(e.getKey(), new ArrayList<>(e.getValue()));
            String json = GSON.toJson(f);
            // Identical output skips the disk write. This keeps frequent save calls cheap.
            if (json.equals(lastDataJson)) return; // unveraendert, nicht neu schreiben
            writeAtomic(PLUGIN.getDataDirectory().resolve("data.json"), json);
            // Set only after a successful write, so a failed write is tried again on the next
            // call.
            lastDataJson = json;
        } catch (Exception ignored) {}
    }
    /** Schreibt die Block-Bibliothek in presets.json. */
    static synchronized void savePresets() {
        try {
            PresetFile f = new PresetFile();
            // Written separately from data.json, so the preset library survives even when
            // data.json is replaced.
            f.blockPresets.addAll(BLOCK_PRESETS.values());
            writeAtomic(PLUGIN.getDataDirectory().resolve("presets.json"), GSON.toJson(f));
        } catch (Exception ignored) {}
    }
    /** Laedt die Block-Bibliothek aus presets.json; Eintraege ersetzen gleichnamige aus data.json. */
    static void loadPresets() {
        try {
            Path p = PLUGIN.getDataDirectory().resolve("presets.json");
            if (!Files.exists(p)) return;
            PresetFile f = GSON.fromJson(new String(Files.readAllBytes(p), StandardCharsets.UTF_8), PresetFile.class);
            if (f == null || f.blockPresets == null) return;
            // Entries are keyed by particleId, so an entry here replaces a same-id preset loaded
            // from data.json.
            for (EffectConfig c : f.blockPresets) if (c != null && c.particleId != null) BLOCK_PRESETS.put(c.particleId, c);
        } catch (Exception ignored) {}
    }
    /** Einmalige Migration: existiert presets.json noch nicht, wird die (aus data.json geladene)
     *  Bibliothek dorthin geschrieben. */
    static synchronized void migratePresetsIfNeeded() {
        // Runs only while presets.json is absent. Once the file exists, the library is read from
        // it.
        if (Files.exists(PLUGIN.getDataDirectory().resolve("presets.json"))) return;
        if (!BLOCK_PRESETS.isEmpty()) savePresets();
    }
    /** Erst in .tmp schreiben, dann umbenennen; die vorherige Datei bleibt als .bak liegen. */
    static void writeAtomic(Path target, String json) throws IOException {
        // Creates the data directory on first write.
        Files.createDirectories(target.getParent());
        // For example, config.json gets config.json.tmp next to it. A crash during the write
        // leaves the target intact.
        Path tmp = target.resolveSibling(target.getFileName().toString() + ".tmp");
        // The .bak copy that follows is best effort. A failed copy does not stop the replace.
        Files.write(tmp, json.getBytes(StandardCharsets.UTF_8));
        // alte Datei als .bak sichern
        if (Files.exists(target))
            try { Files.copy(target, target.resolveSibling(target.getFileName().toString() + ".bak"),
                    StandardCopyOption.REPLACE_EXISTING); } catch (IOException ignored) {}
        // ohne Atomic-Move-Unterstuetzung normal ersetzen
        try {
            // An atomic rename, so readers see either the old file or the new one.
            Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // Fallback on file systems without atomic moves: a plain replace.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
    static void load() {
        try {
            Path p = PLUGIN.getDataDirectory().resolve("data.json");
            if (Files.exists(p)) {
                // Any exception skips the rest of the load, and the maps keep whatever was added
                // before it.
                SaveFile f = GSON.fromJson(new String(Files.readAllBytes(p)), SaveFile.class);
                if (f != null) {
                    if (f.saved != null) for (EffectConfig c : f.saved) {
                        // Templates without an owner or name can't be keyed and are dropped.
                        if (c == null || c.owner == null || c.name == null) continue;
                        // Lower-cased key. Two saved names that differ only in case collapse, and
                        // the later one wins.
                        SAVED.computeIfAbsent(c.owner, k -> new ConcurrentHashMap<>()).put(c.name.toLowerCase(), c);
                    }
                    if (f.playerActive != null) for (ActiveEffect a : f.playerActive) {
                        if (a == null || a.playerUuid == null || a.cfg == null) continue;
                        // Forces the kind from the list the entry came from, whatever value was
                        // stored.
                        a.target = TARGET_PLAYER;
                        PLAYER_ACTIVE.computeIfAbsent(a.playerUuid, k -> new CopyOnWriteArrayList<>()).add(a);
                    }
                    if (f.blockActive != null) for (ActiveEffect a : f.blockActive) {
                        if (a == null || a.world == null || a.cfg == null) continue;
                        a.target = TARGET_BLOCK;
                        // A later entry at the same position replaces an earlier one.
                        BLOCK_ACTIVE.put(bkey(a.world, a.bx, a.by, a.bz), a);
                    }
                    if (f.ownedBody != null) for (var e : f.ownedBody.entrySet()) OWNED_BODY.put(e.getKey(), new LinkedHashSet<>(e.getValue()));
                    if (f.ownedBlock != null) for (var e : f.ownedBlock.entrySet()) OWNED_BLOCK.put(e.getKey(), new LinkedHashSet<>(e.getValue()));
                    if (f.blockPresets != null) for (EffectConfig c : f.blockPresets) if (c != null && c.particleId != null) BLOCK_PRESETS.put(c.particleId, c);
                }
            }
            // Runs after data.json, so presets.json takes precedence. It is also reached when
            // data.json is absent.
            loadPresets(); // presets.json ersetzt gleichnamige Presets aus data.json
        } catch (Exception ignored) {}
    }

    // ===== emit -----------------------------------------------------------

    /** "#RRGGBB" -> Color. null wenn ungueltig. */
    static Color parseColor(String hex) {
        try {
            // Accepts both "#RRGGBB" and "RRGGBB". A null hex throws and returns null through the
            // catch.
            String h = hex.startsWith("#") ? hex.substring(1) : hex;
            if (h.length() != 6) return null;
            int r = Integer.parseInt(h.substring(0, 2), 16);
            int g = Integer.parseInt(h.substring(2, 4), 16);
            int b = Integer.parseInt(h.substring(4, 6), 16);
            // For example, "#FF8000" gives r 255, g 128, b 0. The byte casts store 255 as -1 and
            // 128 as -128, the same bits.
            return new Color((byte) r, (byte) g, (byte) b);
        } catch (Exception e) { return null; }
    }

    static void emit(World world, EffectConfig cfg, double x, double y, double z) {
        // Uses the block-effect duration. Body effects call the six-argument form with
        // bodyEmitDuration.
        emit(world, cfg, x, y, z, CONFIG.emitDuration);
    }

    static void emit(World world, EffectConfig cfg, double x, double y, double z, float duration) {
        // Templates without a particle id are skipped silently.
        if (world == null || cfg == null || cfg.particleId == null || cfg.particleId.isEmpty()) return;
        try {
            Position pos = new Position(x, y, z);
            Direction dir = new Direction(cfg.yaw, cfg.pitch, cfg.roll);
            Color color = (cfg.colorHex != null && !cfg.colorHex.isEmpty()) ? parseColor(cfg.colorHex) : null;
            // A single packet is built and sent to every player in the world, not only to the
            // owner.
            SpawnParticleSystem pkt = new SpawnParticleSystem(cfg.particleId, pos, dir, cfg.scale, color, duration);
            for (PlayerRef pr : world.getPlayerRefs()) {
                // A failure for one recipient doesn't stop delivery to the rest.
                try { pr.getPacketHandler().writeNoCache(pkt); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }

    // ===== inventory ------------------------------------------------------

    static boolean charge(Player player, int amount) {
        // Zero or negative amounts succeed without touching the inventory.
        if (amount <= 0) return true;
        try {
            Inventory inv = player.getInventory();
            if (inv == null) return false;
            CombinedItemContainer c = inv.getCombinedBackpackStorageHotbar();
            if (c == null) return false;
            String id = CONFIG.paymentItemId;
            short cap = c.getCapacity();
            int total = 0;
            // The first pass only counts, so nothing is removed unless the total covers the
            // amount.
            for (short i = 0; i < cap; i++) {
                ItemStack st = c.getItemStack(i);
                if (st == null || st.isEmpty()) continue;
                if (id.equals(st.getItemId())) total += st.getQuantity();
            }
            if (total < amount) return false;
            int rem = amount;
            // Takes from slots in index order. For example, amount 3 with stacks of 2 and 5 takes
            // 2 from the first and 1 from the second.
            for (short i = 0; i < cap && rem > 0; i++) {
                ItemStack st = c.getItemStack(i);
                if (st == null || st.isEmpty()) continue;
                if (!id.equals(st.getItemId())) continue;
                int take = Math.min(rem, st.getQuantity());
                // A slot whose removal throws is skipped without lowering rem, so the result is
                // false when the remaining slots cannot cover the amount.
                try { c.removeItemStackFromSlot(i, take); rem -= take; }
                catch (Exception ignored) {}
            }
            return rem <= 0;
        } catch (Exception e) { return false; }
    }

    /**
     * Same scan as charge, read-only. Any failure counts as 0.
     */
    static int countItem(Player player, String id) {
        try {
            Inventory inv = player.getInventory();
            if (inv == null) return 0;
            CombinedItemContainer c = inv.getCombinedBackpackStorageHotbar();
            if (c == null) return 0;
            short cap = c.getCapacity();
            int total = 0;
            for (short i = 0; i < cap; i++) {
                ItemStack st = c.getItemStack(i);
                if (st == null || st.isEmpty()) continue;
                if (id.equals(st.getItemId())) total += st.getQuantity();
            }
            return total;
        } catch (Exception e) { return 0; }
    }

    // ===== index helpers --------------------------------------------------
    static int playerActiveCount(String uuid) {
        CopyOnWriteArrayList<ActiveEffect> l = PLAYER_ACTIVE.get(uuid);
        // Counts the player's body effects. A player with no list counts as 0.
        return l == null ? 0 : l.size();
    }
    static int blockActiveCount(String uuid) {
        int n = 0;
        // Linear scan of every block effect, matching on owner.
        for (ActiveEffect a : BLOCK_ACTIVE.values()) if (uuid.equals(a.owner)) n++;
        return n;
    }

    /** Schluessel des naechsten Block-Effekts in der Welt; ohne anyBlock nur die eigenen. */
    static String findNearestBlockKey(String worldName, double px, double py, double pz, String uuid, boolean anyBlock) {
        String best = null; double bd = Double.MAX_VALUE;
        for (var e : BLOCK_ACTIVE.entrySet()) {
            ActiveEffect a = e.getValue();
            if (a == null || a.world == null || !a.world.equals(worldName)) continue;
            if (!anyBlock && (uuid == null || !uuid.equals(a.owner))) continue;
            // Distances are measured to the block centre (+0.5 on each axis). No radius applies,
            // so the nearest matching block in the world wins, however far away it is.
            double dx = (a.bx + 0.5) - px, dy = (a.by + 0.5) - py, dz = (a.bz + 0.5) - pz;
            double dd = dx * dx + dy * dy + dz * dz;
            // Squared distances are enough for comparison. A strict < keeps the first of equally
            // near entries.
            if (dd < bd) { bd = dd; best = e.getKey(); }
        }
        return best;
    }
    static String removeNearestBlock(String worldName, double px, double py, double pz, String uuid, boolean anyBlock) {
        String k = findNearestBlockKey(worldName, px, py, pz, uuid, anyBlock);
        if (k == null) return null;
        ActiveEffect a = BLOCK_ACTIVE.remove(k);
        // Saves after the remove. A key that vanished in between still returns "effect".
        save();
        return (a != null && a.cfg != null && a.cfg.particleId != null) ? a.cfg.particleId : "effect";
    }
    /** Alles zu einem Besitzer entfernen (alle Bloecke, optional auch die Body-Effekte). */
    static int removeAllOf(String uuid, boolean withBody) {
        int n = 0;
        Iterator<Map.Entry<String, ActiveEffect>> it = BLOCK_ACTIVE.entrySet().iterator();
        // Iterator removal is supported on ConcurrentHashMap views. A null uuid matches nothing.
        while (it.hasNext()) { ActiveEffect a = it.next().getValue(); if (a == null || uuid == null || !uuid.equals(a.owner)) continue; it.remove(); n++; }
        if (withBody) {
            var l = PLAYER_ACTIVE.get(uuid);
            // Empties the list but keeps the map entry for the uuid.
            if (l != null && !l.isEmpty()) { n += l.size(); l.clear(); }
        }
        if (n > 0) save();
        return n;
    }
    /** Wie removeAllOf, aber ueber ownerName und immer inklusive Body-Effekte. */
    static int removeAllOfName(String name) {
        if (name == null) return 0; int n = 0;
        Iterator<Map.Entry<String, ActiveEffect>> it = BLOCK_ACTIVE.entrySet().iterator();
        while (it.hasNext()) { ActiveEffect a = it.next().getValue(); if (a != null && a.ownerName != null && a.ownerName.equalsIgnoreCase(name)) { it.remove(); n++; } }
        // Removing from a copy-on-write list while iterating it is allowed, because the loop walks
        // a snapshot.
        for (var l : PLAYER_ACTIVE.values()) for (ActiveEffect a : l) { if (a != null && a.ownerName != null && a.ownerName.equalsIgnoreCase(name)) { l.remove(a); n++; } }
        if (n > 0) save();
        return n;
    }

    /** Emittiert Vorschauen, Body-Effekte (Interval) und Block-Effekte im Umkreis jedes Spielers. */
    public static final class TickSystem extends EntityTickingSystem<EntityStore> {
        /**
         * Matches entities that have a Player component, so tick runs once per player entity.
         */
        private final Query<EntityStore> q = Query.and(Player.getComponentType());

        @Override @Nonnull
        public Query<EntityStore> getQuery() { return q; }

        @Override
        public void tick(float dt, int idx, @Nonnull ArchetypeChunk<EntityStore> chunk,
                         @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> buf) {
            // Effects are bound to the world of the store being ticked. Other worlds are handled
            // by their own ticks.
            World w = store.getExternalData().getWorld();
            if (w == null) return;
            TransformComponent transform = chunk.getComponent(idx, TransformComponent.getComponentType());
            if (transform == null) return;
            Vector3d pos = transform.getPosition();
            double px = pos.x(), py = pos.y(), pz = pos.z();
            // Wall-clock milliseconds. Every throttle below compares against stored timestamps
            // from this same clock.
            long now = System.currentTimeMillis();

            PlayerRef pr = chunk.getComponent(idx, PlayerRef.getComponentType());
            String uuid = null;
            // Without a uuid, only the block-effect section below runs.
            try { if (pr != null && pr.getUuid() != null) uuid = pr.getUuid().toString(); } catch (Exception ignored) {}

            // Vorschau (Builder/Review)
            if (uuid != null) {
                Preview pv = PREVIEWS.get(uuid);
                if (pv != null) {
                    // An expired preview is removed and emits nothing more.
                    if (now > pv.untilMs) { PREVIEWS.remove(uuid); }
                    else if (now - pv.lastEmitMs >= CONFIG.previewIntervalMs) {
                        pv.lastEmitMs = now;
                        if (pv.mode == 1) {
                            // am Spieler selbst
                            emit(w, pv.cfg, px + pv.cfg.offsetX, py + 1.0 + pv.cfg.heightOffset, pz + pv.cfg.offsetZ);
                        } else if (pv.mode == 2) {
                            // ueber dem Anker-Block
                            if (pv.aworld != null && pv.aworld.equals(w.getName())) emit(w, pv.cfg, pv.abx + 0.5 + pv.cfg.offsetX, pv.aby + 1.5 + pv.cfg.heightOffset, pv.abz + 0.5 + pv.cfg.offsetZ);
                        } else {
                            // Yaw is treated as degrees. The forward vector is (sin, -cos) and the
                            // sideways vector is (cos, sin).
                            double yawRad = Math.toRadians(transform.getRotation().yaw());
                            double fx = Math.sin(yawRad), fz = -Math.cos(yawRad);
                            double lx = Math.cos(yawRad), lz = Math.sin(yawRad);
                            // Example at yaw 0: forward is (0, -1) and sideways is (1, 0), so the
                            // defaults put the particle at px + 2.2, pz - 3.5.
                            emit(w, pv.cfg, px + fx * CONFIG.previewForward + lx * CONFIG.previewLeft, py + 1.0 + pv.cfg.heightOffset, pz + fz * CONFIG.previewForward + lz * CONFIG.previewLeft);
                        }
                    }
                }
                // Koerpereffekte pausieren, solange eine Vorschau im Modus 1 laeuft
                CopyOnWriteArrayList<ActiveEffect> list = PLAYER_ACTIVE.get(uuid);
                // Read again because the preview may have expired and been removed above.
                Preview pvNow = PREVIEWS.get(uuid);
                boolean pvBlock = (pvNow != null && pvNow.mode == 1);
                if (list != null && !pvBlock) for (ActiveEffect a : list) {
                    // Each body effect has its own lastEmitMs. Several effects on one player are
                    // throttled independently.
                    if (now - a.lastEmitMs < CONFIG.bodyEmitIntervalMs) continue;
                    a.lastEmitMs = now;
                        emit(w, a.cfg, px + a.cfg.offsetX, py + 1.0 + a.cfg.heightOffset, pz + a.cfg.offsetZ, CONFIG.bodyEmitDuration);
                }
                // Versuchen: aktuelle Probe um den Spieler herum
                if (Boolean.TRUE.equals(TRYING.get(uuid))) {
                    int ti = tryIndex(uuid);
                    if (ti >= 0 && ti < CANDIDATES.size()) {
                        // A missing timestamp counts as 0, so the first trial emission happens at
                        // once.
                        long lt = TRY_LAST.getOrDefault(uuid, 0L);
                        if (now - lt >= CONFIG.previewIntervalMs) {
                            TRY_LAST.put(uuid, now);
                            // Built fresh each time: only the id and trialScale are set, with no
                            // offsets or color.
                            EffectConfig cfg = new EffectConfig(); cfg.particleId = CANDIDATES.get(ti); cfg.scale = (float) CONFIG.trialScale;
                            emit(w, cfg, px, py + CONFIG.trialCenterY, pz);
                        }
                    }
                }
                // Block-Studio: Vorschau ueber dem Anker-Block
                if (Boolean.TRUE.equals(STUDIO.get(uuid))) {
                    EffectConfig cfg = STUDIO_CFG.get(uuid); int[] a = STUDIO_ANCHOR.get(uuid); String sw = STUDIO_WORLD.get(uuid);
                    // Emits only while the player is in the anchor's world.
                    if (cfg != null && a != null && w.getName().equals(sw)) {
                        long st = STUDIO_LAST.getOrDefault(uuid, 0L);
                        if (now - st >= CONFIG.previewIntervalMs) { STUDIO_LAST.put(uuid, now);
                            // The same position rule as block effects: block centre, 1.5 above its
                            // base, plus the template offsets.
                            emit(w, cfg, a[0] + 0.5 + cfg.offsetX, a[1] + 1.5 + cfg.heightOffset, a[2] + 0.5 + cfg.offsetZ); }
                    }
                }
            }

            // Block-Effekte im Aktivierungsradius
            if (BLOCK_ACTIVE.isEmpty()) return;
            // Runs for each player in the world, so a block is checked once per nearby player per
            // tick.
            String wn = w.getName();
            double radSq = (double) CONFIG.blockActivationRadius * CONFIG.blockActivationRadius;
            for (ActiveEffect a : BLOCK_ACTIVE.values()) {
                if (!wn.equals(a.world)) continue;
                double dx = (a.bx + 0.5) - px, dy = (a.by + 0.5) - py, dz = (a.bz + 0.5) - pz;
                // Skips blocks outside the activation sphere around this player.
                if (dx * dx + dy * dy + dz * dz > radSq) continue;
                // lastEmitMs lives on the effect, not per player. With several players in range,
                // the block still emits once per interval, and each packet reaches all players in
                // the world.
                if (now - a.lastEmitMs < CONFIG.emitIntervalMs) continue;
                a.lastEmitMs = now;
                emit(w, a.cfg, a.bx + 0.5 + a.cfg.offsetX, a.by + 1.5 + a.cfg.heightOffset, a.bz + 0.5 + a.cfg.offsetZ);
            }
        }
    }

    /** Bricht bei recipeEnabled == false jeden Craft ab, dessen Outputs den Token enthalten. */
    public static final class CraftSystem extends EntityEventSystem<EntityStore, CraftRecipeEvent.Pre> {
        /**
         * Subscribes to the pre-craft event, which can still be cancelled.
         */
        public CraftSystem() { super(CraftRecipeEvent.Pre.class); }
        @Nullable
        @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Override @Nonnull
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }

        /**
         * Cancels on the first recipe output matching the literal token id. It compares against
         * that literal, not against paymentItemId.
         */
        @Override
        public void handle(int idx, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> buf,
                           @Nonnull CraftRecipeEvent.Pre event) {
            try {
                // nur bei explizit false wird das Token-Rezept gesperrt
                if (!Boolean.FALSE.equals(CONFIG.recipeEnabled)) return;
                CraftingRecipe recipe = event.getCraftedRecipe();
                if (recipe == null) return;
                MaterialQuantity[] outs = recipe.getOutputs();
                if (outs == null) return;
                for (MaterialQuantity mq : outs) {
                    if (mq == null) continue;
                    // Returns right after cancelling, so the remaining outputs are not checked.
                    if ("Fenmenex_Particle_Token".equals(mq.getItemId())) { event.setCancelled(true); return; }
                }
            } catch (Exception ignored) {}
        }
    }

    /** Entfernt den Block-Effekt eines abgebauten Blocks. */
    public static final class BreakSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        /**
         * Handles block-break events. Its query and dependencies match CraftSystem.
         */
        public BreakSystem() { super(BreakBlockEvent.class); }
        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Override @Nonnull
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }

        @Override
        public void handle(int idx, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> buf,
                           @Nonnull BreakBlockEvent event) {
            try {
                // A break that was already cancelled keeps its effect.
                if (event.isCancelled()) return;
                Vector3i pos = event.getTargetBlock();
                if (pos == null) return;
                World w = store.getExternalData().getWorld();
                // The key uses the breaking store's world name. save runs only when an entry was
                // actually removed.
                if (w == null) return;
                // nur speichern, wenn wirklich ein Effekt an dem Block hing
                if (BLOCK_ACTIVE.remove(bkey(w.getName(), pos.x, pos.y, pos.z)) != null) save();
            } catch (Exception ignored) {}
        }
    }
}
