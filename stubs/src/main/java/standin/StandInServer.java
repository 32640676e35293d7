// Stand-in for a Paper/Folia server: loads one plug-in jar beside a Vault entry and one online player, and runs typed lines.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer implements Server, PluginManager, ServicesManager, GlobalRegionScheduler, AsyncScheduler {
    private static final String USAGE = "java -jar paper-stand-in.jar [--economy ready|late|none] [--balance N]"
            + " [--player NAME] [--perms a,b] PLUGIN.jar";
    private static final String LINES = "Lines: /command args (the player), click SLOT left|right|shift_left|shift_right,"
            + " inv, economy, tick N, stop, or a console command.";

    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(task -> new Thread(task, "Server thread"));
    private final ExecutorService asyncPool = Executors.newCachedThreadPool();
    private final AtomicInteger asyncRunning = new AtomicInteger();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Map.Entry<Listener, Plugin>> listeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();
    private final List<Task> timers = new CopyOnWriteArrayList<>();
    private final List<String> printed = new ArrayList<>();
    private final File folder;
    private final StandInSender console = new StandInSender(this, "CONSOLE", null);
    private final StandInPlayer player;
    private final StandInEconomy economy;
    private long tick;
    private int seen;
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // Log lines carry the level but no plug-in name, unlike the prefix that Bukkit's
            // plug-in loggers add.
            print("[" + record.getLevel() + "] " + record.getMessage()
                    + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private final class Task implements ScheduledTask {
        private final Plugin plugin;
        private final Consumer<ScheduledTask> body;
        private final long period;
        private long next;

        Task(Plugin plugin, Consumer<ScheduledTask> body, long period, long next) {
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.next = next;
        }

        void run() {
            try {
                if (plugin.isEnabled()) body.accept(this);
            } catch (RuntimeException e) {
                print("[SEVERE] A task of " + plugin.getDescription().getName() + " failed: " + e);
            }
        }
    }

    private StandInServer(File folder, Map<String, String> options) {
        this.folder = folder;
        this.player = new StandInPlayer(this, options.get("--player"), Set.of(options.get("--perms").split(",")));
        this.economy = new StandInEconomy(Double.parseDouble(options.get("--balance")));
    }

    public static void main(String[] args) throws Exception {
        File jar = new File(args.length % 2 == 1 ? args[args.length - 1] : "");
        if (!jar.isFile()) {
            System.out.println("Usage: " + USAGE);
            System.exit(2);
        }
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
        StandInServer server = start(new File(System.getProperty("user.dir")), loader, Arrays.copyOf(args, args.length - 1));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); server.settle()) {
            server.type(line);
        }
        server.stop();
        System.exit(0);
    }

    public static StandInServer start(File folder, ClassLoader loader, String... options) throws Exception {
        Map<String, String> chosen = new HashMap<>(Map.of("--economy", "ready", "--balance", "100",
                "--player", "Steve", "--perms", "foliashop.use"));
        for (int i = 0; i < options.length; i += 2) {
            if (!chosen.containsKey(options[i]) || i + 1 == options.length) {
                throw new IllegalArgumentException("Unknown option " + options[i] + ". Usage: " + USAGE);
            }
            chosen.put(options[i], options[i + 1]);
        }
        if (!Set.of("ready", "late", "none").contains(chosen.get("--economy"))) {
            throw new IllegalArgumentException("--economy takes ready, late or none. Usage: " + USAGE);
        }
        StandInServer server = new StandInServer(folder, chosen);
        server.serverThread.submit(() -> server.boot(loader, chosen.get("--economy"))).get();
        return server;
    }

    private Void boot(ClassLoader loader, String economyMode) throws Exception {
        Bukkit.setServer(this);
        if (!economyMode.equals("none")) {
            enable(new JavaPlugin() { }, new PluginDescriptionFile(
                    new ByteArrayInputStream("name: Vault\nversion: stand-in\nmain: none".getBytes(StandardCharsets.UTF_8))));
            if (economyMode.equals("ready")) registerEconomy();
        }
        InputStream yml = loader.getResourceAsStream("plugin.yml");
        if (yml == null) throw new IllegalArgumentException("The plug-in has no plugin.yml");
        PluginDescriptionFile description = new PluginDescriptionFile(yml);
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        // Only the command names from plugin.yml are registered, not their aliases as Bukkit does,
        // so an alias reaches dispatch as an unknown command.
        description.getCommands().keySet().forEach(name -> commands.put(name, new PluginCommand(plugin)));
        enable(plugin, description);
        print("Stand-in server ready in " + folder + "; " + player.getName() + " is online. " + LINES);
        return null;
    }

    private void enable(JavaPlugin plugin, PluginDescriptionFile description) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(logHandler);
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), logger);
        plugins.put(description.getName(), plugin);
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error enabling " + description.getName(), e);
            disablePlugin(plugin);
        }
    }

    private void registerEconomy() {
        if (!plugins.containsKey("Vault") || services.containsKey(Economy.class)) {
            print("No economy to register: Vault is missing or an economy is registered already.");
            return;
        }
        register(Economy.class, economy, plugins.get("Vault"), ServicePriority.Normal);
    }

    public void type(String... lines) {
        serverThread.execute(() -> Arrays.stream(lines).forEach(line -> runLine(line.trim())));
    }

    private void runLine(String line) {
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "click" -> player.click(Integer.parseInt(words[1]), ClickType.valueOf(words[2].toUpperCase(Locale.ROOT)));
                case "inv" -> player.describe();
                case "economy" -> registerEconomy();
                case "tick" -> runTicks(Long.parseLong(words[1]));
                case "stop" -> plugins.values().forEach(this::disablePlugin);
                default -> dispatch(line.startsWith("/") ? player : console, line.substring(line.startsWith("/") ? 1 : 0));
            }
        } catch (RuntimeException e) {
            print("Could not run '" + line + "': " + e + ". " + LINES);
        }
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) sender.sendMessage("Unknown command: " + words[0]);
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void runTicks(long count) {
        for (long i = 0; i < count; i++) {
            tick++;
            for (Task timer : timers) {
                if (timer.next > tick) continue;
                timer.next += timer.period;
                timer.run();
            }
        }
    }

    public void settle() throws Exception {
        do {
            serverThread.submit(() -> { }).get();
            while (asyncRunning.get() > 0) Thread.sleep(5);
            serverThread.submit(() -> { }).get();
        } while (asyncRunning.get() > 0);
    }

    public String await(String text) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            synchronized (printed) {
                for (int i = seen; i < printed.size(); i++) {
                    if (!printed.get(i).contains(text)) continue;
                    seen = i + 1;
                    return printed.get(i);
                }
            }
        }
        throw new AssertionError("Never printed: " + text);
    }

    public String output() {
        synchronized (printed) {
            return String.join("\n", printed);
        }
    }

    public void stop() throws Exception {
        if (serverThread.isShutdown()) return;
        type("stop");
        settle();
        serverThread.shutdown();
        asyncPool.shutdown();
    }

    ScheduledTask runOnServerThread(Plugin plugin, Consumer<ScheduledTask> body) {
        Task task = new Task(plugin, body, 0, tick);
        serverThread.execute(task::run);
        return task;
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> body) {
        Task task = new Task(plugin, body, 0, tick);
        asyncRunning.incrementAndGet();
        asyncPool.execute(() -> {
            try {
                task.run();
            } finally {
                asyncRunning.decrementAndGet();
            }
        });
        return task;
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> body, long initialDelayTicks, long periodTicks) {
        Task task = new Task(plugin, body, Math.max(1, periodTicks), tick + Math.max(1, initialDelayTicks));
        timers.add(task);
        return task;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * Only the enabled flag is cleared: Bukkit also unregisters the plug-in's listeners, services
     * and tasks, but here they stay stored, callEvent and Task.run just skip the disabled plug-in,
     * and its services remain registered.
     */
    @Override
    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(Map.entry(listener, plugin));
    }

    /**
     * Handlers run in registration order with EventPriority and ignoreCancelled ignored, and only
     * public methods are found through getMethods, whereas Bukkit sorts by priority, skips
     * cancelled events for ignoreCancelled handlers and also finds non-public handlers.
     */
    @Override
    public void callEvent(Event event) {
        for (Map.Entry<Listener, Plugin> entry : listeners) {
            if (!entry.getValue().isEnabled()) continue;
            for (Method method : entry.getKey().getClass().getMethods()) {
                if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    method.setAccessible(true);
                    method.invoke(entry.getKey(), event);
                } catch (ReflectiveOperationException e) {
                    print("[SEVERE] Could not pass " + event.getClass().getSimpleName() + " to "
                            + entry.getValue().getDescription().getName() + ": " + (e.getCause() == null ? e : e.getCause()));
                }
            }
        }
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        RegisteredServiceProvider<T> registration = new RegisteredServiceProvider<>(service, provider);
        services.put(service, registration);
        print(plugin.getDescription().getName() + " registered the " + service.getSimpleName() + " service");
        callEvent(new ServiceRegisterEvent(registration));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    @Override
    public String getName() {
        return "Paper stand-in";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public boolean getOnlineMode() {
        return true;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.of(player);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return this;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new StandInInventory(owner, size, title);
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    void print(String line) {
        synchronized (printed) {
            printed.add(line);
        }
        System.out.println(line);
    }
}
