// Stand-in for the game server: the changes a page sends to its client's view, in order.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.List;

public final class UICommandBuilder {
    /** op: append, set, clear or remove; value: the document for append, the text for set. */
    public record Command(String op, String selector, String value) { }

    private final List<Command> commands = new ArrayList<>();

    public void append(String document) { commands.add(new Command("append", null, document)); }

    public void append(String selector, String document) { commands.add(new Command("append", selector, document)); }

    public void set(String selector, String value) { commands.add(new Command("set", selector, value)); }

    public void set(String selector, Message value) { commands.add(new Command("set", selector, value.toString())); }

    public void set(String selector, int value) { commands.add(new Command("set", selector, String.valueOf(value))); }

    public void clear(String selector) { commands.add(new Command("clear", selector, null)); }

    public void remove(String selector) { commands.add(new Command("remove", selector, null)); }

    public List<Command> getCommands() { return commands; }
}
