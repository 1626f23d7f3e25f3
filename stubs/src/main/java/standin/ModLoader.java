// The host's loading part, standing in for Forge's mod loader: reads every META-INF/mods.toml on
// the class path into the ModList, then scans the classes beside it as Forge does, without loading
// them; constructs each @Mod class of those mods and registers their @Mod.EventBusSubscriber
// classes on the MOD or FORGE bus they name, only for the dist they name.
package standin;

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

public class ModLoader {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");

    public final EventBus modBus = new EventBus();
    public final EventBus forgeBus = new EventBus();

    public static ModLoader load(Dist dist) throws Exception {
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();
        List<String> modIds = new ArrayList<>();
        List<String> annotated = new ArrayList<>();
        for (URL toml : Collections.list(classLoader.getResources("META-INF/mods.toml"))) {
            try (InputStream in = toml.openStream()) {
                Matcher matcher = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                // Collects every modId assignment in the file, including those in dependency
                // entries, whereas Forge takes mod ids only from the [[mods]] entries.
                while (matcher.find()) {
                    modIds.add(matcher.group(1));
                }
            }
            for (String path : classFiles(toml)) {
                ClassNode node = new ClassNode();
                try (InputStream in = classLoader.getResourceAsStream(path)) {
                    new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
                }
                if (node.visibleAnnotations != null && node.visibleAnnotations.stream()
                        .anyMatch(annotation -> annotation.desc.startsWith("Lnet/minecraftforge/fml/common/Mod"))) {
                    annotated.add(node.name.replace('/', '.'));
                }
            }
        }
        ModList.of(modIds);
        ModLoader loader = new ModLoader();
        for (String name : annotated) {
            Class<?> type = Class.forName(name, false, classLoader);
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && modIds.contains(mod.value())) {
                // Calls a public no-argument constructor directly, without the per-mod loading
                // context Forge makes active while it constructs each mod.
                type.getConstructor().newInstance();
            }
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && modIds.contains(subscriber.modid())
                    && Arrays.asList(subscriber.value()).contains(dist)) {
                (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? loader.modBus : loader.forgeBus).register(type);
            }
        }
        return loader;
    }

    /** The class files of the jar or folder that holds this mods.toml. */
    private static List<String> classFiles(URL toml) throws Exception {
        URLConnection connection = toml.openConnection();
        Stream<String> paths;
        if (connection instanceof JarURLConnection jar) {
            paths = jar.getJarFile().stream().map(JarEntry::getName);
        } else {
            Path root = Path.of(toml.toURI()).getParent().getParent();
            paths = Files.walk(root).map(file -> root.relativize(file).toString().replace('\\', '/'));
        }
        return paths.filter(path -> path.endsWith(".class") && !path.endsWith("module-info.class")).toList();
    }
}
