// Stand-in for the game server: one run of a command, with the words typed for its arguments.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Map;

public final class CommandContext {
    private final PlayerRef sender;
    private final Map<RequiredArg<?>, String> words;

    public CommandContext(PlayerRef sender, Map<RequiredArg<?>, String> words) { this.sender = sender; this.words = words; }

    public void sendMessage(Message message) { sender.sendMessage(message); }

    public String word(RequiredArg<?> arg) { return words.get(arg); }
}
