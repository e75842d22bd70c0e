// Stand-in for the Eureka mod's server config: the live values in SERVER, and one TOML-backed config value
// for each of its fields, in config/vs_eureka-server.toml under the [server] section.
package org.valkyrienskies.eureka;

import com.electronwill.nightconfig.core.file.FileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.loading.FMLPaths;

import org.valkyrienskies.core.internal.config.ConfigEntry;

public final class EurekaConfig {
    public static final String FILE_NAME = "vs_eureka-server.toml";

    public static final Server SERVER = new Server();

    private static Map<String, ForgeConfigSpec.ConfigValue<?>> forgeValues;

    private EurekaConfig() {
    }

    public static synchronized Map<String, ForgeConfigSpec.ConfigValue<?>> getForgeConfigValuesMap() {
        if (forgeValues == null) {
            final Path path = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
            final FileConfig file = FileConfig.builder(path, TomlFormat.instance()).sync().build();
            try {
                Files.createDirectories(path.getParent());
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
            if (Files.exists(path)) {
                file.load();
            }
            final Server defaults = new Server();
            final Map<String, ForgeConfigSpec.ConfigValue<?>> values = new LinkedHashMap<>();
            for (final Field field : Server.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                final String key = "server." + field.getName();
                values.put(key, new ForgeConfigSpec.ConfigValue<>(file, key, defaultOf(field, defaults)));
            }
            forgeValues = Collections.unmodifiableMap(values);
        }
        return forgeValues;
    }

    /** TOML has no single-precision numbers, so a float field's value is kept as a double. */
    private static Object defaultOf(final Field field, final Server defaults) {
        try {
            final Object value = field.get(defaults);
            return value instanceof Float f ? (Object) f.doubleValue() : value;
        } catch (final IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Server {
        @ConfigEntry(description = "Top speed, in m/s, that engines can push a ship to.")
        public double maxSpeedFromEngines = 12.0;
        @ConfigEntry(description = "Top speed, in m/s, that engines can push a ship backwards.")
        public double maxReverseSpeedFromEngines = 5.0;
        @ConfigEntry(description = "Forward force an engine gives at full heat.")
        public float enginePowerLinear = 500000f;
        @ConfigEntry(description = "Forward force an engine gives while it is barely heated.")
        public float enginePowerLinearMin = 10000f;
        @ConfigEntry(description = "Speed, in m/s, a ship moves at without engines.")
        public double linearBaseSpeed = 3.0;
        @ConfigEntry(description = "How strongly a ship's mass scales its speed.")
        public double speedMassScale = 1.0;
        @ConfigEntry(description = "Speed lost per unit of mass.")
        public double linearMassScaling = 2.0E-4;
        @ConfigEntry(description = "Mass past which the speed penalty stops growing.")
        public double linearMaxMass = 10000.0;
        @ConfigEntry(description = "How fast a ship turns, in degrees per second.")
        public double turnSpeed = 3.0;
        @ConfigEntry(description = "How quickly a ship reaches its turn speed.")
        public double turnAcceleration = 10.0;
        @ConfigEntry(description = "Turning force an engine gives.")
        public float enginePowerAngular = 1.0f;
        @ConfigEntry(description = "Ship size, in blocks, past which turning slows down.")
        public double maxSizeForTurnSpeedPenalty = 16.0;
        @ConfigEntry(description = "How fast the helm raises a ship.")
        public double baseImpulseElevationRate = 2.0;
        @ConfigEntry(description = "How fast the helm lowers a ship.")
        public double baseImpulseDescendRate = 4.0;
        @ConfigEntry(description = "Top climb speed, in m/s, that balloons give.")
        public double balloonElevationMaxSpeed = 5.5;
        @ConfigEntry(description = "How quickly a ship settles at its target height.")
        public double elevationSnappiness = 1.0;
        @ConfigEntry(description = "Mass one balloon can lift.")
        public double massPerBalloon = 5000.0;
        @ConfigEntry(description = "Lift a floater block gives in fluid.")
        public double floaterBuoyantLift = 2000.0;
        @ConfigEntry(description = "Balloons one engine can drive; 0 means no limit.")
        public int maxBalloonsPerEngine = 0;
        @ConfigEntry(description = "Whether fluids slow ships down.")
        public boolean doFluidDrag = false;
    }
}
