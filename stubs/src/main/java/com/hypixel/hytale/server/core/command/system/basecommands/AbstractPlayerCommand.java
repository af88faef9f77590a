// Stand-in for the game server: a command a player types, with subcommands and required arguments.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractPlayerCommand {
    private final String name;
    private final List<RequiredArg<?>> args = new ArrayList<>();
    private final Map<String, AbstractPlayerCommand> subCommands = new LinkedHashMap<>();
    private boolean noPermission;

    protected AbstractPlayerCommand(String name, String description) { this.name = name; }

    public String getName() { return name; }

    protected void requireNoPermission() { noPermission = true; }

    protected void addSubCommand(AbstractPlayerCommand command) { subCommands.put(command.name.toLowerCase(), command); }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, ArgTypes.ArgType<T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, type);
        args.add(arg);
        return arg;
    }

    protected abstract void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef playerRef, World world);

    /**
     * Host side: the first word picks a subcommand, else the words fill the required arguments in
     * order. A wrong count answers a usage line; without requireNoPermission() only "*" may run it.
     */
    public void run(String path, List<String> words, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef playerRef, World world) {
        if (!words.isEmpty() && subCommands.containsKey(words.get(0).toLowerCase())) {
            AbstractPlayerCommand sub = subCommands.get(words.get(0).toLowerCase());
            sub.run(path + " " + sub.name, words.subList(1, words.size()), store, ref, playerRef, world);
            return;
        }
        if (!noPermission && !PermissionsModule.get().hasPermission(playerRef.getUuid(), "*")) {
            playerRef.sendMessage(Message.raw("You don't have permission to use " + path + "."));
            return;
        }
        if (words.size() != args.size()) {
            StringBuilder usage = new StringBuilder("Usage: " + path);
            for (RequiredArg<?> arg : args) usage.append(" <").append(arg.getName()).append(">");
            if (!subCommands.isEmpty()) usage.append(" | ").append(path).append(" <").append(String.join("|", subCommands.keySet())).append(">");
            playerRef.sendMessage(Message.raw(usage.toString()));
            return;
        }
        Map<RequiredArg<?>, String> typed = new HashMap<>();
        for (int i = 0; i < args.size(); i++) typed.put(args.get(i), words.get(i));
        execute(new CommandContext(playerRef, typed), store, ref, playerRef, world);
    }
}
