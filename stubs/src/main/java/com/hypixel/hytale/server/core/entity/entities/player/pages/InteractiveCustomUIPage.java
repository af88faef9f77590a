// Stand-in for the game server: a custom page that builds its view and handles the events its elements send.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

public abstract class InteractiveCustomUIPage<T> {
    private final BuilderCodec<T> codec;
    PageManager manager;

    protected InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> codec) { this.codec = codec; }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder events, Store<EntityStore> store);

    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data) { }

    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) { }

    /** Applies more changes to the open view; events may be null. */
    protected void sendUpdate(UICommandBuilder cmd, UIEventBuilder events, boolean clear) {
        if (manager == null) throw new IllegalStateException("the page is not open");
        manager.update(this, cmd, events, clear);
    }

    void receive(Ref<EntityStore> ref, Store<EntityStore> store, Map<String, String> values) { handleDataEvent(ref, store, codec.decode(values)); }
}
