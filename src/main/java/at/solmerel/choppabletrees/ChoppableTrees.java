/*
 * Acts as the plug-in's entry point and its one settings holder. onEnable stores the instance,
 * writes the bundled config.yml only when none exists, and reads every setting into fields. It
 * then registers the chop listener and restarts regrows saved by an earlier run. onDisable saves
 * the pending regrows and clears the static TreeData store. The listener and helpers read settings
 * through the getters or through getInstance(). Settings are read once per enable: loadSettings
 * adds to worlds, axeDamage and logConfigs without clearing them first.
 */
package at.solmerel.choppabletrees;

import at.solmerel.choppabletrees.data.TreeData;
import at.solmerel.choppabletrees.events.TreeChopListener;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ChoppableTrees extends JavaPlugin {

    /**
     * Whether a chop needs the player to sneak (SHIFT), not to sneak (NO_SHIFT), or either way
     * (ALWAYS).
     */
    public enum ChopTrigger {
        ALWAYS, SHIFT, NO_SHIFT
    }

    /**
     * The settings of one log type under logs.&lt;MATERIAL&gt; in config.yml.
     */
    public static final class LogConfig {
        /**
         * Starting health of a tree of this log type; defaults to 10 when the key is missing.
         */
        public final int health;
        public final Material stumpBlock;
        public final int dropAmount;
        /**
         * Seconds from the fall to the regrow; defaults to 120.
         */
        public final int regrowSeconds;
        public final Sound fellSound;
        /**
         * Holds only the names that resolved to a Particle, and is an unmodifiable copy made by
         * List.copyOf.
         */
        public final List<Particle> fellParticles;

        LogConfig(int health, Material stumpBlock, int dropAmount, int regrowSeconds, Sound fellSound, List<Particle> fellParticles) {
            this.health = health;
            this.stumpBlock = stumpBlock;
            this.dropAmount = dropAmount;
            this.regrowSeconds = regrowSeconds;
            this.fellSound = fellSound;
            this.fellParticles = fellParticles;
        }
    }

    /**
     * Is null until onEnable runs, and is not reset by onDisable.
     */
    private static ChoppableTrees instance;

    /**
     * Names from the "worlds" list. A missing or empty list turns the plug-in off in every world,
     * because isWorldEnabled is a plain contains check.
     */
    private final Set<String> worlds = new HashSet<>();
    /**
     * Holds only the entries whose log material, stump block and fell sound all resolved; other
     * keys are skipped with a warning.
     */
    private final Map<Material, LogConfig> logConfigs = new EnumMap<>(Material.class);
    /**
     * Keys are kept exactly as written in config.yml, for example "LUMBER AXE" with its space.
     */
    private final Map<String, Integer> axeDamage = new HashMap<>();
    private boolean requirePermission;
    private ChopTrigger chopTrigger;
    private boolean damageAxePerChop;
    private boolean showEffects;
    private int detectMinLogs;
    private int detectMinHeight;
    private int detectMinLeaves;
    private int detectLeafMaxDistance;
    private int detectRecentBreakSeconds;
    private boolean autumnEnabled;
    private List<Integer> autumnMonths;
    private boolean xmasEnabled;
    private List<Integer> xmasMonths;
    private TreeChopListener listener;

    public static ChoppableTrees getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        // Set first, so that getInstance works for any code the listener runs from here on.
        instance = this;
        saveDefaultConfig();
        // Runs before the listener exists, so the listener sees complete settings from its first
        // event.
        loadSettings(getConfig());

        listener = new TreeChopListener(this);
        getServer().getPluginManager().registerEvents(listener, this);
        // Called after registration, so regrowing blocks are already guarded by the listener while
        // saved jobs restart.
        listener.resumePendingRegrows();
    }

    @Override
    public void onDisable() {
        // The listener is null if onEnable failed before creating it; in that case there is
        // nothing to save.
        if (listener != null) {
            listener.savePendingRegrowsNow();
        }
        // TreeData is used through static methods, so its state would otherwise outlive this
        // enable.
        TreeData.clear();
    }

    private void loadSettings(FileConfiguration config) {
        worlds.addAll(config.getStringList("worlds"));
        requirePermission = config.getBoolean("require-permission", false);
        // lookup trims and upper-cases the value, so " shift " gives SHIFT. An unknown name gives
        // null, which is caught just below.
        chopTrigger = lookup(ChopTrigger::valueOf, config.getString("chop-trigger", "ALWAYS"));
        if (chopTrigger == null) {
            // The raw value is read again for the message. Here "" is only the fallback text shown
            // when the key is absent.
            logWarning("Unknown chop-trigger '" + config.getString("chop-trigger", "") + "', using ALWAYS.");
            chopTrigger = ChopTrigger.ALWAYS;
        }
        damageAxePerChop = config.getBoolean("damage-axe-per-chop", true);
        showEffects = config.getBoolean("show-effects", true);

        detectMinLogs = config.getInt("detect.min-logs", 3);
        detectMinHeight = config.getInt("detect.min-height", 3);
        detectMinLeaves = config.getInt("detect.min-leaves", 4);
        detectLeafMaxDistance = config.getInt("detect.leaf-max-distance", 6);
        detectRecentBreakSeconds = config.getInt("detect.recent-break-seconds", 60);

        autumnEnabled = config.getBoolean("seasons.autumn.enabled", false);
        autumnMonths = config.getIntegerList("seasons.autumn.months");
        xmasEnabled = config.getBoolean("seasons.christmas.enabled", false);
        xmasMonths = config.getIntegerList("seasons.christmas.months");

        ConfigurationSection damageSection = config.getConfigurationSection("axe-damage");
        if (damageSection != null) {
            // Only the direct children of axe-damage are read. getInt falls back to 1 when a value
            // is not a number.
            for (String key : damageSection.getKeys(false)) {
                axeDamage.put(key, damageSection.getInt(key, 1));
            }
        }

        ConfigurationSection logs = config.getConfigurationSection("logs");
        if (logs == null) {
            return;
        }
        for (String key : logs.getKeys(false)) {
            // matchMaterial ignores case, so "oak_log" and "OAK_LOG" resolve to the same material.
            Material material = Material.matchMaterial(key);
            String stumpName = logs.getString(key + ".stump-block", "OAK_SAPLING");
            Material stumpBlock = Material.matchMaterial(stumpName);
            String soundName = logs.getString(key + ".fell-sound", "BLOCK_WOOD_BREAK");
            Sound fellSound = lookup(Sound::valueOf, soundName);
            // A single unresolved name drops the whole entry, so getLogConfig returns null for
            // that log type and it is never chopped.
            if (material == null || stumpBlock == null || fellSound == null) {
                logWarning("Skipping logs." + key + ": unknown material or sound (" + key + ", " + stumpName + ", " + soundName + ").");
                continue;
            }

            List<Particle> particles = new ArrayList<>();
            // Unknown particles are dropped one by one with a warning, and the log entry is still
            // kept.
            for (String particleName : logs.getStringList(key + ".fell-particles")) {
                Particle particle = lookup(Particle::valueOf, particleName);
                if (particle == null) {
                    logWarning("Skipping unknown particle '" + particleName + "' in logs." + key + ".");
                } else {
                    particles.add(particle);
                }
            }

            // If two keys resolve to one material, for example "oak_log" and "OAK_LOG", the one
            // read later replaces the earlier one.
            logConfigs.put(material, new LogConfig(
                    logs.getInt(key + ".health", 10),
                    stumpBlock,
                    logs.getInt(key + ".drop-amount", 1),
                    logs.getInt(key + ".regrow-seconds", 120),
                    fellSound,
                    List.copyOf(particles)
            ));
        }
    }

    /**
     * Returns null when no constant of that name exists.
     */
    private static <T> T lookup(Function<String, T> valueOf, String name) {
        try {
            // Locale.ROOT keeps the upper-casing the same on every server locale. Under a Turkish
            // locale, "i" would otherwise become a dotted capital I.
            return valueOf.apply(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public ChopTrigger getChopTrigger() {
        return chopTrigger;
    }

    /**
     * Returns null for any material that has no valid logs entry.
     */
    public LogConfig getLogConfig(Material material) {
        return logConfigs.get(material);
    }

    public Map<Material, LogConfig> getLogConfig() {
        // Returns the live map, not a copy, so any change a caller makes is seen by every later
        // lookup.
        return logConfigs;
    }

    public Map<String, Integer> getAxeDamageConfig() {
        // Returns the live map, with keys exactly as written in config.yml.
        return axeDamage;
    }

    public boolean isWorldEnabled(String worldName) {
        // An exact, case-sensitive match on the world name.
        return worlds.contains(worldName);
    }

    public boolean isRequirePermission() {
        return requirePermission;
    }

    public boolean isDamageAxePerChop() {
        return damageAxePerChop;
    }

    public boolean isShowEffects() {
        return showEffects;
    }

    public int getDetectMinLogs() {
        return detectMinLogs;
    }

    public int getDetectMinHeight() {
        return detectMinHeight;
    }

    public int getDetectMinLeaves() {
        return detectMinLeaves;
    }

    public int getDetectLeafMaxDistance() {
        return detectLeafMaxDistance;
    }

    public int getDetectRecentBreakSeconds() {
        return detectRecentBreakSeconds;
    }

    public boolean isAutumnEnabled() {
        return autumnEnabled;
    }

    public List<Integer> getAutumnMonths() {
        return autumnMonths;
    }

    public boolean isXmasEnabled() {
        return xmasEnabled;
    }

    public List<Integer> getXmasMonths() {
        return xmasMonths;
    }

    public void logInfo(String message) {
        getLogger().info(message);
    }

    public void logWarning(String message) {
        getLogger().warning(message);
    }
}
