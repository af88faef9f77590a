// Stand-in for the game server: a required argument of a command.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;

public final class RequiredArg<T> {
    private final String name;
    private final ArgTypes.ArgType<T> type;

    public RequiredArg(String name, ArgTypes.ArgType<T> type) { this.name = name; this.type = type; }

    public String getName() { return name; }

    public T get(CommandContext ctx) { return type.parse(ctx.word(this)); }
}
