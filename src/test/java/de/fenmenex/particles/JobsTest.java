/*
 * Exercises the player commands of /gpa and its menu, tune, studio and block studio pages against
 * one shared server. Each test joins its own players. Tests that place or preview effects work at
 * coordinates at least 100 blocks from the others, so spawns from one test don't show up in
 * another. Replies come back as "[Name] text" lines and page updates as "set #Id.Prop = value".
 * Packets sent on a "tick" come back as "[Name <- Packet[...]]" lines.
 */
package de.fenmenex.particles;

import static de.fenmenex.particles.Console.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One world for all: each test has its own players, particles and spot. */
class JobsTest {
    @TempDir static Path dir;
    static Console c;

    @BeforeAll static void start() throws Exception { c = new Console(dir); }

    @Test void help() {
        String out = c.run("join Hal", "/gpa help");
        assertEquals(5, count(out, "[Hal] "));
        assertTrue(out.contains("[Hal] OP: /gpa removeplayer <name>"));
    }

    @Test void shopListsComeInChatLinesOfAbout180Characters() {
        String out = c.run("join Lis", "/gpa bodymenu", "/gpa blockmenu");
        assertTrue(out.contains("[Lis] Body menu (36):") && out.contains("[Lis] Block menu (14):"));
        String[] lines = out.split("\n");
        int chunks = 0;
        // Subtracting 6 drops the "[Lis] " prefix. Each list line may run up to 30 characters past
        // 180, and the 50 names must need at least five such lines.
        for (String l : lines) if (l.startsWith("[Lis] ") && l.contains(", ")) { chunks++; assertTrue(l.length() - 6 <= 180 + 30, l); }
        assertTrue(chunks >= 5, out);
        for (String id : Particles.DEFAULT_PARTICLES) assertTrue(out.contains(id), id);
    }

    @Test void tokensForOpsOnly() {
        assertTrue(c.run("join Tok", "/gpa token").contains("[Tok] OP only."));
        // An OP gets 16 tokens and keeps them after deop; the trailing space rules out a larger
        // count.
        assertTrue(c.run("op", "/gpa token").contains("[Tok] Gave 16x Fenmenex_Particle_Token."));
        assertTrue(c.run("deop", "/gpa menu", "close").contains("Tokens: 16 "));
    }

    @Test void buyMatchesNamesAndChargesOneToken() {
        c.run("join Buy", "give Fenmenex_Particle_Token 2");
        // A lower-case prefix resolves to the full name, here Aura_Sphere. The two tokens pay for
        // it and Candle_Fire, so the third purchase is refused until Buy is made OP.
        assertTrue(c.run("/gpa buybody aura_sph").contains("[Buy] Bought body effect Aura_Sphere."));
        assertTrue(c.run("/gpa buybody aura_sphere").contains("[Buy] You already own Aura_Sphere."));
        assertTrue(c.run("/gpa buybody fire").contains("[Buy] Not in the body menu."));
        assertTrue(c.run("/gpa buybody nosuch").contains("[Buy] Not in the body menu."));
        assertTrue(c.run("/gpa buyblock candle").contains("[Buy] Bought block effect Candle_Fire."));
        assertTrue(c.run("/gpa buybody aura_heal").contains("[Buy] Need 1x Fenmenex_Particle_Token."));
        assertTrue(c.run("op", "/gpa buybody dance_lights").contains("[Buy] Bought body effect Dance_Lights."));
    }

    @Test void ownedLists() {
        String out = c.run("join Own", "/gpa mybody", "op", "/gpa buybody aura_heal", "/gpa buyblock effect_fire", "/gpa mybody", "/gpa myblock");
        assertTrue(out.contains("[Own] Your body effects (0):\n[Own] (empty)"));
        assertTrue(out.contains("[Own] Your body effects (1):\n[Own] Aura_Heal"));
        assertTrue(out.contains("[Own] Your block effects (1):\n[Own] Effect_Fire"));
    }

    @Test void wearOneAtATimeUntilUnwear() {
        c.run("join Wes", "op", "/gpa buybody dance_lights2", "/gpa buybody dance_lights3", "/gpa wear Dance_Lights2");
        String out = c.run("/gpa wear Dance_Lights3", "tick");
        // Wearing Dance_Lights3 replaces Dance_Lights2, so the tick spawns only the new one, one
        // block above the player.
        assertTrue(out.contains("[Wes <- SpawnParticleSystem[particleId=Dance_Lights3, position=Position[x=0.0, y=65.0, z=0.0]"));
        assertFalse(out.contains("Dance_Lights2"));
        assertTrue(c.run("/gpa wear x").contains("[Wes] You don't own that body effect."));
        assertFalse(c.run("/gpa unwear", "tick 3").contains("Dance_Lights3"));
    }

    @Test void placeAboveTheLookedAtBlockUpToTheLimit() {
        c.run("join Pat", "op", "/gpa buyblock earth_brazier", "pos 1200 64 1200", "look none");
        assertTrue(c.run("/gpa place Earth_Brazier_Glow").contains("[Pat] Look at a block within 6 blocks."));
        for (int i = 0; i < 10; i++)
            assertTrue(c.run("look " + (1200 + i % 5) + " 64 " + (1200 + i / 5), "/gpa place earth_brazier_glow").contains("[Pat] Placed Earth_Brazier_Glow"));
        assertTrue(c.run("look 1205 64 1200", "/gpa place Earth_Brazier_Glow").contains("[Pat] Block limit reached (10)."));
        // Standing 100 blocks off, the player is sent none of the ten effects.
        assertFalse(c.run("pos 1300 64 1300", "tick").contains("Earth_Brazier_Glow"));
        String out = c.run("pos 1200 64 1200", "tick");
        assertEquals(10, count(out, "[Pat <- SpawnParticleSystem[particleId=Earth_Brazier_Glow"));
        // The last target, block (1204, 64, 1201), gets its effect at the block's centre one block
        // up: 1204.5, 65.5, 1201.5.
        assertTrue(out.contains("position=Position[x=1204.5, y=65.5, z=1201.5]"));
    }

    @Test void adjustIsClampedAndOwnersOnly() throws Exception {
        c.run("join Ada", "op", "/gpa buyblock block_top", "deop", "pos 700 64 700", "look 701 64 700", "/gpa place Block_Top_Glow");
        assertTrue(c.run("/gpa size 1.5").contains("[Ada] The size is fixed"));
        assertTrue(c.run("/gpa move 0 0.5 0").contains("[Ada] Offset = (0.0, 0.5, 0.0)  (max +-2.0)"));
        // The y of 0.5 set before stays, and 9 and -9 are clamped to 2.0 and -2.0.
        assertTrue(c.run("/gpa move 9 0 -9").contains("[Ada] Offset = (2.0, 0.5, -2.0)"));
        assertTrue(c.run("/gpa move a b c").contains("[Ada] Use numbers: /gpa move 0 0.5 0"));
        assertTrue(c.run("/gpa turn 90").contains("[Ada] Yaw = 90.0"));
        assertTrue(c.run("/gpa turn x").contains("[Ada] Not a number."));
        assertTrue(c.file("data.json").contains("\"yaw\": 90.0"));
        assertTrue(c.run("join Bob", "pos 700 64 700", "look 701 64 700", "/gpa turn 10").contains("[Bob] Not yours."));
        // Once OP, Bob may resize Ada's effect, and 5 is clamped to the top of 0.1-2.0.
        assertTrue(c.run("op", "/gpa size 5").contains("[Bob] Size = 2.0  (range 0.1-2.0)"));
        assertTrue(c.run("/gpa size big").contains("[Bob] Not a number."));
    }

    @Test void tunePageSlidersAreClampedAndReset() {
        c.run("join Tia", "op", "/gpa buyblock dust_sparkles", "deop", "pos 800 64 800", "look 801 64 800", "/gpa place Dust_Sparkles");
        String out = c.run("/gpa tune");
        assertTrue(out.contains("[Tia ui] remove #SizeRow") && !out.contains("#TuSize"), out);
        out = c.run("ui #TuHeight 50", "ui #TuOffX 900", "close", "/gpa tune");
        // After close and reopen the page shows the stored values: 50 as sent, and 900 clamped to
        // 200.
        assertTrue(out.contains("set #TuHeight.Value = 50") && out.contains("set #TuOffX.Value = 200"), out);
        out = c.run("ui #TuResetSlot[0]");
        assertTrue(out.contains("set #TuHeight.Value = 0") && out.contains("[Tia] Reset to default."), out);
        // The size slider is removed for a non-OP and only appears once Tia is OP.
        assertTrue(c.run("close", "op", "/gpa tune").contains("set #TuSize.Value = 100"));
    }

    @Test void removeNearestAllAndByName() {
        c.run("join Rex", "op", "/gpa buyblock fireflies", "/gpa buybody magic_sparks_heavy", "deop", "pos 900 64 900");
        c.run("look 901 64 900", "/gpa place Fireflies_GS", "look 904 64 900", "/gpa place Fireflies_GS", "/gpa wear Magic_Sparks_Heavy_GS");
        // The two Fireflies stand 1 and 4 blocks away and the nearer one goes. removeall then
        // counts the other one plus the worn body effect.
        assertTrue(c.run("/gpa remove").contains("[Rex] Removed nearest: Fireflies_GS"));
        assertTrue(c.run("/gpa removeall").contains("[Rex] Removed 2 of your effect(s)."));
        assertTrue(c.run("/gpa remove").contains("[Rex] No block effect nearby."));
        c.run("/gpa place Fireflies_GS");
        // The OP Ria names Rex in lower case; only the effect just placed again remains.
        assertTrue(c.run("join Ria", "op", "/gpa removeplayer rex").contains("[Ria] Removed 1 effect(s) of rex."));
    }

    @Test void breakingTheBlockRemovesItsEffect() throws Exception {
        c.run("join Bre", "op", "/gpa buyblock butterflies", "deop", "pos 1000 64 1000", "look 1001 64 1000", "/gpa place Butterflies_GS");
        assertTrue(c.file("data.json").contains("\"bx\": 1001"));
        c.run("break 1001 64 1000");
        assertTrue(c.run("/gpa remove").contains("[Bre] No block effect nearby."));
        // Breaking the block removes the effect from data.json as well as from the nearby list.
        assertFalse(c.file("data.json").contains("\"bx\": 1001"));
    }

    @Test void setDefaultIsWhereTheNextPlacementStarts() throws Exception {
        c.run("join Sid", "op", "/gpa buyblock jungle", "pos 1100 64 1100", "look 1101 64 1100", "/gpa place Jungle_Flower_Sparks", "/gpa size 0.7");
        assertTrue(c.run("/gpa setdefault").contains("[Sid] Default for Jungle_Flower_Sparks saved"));
        assertTrue(c.file("presets.json").contains("\"particleId\": \"Jungle_Flower_Sparks\""));
        String out = c.run("look 1102 64 1100", "/gpa place Jungle_Flower_Sparks", "tick");
        // The 0.7 saved by setdefault comes back as the scale of the next Jungle_Flower_Sparks
        // placement, on block (1102, 64, 1100).
        assertTrue(out.contains("particleId=Jungle_Flower_Sparks, position=Position[x=1102.5, y=65.5, z=1100.5], direction=Direction[yaw=0.0, pitch=0.0, roll=0.0], scale=0.7"), out);
    }

    @Test void blockStudioEditsSavesAndPreviews() throws Exception {
        c.run("join Bsy", "op", "pos 1400 64 1400", "look 1401 64 1400");
        String out = c.run("/gpa blockstudio", "ui #BsPrev");
        // Prev on the first entry stays on 1 / 14, whose Candle_Fire already has a default from
        // the shipped presets.
        assertTrue(out.contains("set #BsName.Text = Candle_Fire") && out.contains("set #BsInfo.Text = 1 / 14   [default set]"), out);
        out = c.run("ui #BsScale 150", "ui #BsSave");
        // Save stores the slider's 150 as size 1.5 and moves on to 2 / 14.
        assertTrue(out.contains("[Bsy] Default for Candle_Fire saved:  Size 1.5") && out.contains("2 / 14"), out);
        assertTrue(c.file("presets.json").contains("\"scale\": 1.5"));
        out = c.run("ui #BsSkip", "ui #BsPrev");
        // Skip goes to 3 and Prev back to 2, so the last "2 / 14" comes after "3 / 14".
        assertTrue(out.contains("3 / 14") && out.lastIndexOf("2 / 14") > out.indexOf("3 / 14"), out);
        out = c.run("ui #BsHeight 50", "ui #BsReset", "tick");
        // Reset puts the height back to 0. The tick previews entry 2, Effect_Fire, on the
        // looked-at block 1401 64 1400.
        assertTrue(out.contains("set #BsHeight.Value = 0") && out.contains("[Bsy <- SpawnParticleSystem[particleId=Effect_Fire, position=Position[x=1401.5, y=65.5"), out);
        assertFalse(c.run("close", "tick 7").contains("Effect_Fire"));
        c.run("/gpa blockstudio");
        for (int i = 0; i < 14; i++) out = c.run("ui #BsSkip");
        // Fourteen skips stop at the last entry instead of passing it.
        assertTrue(out.contains("14 / 14"), out);
    }

    @Test void menuFollowsTabsFiltersAndSearchAndBuysWearsPlacesRemoves() {
        c.run("join Mel", "give Fenmenex_Particle_Token 2", "pos 500 64 500", "look 501 64 501");
        assertTrue(c.run("/gpa").contains("set #MenuStatus.Text = Tokens: 2   |   Body 0   |   Blocks 0"));
        String out = c.run("ui #SearchInput bubble");
        // The search "bubble" leaves four rows, List[0] to List[3].
        assertTrue(out.contains("#List[3] #Name.Text = Corrupted_Bubbles") && !out.contains("#List[4]"), out);
        out = c.run("ui #List[0] #PrevSlot[0]", "tick");
        // Preview switches the camera to third person and spawns the effect one block above the
        // player.
        assertTrue(out.contains("[Mel <- SetServerCamera[view=ThirdPerson"), out);
        assertTrue(out.contains("[Mel <- SpawnParticleSystem[particleId=BubbleStream_Underwater, position=Position[x=500.0, y=65.0, z=500.0]"), out);
        assertTrue(c.run("ui #List[0] #ActSlot[0]").contains("[Mel] Bought: BubbleStream_Underwater"));
        // The same button buys on the first press, spending one of the two tokens, and wears on
        // the second.
        assertTrue(c.run("ui #List[0] #ActSlot[0]").contains("[Mel] Now wearing: BubbleStream_Underwater"));
        out = c.run("ui #FilterMineSlot[0]");
        // The Mine filter keeps only the owned row, marked with "  *".
        assertTrue(out.contains("Tokens: 1") && out.contains("#List[0] #Name.Text = BubbleStream_Underwater  *") && !out.contains("#List[1]"), out);
        assertTrue(c.run("ui #TabBlockSlot[0]").contains("(nothing in your collection yet)"));
        out = c.run("ui #FilterAllSlot[0]", "ui #SearchInput portal", "ui #List[1] #PrevSlot[0]", "tick");
        assertTrue(out.contains("[Mel] Preview: Portal_Purple  (on the block in front)"), out);
        assertTrue(out.contains("[Mel <- SpawnParticleSystem[particleId=Portal_Purple, position=Position[x=501.5, y=65.5, z=501.5]"), out);
        c.run("ui #List[1] #ActSlot[0]", "join Nia", "op", "/gpa buyblock Portal_Purple", "pos 500 64 500", "look 501 64 501", "/gpa place Portal_Purple", "as Mel");
        // Nia's effect on block 501 64 501 blocks Mel's placement. Once Mel places there, the same
        // block is refused to Nia in turn.
        assertTrue(c.run("ui #List[1] #ActSlot[0]").contains("[Mel] Another player's effect is on that block."));
        c.run("as Nia", "/gpa removeall", "as Mel");
        assertTrue(c.run("ui #List[1] #ActSlot[0]").contains("[Mel] Placed: Portal_Purple at (501,64,501)."));
        assertTrue(c.run("as Nia", "/gpa place Portal_Purple", "as Mel").contains("[Nia] Another player's effect is on that block."));
        assertTrue(c.run("ui #RemoveNearSlot[0]").contains("[Mel] Removed nearest: Portal_Purple"));
        // removeall finds only the worn BubbleStream_Underwater, since the placed effect went on
        // the line before.
        assertTrue(c.run("ui #RemoveAllSlot[0]").contains("[Mel] Removed 1 of your effect(s)."));
        // Closing the menu sets the camera back to Custom and ends the preview.
        assertTrue(c.run("close").contains("[Mel <- SetServerCamera[view=Custom"));
        assertFalse(c.run("tick 7").contains("Portal_Purple"));
    }

    @Test void studioPreviewsFreeAndAppliesForTokensUpToTheLimit() {
        c.run("join Stu", "give Fenmenex_Particle_Token 1", "pos 600 64 600");
        assertTrue(c.run("/gpa studio").contains("set #StudioSub.Text = Tokens: 1     Active on you: 0/10"));
        String out = c.run("ui #Grid[33] #PreviewBtnSlot[0]", "tick");
        // The preview is free. Example_Growing_Disk spawns at the offset (+2.2, +1, -3.5) from a
        // player at 600 64 600, and the token is still there for the apply below.
        assertTrue(out.contains("[Stu <- SpawnParticleSystem[particleId=Example_Growing_Disk, position=Position[x=602.2, y=65.0, z=596.5]"), out);
        out = c.run("ui #Grid[32] #ApplyBtnSlot[0]", "tick");
        assertTrue(out.contains("[Stu] Now wearing Example_Growing_Sphere.") && out.contains("Tokens: 0     Active on you: 1/10"), out);
        assertTrue(out.contains("[Stu <- SpawnParticleSystem[particleId=Example_Growing_Sphere, position=Position[x=600.0, y=65.0, z=600.0]"), out);
        assertTrue(c.run("ui #Grid[32] #ApplyBtnSlot[0]").contains("[Stu] Need 1x Fenmenex_Particle_Token."));
        c.run("op");
        // Each apply adds one more active effect, even with the same particle. The one paid apply
        // plus nine as OP reach the limit of 10.
        for (int i = 0; i < 9; i++) assertTrue(c.run("ui #Grid[32] #ApplyBtnSlot[0]").contains("Now wearing"));
        assertTrue(c.run("ui #Grid[32] #ApplyBtnSlot[0]").contains("[Stu] Limit reached (10)."));
        assertTrue(c.run("close", "/gpa removeplayer Stu").contains("[Stu] Removed 10 effect(s) of Stu."));
    }

    @Test void disconnectEndsThePreview() {
        c.run("join Dis", "/gpa", "ui #SearchInput weapon_frost", "ui #List[0] #PrevSlot[0]");
        // The preview started before leave is not sent after rejoining.
        assertFalse(c.run("leave", "join Dis", "tick").contains("Weapon_Frost_Mist"));
    }

    @Test void operatorCommandsRefuseOthers() {
        String out = c.run("join Nop", "/gpa token", "/gpa removeplayer x", "/gpa setdefault", "/gpa blockstudio", "/gpa reload",
            "/gpa review", "/gpa reviewreset", "/gpa like", "/gpa usefavs", "/gpa goto 1");
        assertEquals(10, count(out, "[Nop] OP only."), out);
    }

    @Test void coloursAreSixHexDigits() {
        // Six hex digits, with or without "#" and in either case, become the bytes of the three
        // channels: FF gives -1 and 80 gives -128. Three digits, a non-hex digit or null give
        // null.
        assertEquals(new com.hypixel.hytale.protocol.Color((byte) -1, (byte) -128, (byte) 0), Particles.parseColor("#FF8000"));
        assertEquals(Particles.parseColor("#0a0B0c"), Particles.parseColor("0a0B0c"));
        assertNull(Particles.parseColor("#FFF"));
        assertNull(Particles.parseColor("#GG0000"));
        assertNull(Particles.parseColor(null));
    }
}
