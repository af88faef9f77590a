// Stand-in for the game server: the host. It loads the plug-in named by manifest.json (Main) into one
// world, then reads console lines, one action each, and prints what each player's client would get.
// No blocks, no physics, no rendering.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.QuerySystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3d;
import org.joml.Vector3i;

public final class StandInServer {
    private final JavaPlugin plugin;
    private final World world = new World("default");
    private final Store<EntityStore> store = new Store<>(new EntityStore(world));
    private final Map<String, Ref<EntityStore>> players = new LinkedHashMap<>();
    private final PrintStream echo;
    private final List<String> out = new ArrayList<>();
    private String acting;
    private boolean stopped;

    /** Argument: the data folder (default run/). Reads console lines until "stop" or the end of input. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.stopped && (line = in.readLine()) != null; ) if (!line.isBlank()) server.run(line);
        if (!server.stopped) server.stop();
    }

    /** Loads the plug-in with that data folder, then calls setup() and start(). Output goes to echo. */
    public StandInServer(Path dataDirectory, PrintStream echo) throws Exception {
        this.echo = echo;
        JsonObject manifest;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("manifest.json")) {
            if (in == null) throw new IllegalStateException("no manifest.json on the class path");
            manifest = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        plugin = (JavaPlugin) Class.forName(manifest.get("Main").getAsString())
            .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(dataDirectory));
        plugin.setup();
        plugin.start();
        print("Loaded " + manifest.get("Name").getAsString() + " " + manifest.get("Version").getAsString()
            + " (data folder " + dataDirectory + "). Type: join NAME");
    }

    /** Runs one console line and returns what it printed. */
    public String run(String line) {
        out.clear();
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "join" -> join(w[1]);
                case "as" -> as(w[1]);
                case "leave" -> leave();
                case "op" -> op(true);
                case "deop" -> op(false);
                case "pos" -> pos(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), w.length > 4 ? Float.valueOf(w[4]) : null);
                case "look" -> look(w[1].equals("none") ? null : new Vector3i(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])));
                case "give" -> give(w[1], Integer.parseInt(w[2]));
                case "ui" -> {
                    int n = 1;
                    while (n < w.length && w[n].startsWith("#")) n++;
                    ui(String.join(" ", Arrays.copyOfRange(w, 1, n)), n < w.length ? String.join(" ", Arrays.copyOfRange(w, n, w.length)) : null);
                }
                case "close" -> close();
                case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                case "break" -> breakBlock(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                case "craft" -> craft(w[1]);
                case "stop" -> stop();
                default -> {
                    if (w[0].startsWith("/")) command(line.trim());
                    else print("Unknown line: " + line.trim() + " (join, as, leave, op, deop, pos, look, give, /gpa, ui, close, tick, break, craft, stop)");
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            print("Missing words in: " + line.trim());
        } catch (Exception e) {
            print("Error: " + e.getMessage());
        }
        return String.join("\n", out);
    }

    /** A player enters the world at 0 64 0, yaw 0, with an empty inventory, and acts from now on. */
    public void join(String name) {
        if (!players.containsKey(name)) {
            PlayerRef pr = new PlayerRef(name, this::print);
            Ref<EntityStore> ref = store.addEntity();
            store.putComponent(ref, PlayerRef.getComponentType(), pr);
            store.putComponent(ref, Player.getComponentType(), new Player(pr));
            store.putComponent(ref, TransformComponent.getComponentType(),
                new TransformComponent(new Vector3d(0, 64, 0), new TransformComponent.Rotation(0)));
            world.getPlayerRefs().add(pr);
            players.put(name, ref);
            print(name + " joined at 0 64 0.");
        }
        as(name);
    }

    public void as(String name) {
        if (!players.containsKey(name)) throw new IllegalStateException(name + " is not here");
        acting = name;
        print("Acting: " + name);
    }

    /** Fires PlayerDisconnectEvent to the registered handlers; the player and its page are gone. */
    public void leave() {
        Ref<EntityStore> ref = me();
        PlayerRef pr = store.getComponent(ref, PlayerRef.getComponentType());
        plugin.getEventRegistry().fire(new PlayerDisconnectEvent(pr));
        world.getPlayerRefs().remove(pr);
        store.removeEntity(ref);
        TargetUtil.setTargetBlock(ref, null);
        players.remove(acting);
        print(acting + " left.");
        acting = null;
    }

    /** Grants or takes the acting player's "*" permission. */
    public void op(boolean grant) {
        PlayerRef pr = store.getComponent(me(), PlayerRef.getComponentType());
        if (grant) PermissionsModule.get().grant(pr.getUuid(), "*"); else PermissionsModule.get().revoke(pr.getUuid(), "*");
        print(acting + (grant ? " is OP." : " is no longer OP."));
    }

    /** Moves the acting player; a null yaw keeps it. */
    public void pos(double x, double y, double z, Float yaw) {
        TransformComponent t = store.getComponent(me(), TransformComponent.getComponentType());
        t.getPosition().set(x, y, z);
        if (yaw != null) t.setRotation(new TransformComponent.Rotation(yaw));
        print(acting + " at " + x + " " + y + " " + z + " yaw " + t.getRotation().yaw());
    }

    /** The block the acting player looks at; null for none. */
    public void look(Vector3i block) {
        TargetUtil.setTargetBlock(me(), block);
        print(acting + " looks at " + (block == null ? "no block" : block.x + " " + block.y + " " + block.z));
    }

    public void give(String item, int quantity) {
        Player.giveItem(new ItemStack(item, quantity), me(), store);
        print("Gave " + quantity + "x " + item + " to " + acting + ".");
    }

    /** "/gpa sub a b": the registered command, then the subcommand by name, then its arguments. */
    public void command(String line) {
        Ref<EntityStore> ref = me();
        List<String> words = Arrays.asList(line.substring(1).trim().split("\\s+"));
        AbstractPlayerCommand c = plugin.getCommandRegistry().commands.get(words.get(0).toLowerCase());
        if (c == null) { print("Unknown command: /" + words.get(0)); return; }
        c.run("/" + words.get(0), words.subList(1, words.size()), store, ref, store.getComponent(ref, PlayerRef.getComponentType()), world);
    }

    /** On the open page: activates the element, or with a value sets it and fires ValueChanged. */
    public void ui(String selector, String value) {
        PageManager pages = store.getComponent(me(), Player.getComponentType()).getPageManager();
        if (value == null) pages.activate(selector); else pages.setValue(selector, value);
    }

    /** Dismisses the open page (onDismiss). */
    public void close() { store.getComponent(me(), Player.getComponentType()).getPageManager().dismiss(); }

    /** N world ticks, 50 ms apart: every ticking system for every entity its query matches. */
    public void tick(int n) throws InterruptedException {
        for (int t = 0; t < n; t++) {
            if (t > 0) Thread.sleep(50);
            for (QuerySystem<EntityStore> s : plugin.getEntityStoreRegistry().systems) {
                if (!(s instanceof EntityTickingSystem<EntityStore> ticking)) continue;
                ArchetypeChunk<EntityStore> chunk = store.chunk(ticking.getQuery());
                for (int i = 0; i < chunk.size(); i++) ticking.tick(0.05f, i, chunk, store, new CommandBuffer<>());
            }
        }
        print("Ticked " + n + ".");
    }

    public void breakBlock(int x, int y, int z) {
        atActing(new BreakBlockEvent(new Vector3i(x, y, z)));
        print(acting + " broke the block at " + x + " " + y + " " + z + ".");
    }

    /** Crafts a recipe whose output is that item; prints whether it was cancelled. */
    public void craft(String item) {
        CraftRecipeEvent.Pre event = new CraftRecipeEvent.Pre(new CraftingRecipe(new MaterialQuantity(item)));
        atActing(event);
        print("Craft of " + item + (event.isCancelled() ? " was cancelled." : " went through."));
    }

    public void stop() {
        plugin.shutdown();
        stopped = true;
        print("Stopped.");
    }

    /** The event systems handle the event for the acting player's entity. */
    private void atActing(Object event) {
        Ref<EntityStore> ref = me();
        for (QuerySystem<EntityStore> s : plugin.getEntityStoreRegistry().systems)
            if (s instanceof EntityEventSystem<EntityStore, ?> events && store.matches(ref, events.getQuery()))
                events.dispatch(0, new ArchetypeChunk<>(store, List.of(ref)), store, event);
    }

    private Ref<EntityStore> me() {
        if (acting == null) throw new IllegalStateException("no player acts: join NAME first");
        return players.get(acting);
    }

    private void print(String line) {
        out.add(line);
        echo.println(line);
    }
}
