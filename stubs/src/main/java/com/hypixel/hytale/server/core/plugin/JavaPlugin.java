// Stand-in for the game server: the base of a plug-in, with its data folder and its registries.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.system.QuerySystem;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final EntityStoreRegistry entityStoreRegistry = new EntityStoreRegistry();
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final EventRegistry eventRegistry = new EventRegistry();

    protected JavaPlugin(JavaPluginInit init) { this.init = init; }

    protected void setup() { }
    protected void start() { }
    protected void shutdown() { }

    public Path getDataDirectory() { return init.getDataDirectory(); }

    public EntityStoreRegistry getEntityStoreRegistry() { return entityStoreRegistry; }

    public CommandRegistry getCommandRegistry() { return commandRegistry; }

    public EventRegistry getEventRegistry() { return eventRegistry; }

    public static final class EntityStoreRegistry {
        final List<QuerySystem<EntityStore>> systems = new ArrayList<>();

        public void registerSystem(QuerySystem<EntityStore> system) { systems.add(system); }
    }

    public static final class CommandRegistry {
        final Map<String, AbstractPlayerCommand> commands = new LinkedHashMap<>();

        public void registerCommand(AbstractPlayerCommand command) { commands.put(command.getName().toLowerCase(), command); }
    }

    public static final class EventRegistry {
        private final List<Consumer<Object>> handlers = new ArrayList<>();

        public <E> void registerGlobal(Class<E> type, Consumer<E> handler) {
            handlers.add(event -> { if (type.isInstance(event)) handler.accept(type.cast(event)); });
        }

        void fire(Object event) { for (Consumer<Object> h : handlers) h.accept(event); }
    }
}
