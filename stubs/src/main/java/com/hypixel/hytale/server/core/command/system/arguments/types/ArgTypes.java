// Stand-in for the game server: the argument types a command can declare.
package com.hypixel.hytale.server.core.command.system.arguments.types;

public final class ArgTypes {
    public interface ArgType<T> { T parse(String word); }

    public static final ArgType<String> STRING = word -> word;

    private ArgTypes() { }
}
