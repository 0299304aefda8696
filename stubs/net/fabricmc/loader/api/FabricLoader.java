// Stand-in for Fabric Loader (not served by any registry): reads each fabric.mod.json on the
// classpath, creates its "main" entrypoints and calls onInitialize() once, and knows the game folder.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FabricLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("FabricLoader");
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final List<Path> modRoots = new ArrayList<>();
    private Path gameDir = Path.of("run");
    private boolean launched;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** The folders or jars that hold each loaded mod's files. */
    public List<Path> getModRoots() {
        return Collections.unmodifiableList(modRoots);
    }

    /**
     * Points the loader at a game folder; the first call also loads the mods. Entrypoints run once
     * per process, as in the game, so a later call (a new server in the same process) only moves
     * the game folder.
     */
    public synchronized void launch(Path gameDir) throws Exception {
        this.gameDir = gameDir;
        if (launched) {
            return;
        }
        launched = true;
        for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
            JsonObject json;
            try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException ignored) {
                }
            }
            modRoots.add(Path.of(uri).getParent());
            LOGGER.info("Loading mod {} {}", json.get("id").getAsString(), json.get("version").getAsString());
            JsonObject entrypoints = json.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("main")) {
                continue;
            }
            for (JsonElement entry : entrypoints.getAsJsonArray("main")) {
                Class<?> type = Class.forName(entry.getAsString());
                ((ModInitializer) type.getDeclaredConstructor().newInstance()).onInitialize();
                LOGGER.info("Initialized {}", type.getName());
            }
        }
    }
}
