/*
 * Drives whole-game scenarios through Main: each test starts a game in a fresh temporary
 * directory, feeds it text commands (keys, clicks, ticks, scrolls, console and server commands)
 * and checks the printed screen, Eureka's fields, the config files and stderr. start replaces the
 * game field, so later play and eureka calls always go to the most recent game. The directory
 * stays the same within a test, so files saved by an earlier game are still there for the next.
 * row turns a labelled row of the printed screen into the widget lines drawn beside that label.
 */
package com.dalnetro.eurekatweaks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of shared/JOBS.md, each through the stand-in game as a player drives it. */
class JobsTest {
    // Where the 640x360 screen puts things: the first value row (max speed from engines) and the buttons.
    private static final String OPEN = "key 75";
    private static final String APPLY = "click 200 340";
    private static final String SAVE = "click 300 340";
    /**
     * The text box of the first value row; clicking it focuses it, so the backspaces and typing
     * that follow edit max speed.
     */
    private static final String MAX_SPEED_BOX = "click 500 130";
    private static final String BACKSPACE = "key 259";

    /**
     * JUnit gives each test method its own directory, which start passes as --dir, so saved
     * configs never carry over between tests.
     */
    @TempDir
    Path dir;

    private Main game;

    /**
     * For start("--permission", "0") the game gets --dir <temp> --permission 0; the --dir pair
     * always comes first.
     */
    private Main start(final String... options) {
        final List<String> args = new ArrayList<>(List.of("--dir", dir.toString()));
        args.addAll(List.of(options));
        game = new Main(args.toArray(String[]::new));
        return game;
    }

    /** Runs each line of input; returns what the game printed after the last one. */
    private String play(final String... lines) {
        // Only the last output is kept; with no lines at all the result is the empty string.
        String out = "";
        for (final String line : lines) {
            out = game.command(line);
        }
        return out;
    }

    /** The widgets drawn on the row whose label is {@code label}. */
    private static String row(final String screen, final String label) {
        // (?m) lets ^ and $ match at each printed line, and the label is quoted so the parentheses
        // in "Engine power (linear)" are taken literally.
        final Matcher at = Pattern.compile("(?m)^y=(\\d+) x=90 " + Pattern.quote(label) + "$").matcher(screen);
        assertTrue(at.find(), () -> label + " is not on screen:\n" + screen);
        final StringBuilder out = new StringBuilder();
        // Widgets are recorded 6 pixels above their label: a label at y=136 gives the prefix
        // "y=130 ", the height the row's clicks use. The trailing space keeps y=130 from also
        // matching y=1300.
        final String top = "y=" + (Integer.parseInt(at.group(1)) - 6) + " ";
        screen.lines().filter(line -> line.startsWith(top)).forEach(line -> out.append(line).append('\n'));
        return out.toString();
    }

    private JsonObject savedValues() throws IOException {
        return JsonParser.parseString(Files.readString(dir.resolve("config/eurekatweaks.json")))
                .getAsJsonObject().getAsJsonObject("values");
    }

    /**
     * Restoring System.err in finally means a failing action cannot leave later tests writing into
     * the buffer; autoflush sends each println to the buffer at once.
     */
    private String stderrWhile(final Runnable action) {
        final PrintStream before = System.err;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            System.setErr(before);
        }
        return captured.toString();
    }

    @Test
    void loadChecksEurekaAndWithoutItWarnsOnceAndOpensReadOnly() {
        String log = stderrWhile(() -> start());
        assertTrue(log.contains("Eureka config bridge ready: 20 tunable fields"), log);
        assertFalse(log.contains("no longer exists") || log.contains("values may be truncated"), log);

        log = stderrWhile(() -> start("--no-eureka"));
        // With limit -1 trailing empty pieces are kept, so pieces minus one counts occurrences:
        // exactly one warning splits into two pieces.
        assertEquals(1, log.split("The tuning screen will open read-only", -1).length - 1, log);
        final String screen = play(OPEN, "tick 1");
        assertTrue(screen.contains("Eureka's config is not reachable. (class org.valkyrienskies.eureka.EurekaConfig not found) #ff5555"), screen);
        assertTrue(screen.contains("[Apply] (inactive)"), screen);
    }

    @Test
    void keyOpensTheScreenWithTheServersValues() {
        start();
        // The server holds 20 before the screen opens, so 20 can only reach the row through the
        // reply handled on "tick 1".
        play("eureka maxSpeedFromEngines 20");
        assertTrue(play(OPEN).contains("{12.0}"), "defaults until the reply arrives");
        final String screen = play("tick 1");
        assertTrue(screen.startsWith("== screen EurekaTweaksScreen =="), screen);
        assertFalse(screen.contains("eurekatweaks."), "every text is translated");
        assertTrue(row(screen, "Max speed from engines").contains("{20.0}"), screen);
    }

    @Test
    void commandOpensTheScreenWithTheServersValues() {
        start();
        play("eureka maxSpeedFromEngines 20");
        final String screen = play("/eurekatweaks", "tick 1");
        assertTrue(row(screen, "Max speed from engines").contains("{20.0}"), screen);
    }

    @Test
    void rowsTakeSliderTypingResetToggleScrollAndShowTooltips() {
        start();
        play(OPEN, "tick 1");
        // The slider spans 0..100 over x 274-466: a click at x 370 is about the middle.
        String screen = play("click 370 130");
        // The slider label <...> and the box {...} both follow the value set by the click.
        assertTrue(row(screen, "Max speed from engines").contains("<50.0>"), screen);
        assertTrue(row(screen, "Max speed from engines").contains("{50.0}"), screen);

        // Four backspaces clear the four characters of "12.0" before typing.
        play(MAX_SPEED_BOX, BACKSPACE, BACKSPACE, BACKSPACE, BACKSPACE);
        screen = play("type 2x");
        assertTrue(row(screen, "Max speed from engines").contains("{2x} #ff5555"), "not a number turns red");
        assertTrue(row(screen, "Max speed from engines").contains("<2.0>"), "and changes nothing past the 2");
        // Two backspaces remove "x" and "2", leaving the box empty before 99999 is typed.
        play(BACKSPACE, BACKSPACE);
        screen = play("type 99999");
        assertTrue(row(screen, "Max speed from engines").contains("{99999} #ff5555"), "past the hard limit stays red");
        // 99999 is past the 10000 hard maximum of this row (see TweakEntryTest), so the text stays
        // red while the value is clamped.
        assertTrue(row(screen, "Max speed from engines").contains("<10000.0>"), "and is clamped");

        // x 540 on the first row is its reset button.
        screen = play("click 540 130");
        assertTrue(row(screen, "Max speed from engines").contains("{12.0}"), "reset to the default");

        // One row a wheel step, whatever the delta: 15 steps reach the last of the 24 rows.
        screen = play(Collections.nCopies(15, "scroll 300 200 -3").toArray(String[]::new));
        assertTrue(row(screen, "Fluid drag").contains("[OFF]"), screen);
        assertFalse(screen.contains("Max speed from engines"), screen);
        // The click at x 400 flips the last row's toggle; hovering then draws the tooltip, whose
        // newline is printed as " | ".
        screen = play("click 400 300", "mouse 300 300");
        assertTrue(row(screen, "Fluid drag").contains("[ON]"), screen);
        assertTrue(screen.contains("tooltip: Whether fluids slow ships down. | Default: false   •   doFluidDrag"), screen);
        // Apply sends the whole screen, so Eureka gets the toggled drag together with the max
        // speed that was reset to 12.0.
        play(APPLY, "tick 1");
        assertEquals(true, game.eureka("doFluidDrag"));
        assertEquals(12.0, game.eureka("maxSpeedFromEngines"));
    }

    @Test
    void multiplierAndPresetsSetEveryRow() {
        start();
        play(OPEN, "tick 1");
        // The multiplier slider is logarithmic from 0.1x to 20x; x 350 is about 2x.
        String screen = play("click 350 50");
        assertTrue(screen.contains("<Speed multiplier: 2.01x>"), screen);
        // 12 × 2.01 = 24.12, shown as 24.0.
        assertTrue(row(screen, "Max speed from engines").contains("{24.0}"), screen);
        assertTrue(row(screen, "Speed mass scale").contains("{1.00}"), "not speed-scaled");

        // The preset buttons sit at y 70: x 300 gives 5x (12 becomes 60, 500000 becomes 2500000),
        // x 400 gives 180 and x 500 brings back 1x and 12.0.
        screen = play("click 300 70");
        assertTrue(screen.contains("<Speed multiplier: 5.00x>"), screen);
        assertTrue(row(screen, "Max speed from engines").contains("{60.0}"), screen);
        assertTrue(row(screen, "Engine power (linear)").contains("{2500000}"), screen);
        screen = play("click 400 70");
        assertTrue(row(screen, "Max speed from engines").contains("{180.0}"), screen);
        screen = play("click 500 70");
        assertTrue(screen.contains("<Speed multiplier: 1.00x>"), screen);
        assertTrue(row(screen, "Max speed from engines").contains("{12.0}"), screen);
    }

    @Test
    void applyWritesEurekaAndChecksPermission() {
        start();
        play(OPEN, "tick 1", "click 300 70");
        String screen = play(APPLY, "tick 1");
        assertEquals(60.0, game.eureka("maxSpeedFromEngines"));
        // The expected value is a boxed Float, so it only equals a Float read back from the float
        // field.
        assertEquals(2_500_000f, game.eureka("enginePowerLinear"));
        assertTrue(row(screen, "Max speed from engines").contains("{60.0}"), screen);
        assertFalse(Files.exists(dir.resolve("config/eurekatweaks.json")), "Apply does not save");

        // Apply is pressed before the reply makes the screen read-only, so it sends the defaults.
        start("--permission", "0");
        // At level 0 the server refuses the write, answers in red chat and turns the screen
        // read-only; Eureka keeps the 20 set before.
        play("eureka maxSpeedFromEngines 20", OPEN);
        screen = play(APPLY);
        assertTrue(screen.contains("chat: You do not have permission to change Eureka's settings. #ff5555"), screen);
        assertTrue(screen.contains("Read-only: you may not change these settings."), screen);
        assertTrue(screen.contains("[Apply] (inactive)"), screen);
        assertEquals(20.0, game.eureka("maxSpeedFromEngines"));

        start("--permission", "2");
        // No tick is played between opening and Apply here, and the 5x preset still reaches
        // Eureka.
        play(OPEN, "click 300 70", APPLY);
        assertEquals(60.0, game.eureka("maxSpeedFromEngines"));

        start("--no-eureka");
        // Without Eureka, Apply gives a red chat error instead of writing.
        screen = play(OPEN, APPLY);
        assertTrue(screen.contains("chat: Eureka's config is not reachable. #ff5555"), screen);
    }

    @Test
    void saveWritesTheJsonAndEurekasToml() throws IOException {
        start();
        // x 200 is the 2x preset: Save both applies and writes both files. turnSpeed stays at 3.0
        // because it is not speed-scaled, and the JSON holds all 20 fields.
        play(OPEN, "tick 1", "click 200 70", SAVE, "tick 1");
        assertEquals(24.0, game.eureka("maxSpeedFromEngines"));
        final JsonObject saved = savedValues();
        assertEquals(24.0, saved.get("maxSpeedFromEngines").getAsDouble());
        assertEquals(1_000_000, saved.get("enginePowerLinear").getAsDouble());
        assertEquals(3.0, saved.get("turnSpeed").getAsDouble());
        assertEquals(20, saved.size());
        final String toml = Files.readString(dir.resolve("config/vs_eureka-server.toml"));
        assertTrue(toml.contains("maxSpeedFromEngines = 24.0"), toml);
        assertTrue(toml.contains("linearBaseSpeed = 6.0"), toml);
    }

    @Test
    void savedValuesAreReappliedOnServerStart() throws IOException {
        start();
        // After the restart the saved 24 is written back over the console's 1.
        play(OPEN, "tick 1", "click 200 70", SAVE, "tick 1", "eureka maxSpeedFromEngines 1");
        play("restart");
        assertEquals(24.0, game.eureka("maxSpeedFromEngines"));

        // A map without the "values" wrapper, with a quoted number, is accepted.
        Files.writeString(dir.resolve("config/eurekatweaks.json"), "{\"turnSpeed\": \"7.5\", \"doFluidDrag\": true}");
        start();
        assertEquals(7.5, game.eureka("turnSpeed"));
        assertEquals(true, game.eureka("doFluidDrag"));
        assertEquals(12.0, game.eureka("maxSpeedFromEngines"), "a bare map sets only what it names");

        // A truncated file leaves the default turnSpeed of 3.0 and is renamed to .corrupt.
        Files.writeString(dir.resolve("config/eurekatweaks.json"), "{\"turnSpeed\": ");
        start();
        assertEquals(3.0, game.eureka("turnSpeed"));
        assertTrue(Files.exists(dir.resolve("config/eurekatweaks.json.corrupt")));
        assertFalse(Files.exists(dir.resolve("config/eurekatweaks.json")));
    }

    @Test
    void savedValuesReturnAfterEurekasConfigReloads() {
        start();
        play(OPEN, "tick 1", "click 200 70", SAVE, "tick 1", "eureka maxSpeedFromEngines 1");
        // With Eureka's bus found nothing reapplies on a timer, so the console's 1 survives 50
        // ticks until the reload.
        play("tick 50");
        assertEquals(1.0, game.eureka("maxSpeedFromEngines"), "with Eureka's bus found there is no poll");
        play("reload");
        assertEquals(24.0, game.eureka("maxSpeedFromEngines"));
    }

    @Test
    void withoutEurekasBusAPollReappliesRevertedValues() {
        start("--no-eureka-bus");
        // The poll has not yet restored 24 thirty ticks after the console change, but has done so
        // ten ticks later.
        play(OPEN, "tick 1", "click 200 70", SAVE, "tick 1", "eureka maxSpeedFromEngines 1", "tick 30");
        assertEquals(1.0, game.eureka("maxSpeedFromEngines"));
        play("tick 10");
        assertEquals(24.0, game.eureka("maxSpeedFromEngines"));
    }

    @Test
    void screenShowsTheSpeedOfTheShipUnderThePlayer() {
        start();
        play(OPEN, "tick 1");
        // A velocity of (3, 0, 4) has length √(9 + 16) = 5, printed as 5.00 m/s; "ship" with no
        // numbers makes the line go away.
        assertTrue(play("ship 3 0 4", "tick 5").contains("Current ship speed: 5.00 m/s #55ffff"));
        assertFalse(play("ship", "tick 5").contains("Current ship speed"));
    }
}
