/*
 * Checks that edits to config.json take effect through /gpa reload. It covers new limits, a broken
 * file that is refused, the token recipe lock, payment and bad values rewritten on load. All tests
 * share one server and data folder, set up once with Opa as operator. reload() patches the file
 * text and then sends the reload as Opa, which also makes Opa the player that later console lines
 * act as. Tests therefore switch back with "as".
 */
package de.fenmenex.particles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test edits run/config.json by hand, then the OP "Opa" types /gpa reload. */
class ConfigTest {
    @TempDir static Path dir;
    static Console c;

    @BeforeAll static void start() throws Exception { c = new Console(dir); c.run("join Opa", "op"); }

    /** key, value, key, value ...: each value as JSON text. */
    static String reload(String... edits) throws Exception {
        String cfg = c.file("config.json");
        // Replaces everything after "key": up to the next comma or line end, so each value must
        // fit on one line. For example, ("tokenCost", "2") turns whatever "tokenCost": held into
        // "tokenCost": 2.
        for (int i = 0; i < edits.length; i += 2) cfg = cfg.replaceAll("\"" + edits[i] + "\": [^,\\n]*", "\"" + edits[i] + "\": " + edits[i + 1]);
        Files.writeString(dir.resolve("config.json"), cfg);
        return c.run("as Opa", "/gpa reload");
    }

    @Test void reloadPutsTheNewValuesInForce() throws Exception {
        assertTrue(c.run("join Rel", "/gpa reload").contains("[Rel] OP only."));
        // The reply echoes the new maxActiveOnBlock as blockCap=1. Setting allowPlayerResize to
        // true is what lets the non-OP Rel resize below, where JobsTest gets "The size is fixed".
        assertTrue(reload("maxActiveOnBlock", "1", "allowPlayerResize", "true").contains("[Opa] Reloaded. body=36 block=14 token=1 blockCap=1"));
        c.run("as Rel", "give Fenmenex_Particle_Token 1", "/gpa buyblock candle", "look 1 64 1", "/gpa place Candle_Fire");
        assertTrue(c.run("/gpa size 1.5").contains("[Rel] Size = 1.5"));
        assertTrue(c.run("look 2 64 1", "/gpa place Candle_Fire").contains("[Rel] Block limit reached (1)."));
        String good = c.file("config.json");
        Files.writeString(dir.resolve("config.json"), "{ \"tokenCost\": 5,");
        // A half-written file is rejected and the running config, still with a cap of 1, stays in
        // force; the next line shows the broken text is left in the file.
        assertTrue(c.run("as Opa", "/gpa reload").contains("[Opa] config.json could not be read; kept the running config. body=36 block=14 token=1"));
        assertEquals("{ \"tokenCost\": 5,", c.file("config.json"));
        // Writes back the text saved earlier, which still holds this test's edits, so the cap of 1
        // and player resizing stay for any later test in this class.
        Files.writeString(dir.resolve("config.json"), good); c.run("/gpa reload");
    }

    @Test void tokenRecipeIsLockedOnlyWhenRecipeEnabledIsFalse() throws Exception {
        assertTrue(c.run("join Cra", "craft Fenmenex_Particle_Token").contains("Craft of Fenmenex_Particle_Token went through."));
        reload("recipeEnabled", "false");
        // "as Cra" is needed because reload() left Opa as the acting player.
        assertTrue(c.run("as Cra", "craft Fenmenex_Particle_Token").contains("Craft of Fenmenex_Particle_Token was cancelled."));
        assertTrue(c.run("craft Other_Item").contains("Craft of Other_Item went through."));
        reload("recipeEnabled", "true");
    }

    @Test void paymentTakesFromSeveralStacksOrNothing() throws Exception {
        reload("tokenCost", "2");
        c.run("join Pay", "give Fenmenex_Particle_Token 1");
        assertTrue(c.run("/gpa buybody aura_sph").contains("[Pay] Need 2x Fenmenex_Particle_Token."));
        // Nothing was taken from the single token; the trailing space keeps "Tokens: 1 " from
        // matching a count such as 10.
        assertTrue(c.run("/gpa menu", "close").contains("Tokens: 1 "));
        assertTrue(c.run("give Fenmenex_Particle_Token 1", "/gpa buybody aura_sph").contains("[Pay] Bought body effect Aura_Sphere."));
        assertTrue(c.run("/gpa menu", "close").contains("Tokens: 0 "));
        reload("tokenCost", "1");
    }

    @Test void badValuesAreNormalisedOnLoad() throws Exception {
        reload("paymentItemId", "\"\"", "paymentAmount", "-5", "emitIntervalMs", "150", "previewSeconds", "0", "recipeEnabled", "null");
        // Each bad value comes back from the file replaced: the empty id by
        // Fenmenex_Particle_Token, -5 by 1, 150 by 1000, 0 by 12 and null by true.
        Particles.Config written = Particles.GSON.fromJson(c.file("config.json"), Particles.Config.class);
        assertEquals("Fenmenex_Particle_Token", written.paymentItemId);
        assertEquals(1, written.paymentAmount);
        assertEquals(1000, written.emitIntervalMs);
        assertEquals(12, written.previewSeconds);
        assertEquals(Boolean.TRUE, written.recipeEnabled);
    }
}
