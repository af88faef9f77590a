/*
 * Exercises the OP-only curation flow over the 36-entry particle pool. The review page steps
 * through candidates by button events, and /gpa try with goto, next, prev and like steps the same
 * pool by chat. review.json keeps the liked list that Done and /gpa usefavs turn into the body
 * menu.
 */
package de.fenmenex.particles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Review, try and usefavs share the pool and the liked list: each test starts with a reset. */
class CurationTest {
    @TempDir static Path dir;
    static Console c;

    @BeforeAll static void start() throws Exception { c = new Console(dir); }

    @Test void reviewKeepsTheLikedAndFinishMakesThemTheBodyMenu() throws Exception {
        c.run("join Rev", "op", "/gpa reviewreset");
        String out = c.run("/gpa review", "ui #BackBtnSlot[0]", "tick");
        // Back on the first candidate stays there, and the preview spawns at the same offset
        // (+2.2, +1, -3.5) from the player as the studio preview in JobsTest.
        assertTrue(out.contains("set #RevName.Text = Aura_Sphere") && !out.contains("2 / 36"), out);
        assertTrue(out.contains("[Rev <- SpawnParticleSystem[particleId=Aura_Sphere, position=Position[x=2.2, y=65.0, z=-3.5], "
            + "direction=Direction[yaw=0.0, pitch=0.0, roll=0.0], scale=1.5"), out);
        out = c.run("ui #GoodBtnSlot[0]", "ui #SkipBtnSlot[0]", "ui #GoodBtnSlot[0]");
        // Good, Skip, Good likes candidates 1 and 3 (Aura_Sphere, Dance_Lights) and skips
        // Aura_Heal, so the three steps leave the page on 4 / 36.
        assertTrue(out.contains("set #RevProgress.Text = 4 / 36     Liked so far: 2"), out);
        assertEquals(List.of("Aura_Sphere", "Dance_Lights"), Particles.GSON.fromJson(c.file("review.json"), Particles.ReviewState.class).liked);
        assertTrue(c.run("ui #DoneBtnSlot[0]").contains("[Rev] Gallery now has 2 liked particles."));
        assertTrue(c.run("/gpa bodymenu").contains("[Rev] Body menu (2):\n[Rev] Aura_Sphere, Dance_Lights"));
        for (int i = 0; i < 40; i++) out = c.run("ui #SkipBtnSlot[0]");
        // Forty skips pass the 33 candidates left, and the extra ones keep showing the All done
        // page.
        assertTrue(out.contains("set #RevName.Text = All done!") && out.contains("36 reviewed"), out);
        assertTrue(c.run("close", "/gpa reviewreset").contains("[Rev] Review reset (36 candidates)."));
        assertTrue(Particles.GSON.fromJson(c.file("review.json"), Particles.ReviewState.class).liked.isEmpty());
    }

    @Test void tryStepsThroughThePoolWithinItsBounds() {
        String out = c.run("join Try", "pos 3000 64 3000", "/gpa try", "/gpa next", "/gpa prev", "/gpa weiter", "/gpa like", "tick");
        // Five of these /gpa commands are refused to a non-OP, and no preview spawns at his
        // position.
        assertTrue(Console.count(out, "[Try] OP only.") == 5 && !out.contains("x=3000.0"), out);
        c.run("op", "pos 0 64 0", "/gpa reviewreset");
        assertTrue(c.run("/gpa try", "/gpa prev").endsWith("[Try] 1 / 36:  Aura_Sphere\n"));
        assertTrue(c.run("/gpa next").contains("[Try] 2 / 36:  Aura_Heal"));
        assertTrue(c.run("/gpa weiter").contains("[Try] 3 / 36:  Dance_Lights"));
        out = c.run("/gpa like");
        assertTrue(out.contains("[Try] Liked Dance_Lights  (1 total).") && out.contains("[Try] 4 / 36:  Dance_Lights2"), out);
        // goto clamps: 99 lands on 36 and next stays there, while goto 0 below lands on 1.
        assertTrue(c.run("/gpa goto 99", "/gpa next").endsWith("[Try] 36 / 36:  Earth_Brazier_Glow\n"));
        assertTrue(c.run("/gpa goto 0").contains("[Try] 1 / 36:  Aura_Sphere"));
        assertTrue(c.run("/gpa goto x").contains("[Try] Not a number."));
        out = c.run("/gpa goto 5", "tick");
        // Entry 5 of the pool is Dance_Lights3, previewed one block above the player at 0 64 0.
        assertTrue(out.contains("[Try <- SpawnParticleSystem[particleId=Dance_Lights3, position=Position[x=0.0, y=65.0, z=0.0]"), out);
        assertFalse(c.run("/gpa stop", "tick 7").contains("Dance_Lights3"));
    }

    @Test void useFavouritesCommitsTheLikedList() throws Exception {
        c.run("join Fav", "op", "/gpa reviewreset");
        assertTrue(c.run("/gpa usefavs").contains("[Fav] Nothing liked yet."));
        c.run("/gpa try", "/gpa goto 2", "/gpa like");
        assertTrue(c.run("/gpa usefavs").contains("[Fav] Committed. Body menu: 1  |  Block menu: 36."));
        Particles.Config written = Particles.GSON.fromJson(c.file("config.json"), Particles.Config.class);
        assertEquals(List.of("Aura_Heal"), written.curatedParticles);
        // The block menu goes from the 14 entries of a fresh install to 36.
        assertEquals(36, written.blockParticles.size());
    }
}
