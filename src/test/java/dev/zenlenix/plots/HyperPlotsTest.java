/*
 * Tests the HyperPlots addon by enabling HyperPlotsPlugin, loading scripts through
 * ZenleNixAPI.load and comparing what they print and log. Before each test, start makes a fresh
 * world name, enables a bare PlotSquared plug-in if none is running, and captures the addon's
 * logger and System.out. run loads the given lines as a script named after the world, and printed
 * keeps only that script's lines. After each test, stop restores System.out, disables the addon if
 * it is still enabled, and drops every word and event registered under its name.
 */
package dev.zenlenix.plots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.plotsquared.bukkit.util.BukkitUtil;
import com.plotsquared.core.plot.Plot;
import dev.zenlenix.api.ZenleNixAPI;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The stand-ins keep their state in static fields, so each test has a world, and a script, of its own. */
class HyperPlotsTest {
    /**
     * Static because JUnit builds a new instance for each test; the first test gets "world1", the
     * next "world2".
     */
    private static int tests;
    private final PluginManager plugins = Bukkit.getPluginManager();
    /**
     * Messages logged under the addon's name go to the list log through the handler below.
     */
    private final Logger logger = Logger.getLogger(PlotSyntax.ADDON);
    private final List<String> log = new ArrayList<>();
    private final Handler logged = new Handler() {
        @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };
    /**
     * Keeps the real System.out so stop can restore it.
     */
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private String world;

    @BeforeEach
    void start() {
        world = "world" + ++tests;
        Bukkit.createWorld(world);
        // A test that disabled PlotSquared leaves getPlugin returning null, so the next test
        // enables a new one here.
        if (plugins.getPlugin("PlotSquared") == null) enable(new JavaPlugin(), "PlotSquared");
        logger.addHandler(logged);
        // Autoflush makes each println reach the buffer before printed reads it.
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void stop() {
        System.setOut(console);
        logger.removeHandler(logged);
        // The addon may already have disabled itself, in which case getPlugin gives null and there
        // is nothing to disable.
        if (plugins.getPlugin(PlotSyntax.ADDON) != null) plugins.disablePlugin(plugins.getPlugin(PlotSyntax.ADDON));
        // Also drops words that a test registered through PlotSyntax.register directly; handlers
        // loaded by scripts stay.
        ZenleNixAPI.unregister(PlotSyntax.ADDON);
    }

    private JavaPlugin enable(JavaPlugin plugin, String name) {
        plugin.setName(name);
        plugins.enablePlugin(plugin);
        return plugin;
    }

    /**
     * Returns the plug-in so a test can disable and re-enable the same instance.
     */
    private JavaPlugin enable() { return enable(new HyperPlotsPlugin(), PlotSyntax.ADDON); }

    private Location place(double x, double z) { return new Location(Bukkit.getWorld(world), x, 64, z); }

    /**
     * Script text in the 'location x y z in world' form that Reader.value parses, e.g. "location 5
     * 64 5 in world3".
     */
    private String at(int x, int z) { return "location " + x + " 64 " + z + " in " + world; }

    private Player join(String name, double x, double z) { return Bukkit.join(name, place(x, z)); }

    /**
     * The owner must stand on a plot; on a road getPlot gives null and this throws.
     */
    private Plot claim(Player owner) {
        Plot plot = BukkitUtil.adapt(owner.getLocation()).getPlot();
        plot.setOwner(owner.getUniqueId());
        return plot;
    }

    /** Loads a script named after this test's world, its top-level lines run as the player. */
    private List<String> run(Player player, String... lines) {
        ZenleNixAPI.load(world, List.of(lines), player);
        return printed();
    }

    /** The lines that this test's script printed since the last call, each behind its line number. */
    private List<String> printed() {
        // Handlers loaded by earlier tests stay and still print under their own script names, so
        // only this world's lines count. "world3:5: false" becomes "5: false".
        List<String> lines = out.toString().lines().filter(line -> line.startsWith(world + ":"))
            .map(line -> line.substring(world.length() + 1)).toList();
        out.reset();
        return lines;
    }

    @Test
    void startWithPlotSquaredRegistersTheWordsAndEvents() {
        enable();
        // log.get(0) is the first message the addon logs when it enables.
        assertTrue(log.get(0).startsWith("Scripts can now use 'on plot enter', 'on plot leave'"), log.get(0));
        assertEquals(List.of("5: false"), run(null, "on plot enter:", "    print {_plot}", "on plot leave:",
            "    print {_plot}", "print plot claimed at " + at(5, 5)));
    }

    @Test
    void startWithoutPlotSquaredDisablesItselfAndLeavesTheEngineAlone() {
        // PlotSquared is disabled first, so the addon finds it missing while it enables.
        plugins.disablePlugin(plugins.getPlugin("PlotSquared"));
        enable();
        assertEquals(List.of("HyperPlots needs PlotSquared, which is not running. Install PlotSquared and restart."), log);
        assertNull(plugins.getPlugin(PlotSyntax.ADDON));
        // With no 'plot' expression registered, value falls through to a number and fails on
        // 'plot'.
        assertEquals(List.of("1: expected a value but found 'plot'", "2: no addon has the event 'plot enter'"),
            run(null, "print plot at " + at(5, 5), "on plot enter:"));
        // Words registered under the same name before it disables itself stay loaded.
        PlotSyntax.register(new HyperPlotsPlugin());
        // This second enable still lacks PlotSquared, yet 'plot at' now parses and prints null.
        enable();
        assertEquals(List.of("1: null"), run(null, "print plot at " + at(5, 5)));
    }

    @Test
    void stopUnregistersAndForgetsWherePlayersStand() {
        JavaPlugin plugin = enable();
        run(null, "on plot enter:", "    print {_plot}");
        Player alex = join("Alex", 5, 5);
        // The enter event for a join only fires on the tick after it; the "2:" is the handler's
        // own line in the script.
        Bukkit.getScheduler().tick();
        assertEquals(List.of("2: 0;0"), printed());
        plugins.disablePlugin(plugin);
        assertEquals(List.of("1: expected a value but found 'plot'", "2: no addon has the event 'plot leave'"),
            run(null, "print plot at " + at(5, 5), "on plot leave:"));
        // The handler loaded before the disable is still in place.
        plugins.enablePlugin(plugin);
        // 5,5 and 6,5 both lie in plot 0;0, yet enter fires again, so the disable made the addon
        // forget where Alex stood.
        alex.move(place(6, 5));
        assertEquals(List.of("2: 0;0"), printed());
    }

    @Test
    void plotAtAPlaceAndNoPlotOnARoadOrInAWorldNotLoaded() {
        enable();
        Player alex = join("Alex", 5, 5);
        assertEquals(List.of("1: 0;0", "2: false"), run(alex, "print plot at " + at(5, 5), "print plot claimed at " + at(5, 5)));
        claim(alex);
        // floorMod(35, 40) = 35 ≥ 32 and floorMod(39, 40) = 39 ≥ 32 are roads, giving null, false,
        // null and []; "nowhere" is no loaded world.
        assertEquals(List.of("1: true", "2: null", "3: false", "4: null", "5: []", "6: null"), run(alex,
            "print plot claimed at " + at(5, 5), "print plot at " + at(35, 5), "print plot claimed at " + at(5, 39),
            "print owner of plot at " + at(35, 5), "print owners of plot at " + at(35, 5),
            "print plot at location 5 64 5 in nowhere"));
    }

    @Test
    void whoIsOnAPlot() {
        enable();
        Player alex = join("Alex", 5, 5), sam = join("Sam", 6, 5), kim = join("Kim", 7, 5);
        Plot plot = claim(alex);
        plot.addMember(sam.getUniqueId());
        plot.addTrusted(kim.getUniqueId());
        // Sam is now on both the member and denied lists, and both lists report him.
        plot.addDenied(sam.getUniqueId());
        assertEquals(List.of("1: Alex", "2: [Alex]", "3: [Sam]", "4: [Kim]", "5: [Sam]"), run(alex,
            "print owner of plot at " + at(5, 5), "print owners of plot at " + at(5, 5), "print members of plot at " + at(5, 5),
            "print trusted of plot at " + at(5, 5), "print denied of plot at " + at(5, 5)));
    }

    @Test
    void thePlotAPlayerStandsOn() {
        enable();
        Player alex = join("Alex", 5, 5);
        // floorDiv(45, 40) = 1 puts Sam on plot 1;0; "Nobody" never joined.
        join("Sam", 45, 5);
        assertEquals(List.of("1: 0;0", "2: 1;0", "3: null"),
            run(alex, "print plot of player", "print plot of \"Sam\"", "print plot of \"Nobody\""));
    }

    @Test
    void thePlotsAPlayerOwns() {
        enable();
        // Plots are kept per world and id for the whole run, and ids come from names, so a name
        // unique to this test keeps earlier claims out of the count.
        Player owner = join(world + "Owner", 5, 5);
        claim(owner);
        // 45,45 lies in plot 1;1, so the owner now owns two plots and the count prints as the
        // double 2.0.
        owner.teleport(place(45, 45));
        claim(owner);
        assertEquals(List.of("1: [0;0, 1;1]", "2: 2.0"),
            run(owner, "print plots of player", "print plot count of \"" + owner.getName() + "\""));
    }

    @Test
    void addToAPlotKeepsAPlayerOnOneList() {
        enable();
        join("Sam", 45, 5);
        Player alex = join("Alex", 5, 5);
        claim(alex);
        assertEquals(List.of("2: [Sam]", "4: []", "5: [Sam]", "6: expected 'member' but found 'owner'", "7: [Sam]"), run(alex,
            "add \"Sam\" to plot at " + at(5, 5), "print members of plot at " + at(5, 5),
            "add \"Sam\" to plot at " + at(5, 5) + " as trusted", "print members of plot at " + at(5, 5),
            "print trusted of plot at " + at(5, 5), "add \"Sam\" to plot at " + at(5, 5) + " as owner",
            "print trusted of plot at " + at(5, 5)));
    }

    @Test
    void denyFromAPlot() {
        enable();
        Player alex = join("Alex", 5, 5);
        claim(alex);
        // 'player' means the script's own player; the deny moves Alex from the trusted list to the
        // denied list.
        assertEquals(List.of("3: []", "4: [Alex]"), run(alex, "add player to plot at " + at(5, 5) + " as trusted",
            "deny player from plot at " + at(5, 5), "print trusted of plot at " + at(5, 5), "print denied of plot at " + at(5, 5)));
    }

    @Test
    void removeFromAPlotAndTheWarningsThatChangeNothing() {
        enable();
        Player alex = join("Alex", 5, 5);
        Plot plot = claim(alex);
        plot.addDenied(alex.getUniqueId());
        assertEquals(List.of("4: []"), run(alex, "add \"Nobody\" to plot at " + at(35, 5),
            "add \"Nobody\" to plot at " + at(5, 5), "remove player from plot at " + at(5, 5), "print denied of plot at " + at(5, 5)));
        // subList(1, …) skips the message logged on enable at index 0.
        assertEquals(List.of(world + ":1 there is no plot at that place", world + ":2 nobody called 'Nobody' has played here"),
            log.subList(1, log.size()));
        assertTrue(plot.getMembers().isEmpty());
    }

    @Test
    void plotEventsFireOncePerPlotCrossed() {
        enable();
        claim(join("Alex", 45, 5));
        // This tick handles Alex's join before any handler of this test is loaded.
        Bukkit.getScheduler().tick();
        run(null, "on plot enter:", "    print {_plot}", "    print {_owner}", "    print {_owners}",
            "on plot leave:", "    print {_plot}");
        Player sam = join("Sam", 5.2, 5);
        // 5.2,5 and 5.7,5.9 are both on plot 0;0, and before the tick nothing fires.
        sam.move(place(5.7, 5.9));
        assertEquals(List.of(), printed());
        Bukkit.getScheduler().tick();
        assertEquals(List.of("2: 0;0", "3: null", "4: []"), printed());
        sam.move(place(45, 5));
        assertEquals(List.of("6: 0;0", "2: 1;0", "3: Alex", "4: [Alex]"), printed());
        sam.move(place(75, 5));
        // floorMod(75, 40) = 35 is a road, so only the leave event fires.
        assertEquals(List.of("6: 1;0"), printed());
        sam.teleport(place(5, 45));
        // A teleport fires like a move: z = 45 lands on plot 0;1.
        assertEquals(List.of("2: 0;1", "3: null", "4: []"), printed());
        sam.quit();
        Bukkit.join("Sam", sam.getLocation());
        Bukkit.getScheduler().tick();
        // After the quit and rejoin on the same spot, enter fires again on the tick, so a quit
        // also drops where Sam stood.
        assertEquals(List.of("2: 0;1", "3: null", "4: []"), printed());
    }
}
