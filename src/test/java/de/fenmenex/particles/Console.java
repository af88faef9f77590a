/*
 * Wraps one StandInServer rooted at a temp folder and discards its own console printing. run feeds
 * it lines in order and returns every reply, file reads a data file it wrote, and count tallies
 * matches in text.
 */
package de.fenmenex.particles;

import com.hypixel.hytale.server.core.plugin.StandInServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Drives the stand-in host the way a player types at its console, and returns what came back. */
final class Console {
    final Path dir;
    final StandInServer server;

    Console(Path dir) throws Exception {
        this.dir = dir;
        this.server = new StandInServer(dir, new PrintStream(OutputStream.nullOutputStream()));
    }

    String run(String... lines) {
        StringBuilder b = new StringBuilder();
        for (String line : lines) b.append(server.run(line)).append('\n');
        return b.toString();
    }

    String file(String name) throws IOException { return Files.readString(dir.resolve(name)); }

    /**
     * Limit -1 keeps trailing empty parts, so a match at the very end still counts: count("a,b,",
     * ",") splits into a, b and an empty string, giving 2.
     */
    static int count(String text, String part) { return text.split(java.util.regex.Pattern.quote(part), -1).length - 1; }
}
