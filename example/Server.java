/*
 * Starts a small console-driven server session. Unless the --without-plotsquared argument is
 * given, it enables a bare plug-in named PlotSquared first. It then builds the plug-in class named
 * by the "main" key of plugin.yml and enables it under the "name" key. Each console line is split
 * into words and handed to act, which creates worlds, joins or moves players, claims plots or
 * loads script files. After every line, failed or not, the scheduler runs one tick. On "stop" or
 * the end of input, the plug-in is disabled.
 */
import com.plotsquared.bukkit.util.BukkitUtil;
import com.plotsquared.core.plot.Plot;
import dev.zenlenix.api.ZenleNixAPI;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The start: plays the server's part with the stand-ins in stubs/. It loads the plug-in named in
 * plugin.yml as a server does, then runs one console action a line, and a server tick after each.
 */
public final class Server {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%n");
        PluginManager plugins = Bukkit.getPluginManager();
        // PlotSquared is enabled before the plug-in, so the plug-in can already find it while it
        // enables.
        if (!List.of(args).contains("--without-plotsquared")) {
            JavaPlugin plotSquared = new JavaPlugin();
            plotSquared.setName("PlotSquared");
            plugins.enablePlugin(plotSquared);
        }
        Properties yml = new Properties();
        // Properties accepts ':' as a key/value separator, so flat lines such as "main:
        // some.Class" read as key "main"; only such single-line entries are read correctly.
        yml.load(Server.class.getResourceAsStream("/plugin.yml"));
        // The main class must be on the class path and have a public no-argument constructor, or
        // startup fails before the console loop.
        JavaPlugin plugin = (JavaPlugin) Class.forName(yml.getProperty("main")).getConstructor().newInstance();
        plugin.setName(yml.getProperty("name"));
        plugins.enablePlugin(plugin);

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            // An empty line gives the single word "", which act reports as an unknown action; the
            // tick after it still runs.
            String[] words = line.trim().split("\\s+");
            // "stop" leaves before the tick, so no tick follows it.
            if (words[0].equals("stop")) break;
            // Missing words (ArrayIndexOutOfBoundsException) and bad numbers
            // (NumberFormatException) are RuntimeExceptions, and an unreadable script file is an
            // IOException; each is printed and the loop goes on.
            try {
                act(words);
            } catch (RuntimeException | IOException e) {
                System.out.println("could not do '" + line.trim() + "': " + e);
            }
            // Work the plug-in scheduled during the action only runs here, so an effect of a line
            // can show after its own output.
            Bukkit.getScheduler().tick();
        }
        // Also reached when input ends, since readLine then gives null.
        plugins.disablePlugin(plugin);
    }

    private static void act(String[] words) throws IOException {
        if (words[0].equals("world")) {
            Bukkit.createWorld(words[1]);
            return;
        }
        if (words[0].equals("join")) {
            // Form "join <name> <world> <x> <y> <z>"; the coordinates start at words[3].
            Bukkit.join(words[1], at(words[2], words, 3));
            return;
        }
        // Each remaining action names an online player in words[1], so that lookup is shared
        // before the switch.
        if (!List.of("move", "teleport", "quit", "claim", "script").contains(words[0])) {
            System.out.println("unknown action '" + words[0] + "'");
            return;
        }
        // Only online players are found, so a player who quit is reported as not online.
        Player player = Bukkit.getPlayerExact(words[1]);
        if (player == null) {
            System.out.println("no player '" + words[1] + "' is online");
            return;
        }
        switch (words[0]) {
            // "move <name> <x> <y> <z>" keeps the player's current world, so its numbers start at
            // words[2].
            case "move" -> player.move(at(player.getLocation().getWorld().getName(), words, 2));
            case "teleport" -> player.teleport(at(words[2], words, 3));
            case "quit" -> player.quit();
            case "claim" -> {
                // Uses the block under the player; where no plot is found, getPlot gives null and
                // nothing is claimed.
                Plot plot = BukkitUtil.adapt(player.getLocation()).getPlot();
                if (plot == null) System.out.println(words[1] + " stands on no plot");
                else plot.setOwner(player.getUniqueId());
            }
            default -> ZenleNixAPI.load(words[2], Files.readAllLines(Path.of(words[2])), player);
        }
    }

    /** The place in that world at the three numbers from words[from]. */
    private static Location at(String world, String[] words, int from) {
        // A world name that is not loaded gives a Location with a null world. Example: "teleport
        // Alex world 5 64 5" calls at("world", words, 3) and reads words[3..5].
        return new Location(Bukkit.getWorld(world), Double.parseDouble(words[from]),
            Double.parseDouble(words[from + 1]), Double.parseDouble(words[from + 2]));
    }
}
