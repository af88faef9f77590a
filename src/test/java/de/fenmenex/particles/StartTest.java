/*
 * Checks what a first start writes to the data folder and that a restart restores it. The second
 * test plays a session on the in-process server and stops it. It then launches StandInServer's
 * main in a child JVM on the same folder, writes the commands to the child's standard input and
 * reads everything it prints.
 */
package de.fenmenex.particles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.plugin.StandInServer;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A fresh install, and a restart in a new JVM that has nothing but the data folder. */
class StartTest {
    @TempDir static Path dir;
    static Console c;

    @BeforeAll static void start() throws Exception { c = new Console(dir); }

    @Test void setupWritesTheListsAndTheShippedPresets() throws Exception {
        Particles.Config written = Particles.GSON.fromJson(c.file("config.json"), Particles.Config.class);
        // A fresh config lists DEFAULT_PARTICLES as the body menu and 14 block particles starting
        // with Candle_Fire and Effect_Fire. presets.json ships a Candle_Fire default of scale 0.5.
        assertEquals(Arrays.asList(Particles.DEFAULT_PARTICLES), written.curatedParticles);
        assertEquals(List.of("Candle_Fire", "Effect_Fire"), written.blockParticles.subList(0, 2));
        assertEquals(14, written.blockParticles.size());
        Particles.PresetFile presets = Particles.GSON.fromJson(c.file("presets.json"), Particles.PresetFile.class);
        assertTrue(presets.blockPresets.stream().anyMatch(e -> e.particleId.equals("Candle_Fire") && e.scale == 0.5f));
        assertTrue(presets.blockPresets.stream().anyMatch(e -> e.particleId.equals("Campfire_New_GS")));
    }

    @Test void ownedWornPlacedPresetsAndReviewAreBackAfterARestart() throws Exception {
        // stop comes last so the first server is told to stop before the child starts on the same
        // folder.
        c.run("join Pia", "op", "pos 4 64 4", "look 5 64 5", "/gpa buybody aura_sph", "/gpa wear Aura_Sphere",
            "/gpa buyblock effect_fire", "/gpa place Effect_Fire", "/gpa size 1.7", "/gpa setdefault", "/gpa try", "/gpa like", "stop");
        // The child uses this JVM's java binary and class path, and its standard error is merged
        // into the output read below.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), StandInServer.class.getName(), dir.toString()).redirectErrorStream(true).start();
        // Closing the writer ends the child's input after the final stop.
        try (Writer w = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8)) {
            w.write(String.join("\n", "join Pia", "op", "pos 4 64 4", "/gpa mybody", "/gpa myblock", "look 3 64 4", "/gpa place Effect_Fire", "tick", "/gpa try", "stop"));
        }
        // readAllBytes waits until the child closes its output, and waitFor then demands exit code
        // 0.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        assertTrue(out.contains("[Pia] Your body effects (1):\n[Pia] Aura_Sphere") && out.contains("[Pia] Your block effects (1):\n[Pia] Effect_Fire"), out);
        assertTrue(out.contains("[Pia <- SpawnParticleSystem[particleId=Aura_Sphere, position=Position[x=4.0, y=65.0, z=4.0]"), out);
        // The restored Effect_Fire shows at 5.5, 65.5, 5.5. The new one placed at 3 64 4 starts at
        // the saved default scale of 1.7.
        assertTrue(out.contains("[Pia <- SpawnParticleSystem[particleId=Effect_Fire, position=Position[x=5.5, y=65.5, z=5.5]"), out);
        assertTrue(out.contains("[Pia <- SpawnParticleSystem[particleId=Effect_Fire, position=Position[x=3.5, y=65.5, z=4.5], direction=Direction[yaw=0.0, pitch=0.0, roll=0.0], scale=1.7"), out);
        // Aura_Sphere, liked before the restart, is still marked.
        assertTrue(out.contains("[Pia] 1 / 36:  Aura_Sphere   [liked]"), out);
    }
}
