/*
 * Checks translation files for keys that are missing compared with a reference file, and exits
 * with status 1 on the first gap or read error. The first argument names a JSON or Nashorn script
 * file; its nested keys are flattened into a set, and each further argument is flattened the same
 * way and compared against that set. Next, properties bundles in a fixed resources folder are
 * grouped by base name, and each group's zh_TW file is compared with the others. The properties
 * check runs even when no arguments are given.
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanguageFileCompare {
    private static final Logger log = LoggerFactory.getLogger(LanguageFileCompare.class);

    public static void main(final String[] args) {
        if (args.length > 0) {
            final Path originPath = Paths.get(args[0]);
            // A null result means the reference file's extension is neither .json nor .js, so the
            // argument checks are skipped.
            final JsonNode twJson = getJsonNode(originPath);
            if (twJson != null) {
                final Set<String> originSet = new HashSet<String>();
                addKeys("", twJson, originSet, new ArrayList<Integer>());
                // Files are checked in argument order, and the first one with gaps ends the
                // process, so later files are not reported.
                IntStream.range(1, args.length).forEach(i -> findMissingKeys(Paths.get(args[i]), originSet));
            }
        }
        checkProperties();
    }

    private static JsonNode getJsonNode(final Path path) {
        final String ext = path.getFileName().toString();
        try {
            final ObjectMapper objectMapper = new ObjectMapper();
            if (ext.endsWith(".json")) {
                return objectMapper.readTree(new String(Files.readAllBytes(path)));
            } else {
                // Other extensions give null rather than failing, so callers skip those files.
                if (!ext.endsWith(".js")) {
                    return null;
                }
                final ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
                // getEngineByName returns null when no Nashorn engine is present; the call on the
                // next line then throws, and the catch block exits.
                final ScriptEngine engine = scriptEngineManager.getEngineByName("Nashorn");
                try (final FileReader reader = new FileReader(path.toFile())) {
                    engine.eval(reader);
                }
                // The script must assign its table to a global named "local".
                final Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
                // valueToTree turns the script value into a JsonNode so that addKeys can treat
                // script and JSON files alike.
                return objectMapper.valueToTree(bindings.get("local"));
            }
        } catch (Exception e) {
            // Any read, parse or script failure is logged and ends the process.
            log.error("{} is not exists or file not correct.", path.getFileName(), e);
            System.exit(1);
        }
        return null;
    }

    // 递归, 把Json属性提取到set中, 便于后面的比较, 简单来说set中保存属性名
    private static void addKeys(final String currentPath, final JsonNode jsonNode, final Set<String> set, final List<Integer> suffix) {
        if (jsonNode.isObject()) {
            final ObjectNode objectNode = (ObjectNode)jsonNode;
            final Iterator<Map.Entry<String, JsonNode>> iter = objectNode.fields();
            // Keys are joined with "-", so {"a":{"b":1},"c":2} gives "a-b" and "c".
            String pathPrefix = currentPath.isEmpty() ? "" : (currentPath + "-");
            while (iter.hasNext()) {
                final Map.Entry<String, JsonNode> entry = iter.next();
                addKeys(pathPrefix + entry.getKey(), entry.getValue(), set, suffix);
            }
        } else if (jsonNode.isValueNode()) {
            final StringBuilder sb = new StringBuilder(currentPath);
            // Suffix numbers are only added to nested paths; every caller passes an empty list, so
            // nothing is appended.
            if (currentPath.contains("-")) {
                for (final Integer number : suffix) {
                    sb.append("-").append(number);
                }
            }
            set.add(sb.toString());
        }
    }

    private static void findMissingKeys(final Path targetPath, final Set<String> originSet) {
        // A target path that does not exist is skipped silently rather than treated as missing.
        if (!targetPath.toFile().exists()) {
            return;
        }
        final Set<String> targetSet = new HashSet<String>();
        final JsonNode json = getJsonNode(targetPath);
        if (json == null) {
            return;
        }
        addKeys("", json, targetSet, new ArrayList<Integer>());
        // Only keys absent from the target are reported; extra keys in the target are allowed.
        final Set<String> missingKey = originSet.parallelStream()
                .filter(key -> !targetSet.contains(key))
                .collect(Collectors.toSet());
        if (!missingKey.isEmpty()) {
            log.error("Missing Key on {} \nMissing Keys: {}", targetPath.getFileName(),
                    missingKey.stream().sorted().collect(Collectors.toList()));
            System.exit(1);
        }
    }

    private static void checkProperties() {
        final String path = "./src/main/resources/i18n/";
        final String extension = ".properties";
        // If the folder is missing, list returns null and no groups are built. Grouping uses the
        // text before the first "_", so messages_zh_TW.properties falls under "messages" and is
        // stored as the full relative path.
        final Map<String, List<String>> map = Arrays.stream(Optional.ofNullable(Paths.get(path).toFile().list((dir, name) -> name.endsWith(extension))).orElse(new String[0]))
                .map(s -> s.split(extension)[0])
                .collect(Collectors.groupingBy(filename -> filename.split("_")[0], 
                    Collectors.mapping(l -> path + l + extension, Collectors.toList())));
        for (final Map.Entry<String, List<String>> entry : map.entrySet()) {
            final List<String> twList = entry.getValue().stream()
                    .filter(fileName -> fileName.contains("zh_TW")).collect(Collectors.toList());
            final List<String> otherList = entry.getValue().stream()
                    .filter(fileName -> !fileName.contains("zh_TW")).collect(Collectors.toList());
            // A group with no zh_TW file or with no other file has nothing to compare.
            if (twList.isEmpty() || otherList.isEmpty()) {
                continue;
            }
            try {
                // Only the first zh_TW file in the group is used as the reference.
                final Set<String> originKeySet = getKeys(twList.get(0));
                for (final String target : otherList) {
                    final Set<String> targetKeySet = getKeys(target);
                    final Set<String> missingSet = originKeySet.parallelStream()
                            .filter(k -> !targetKeySet.contains(k))
                            .collect(Collectors.toSet());
                    if (missingSet.isEmpty()) {
                        continue;
                    }
                    // This set is logged unsorted, unlike the JSON check.
                    log.error("Missing Key on {} \nMissing Keys: {}", Paths.get(target).getFileName(), missingSet);
                    System.exit(1);
                }
            } catch (Exception e) {
                log.error("check i18n properties error.", e);
                System.exit(1);
            }
        }
    }

    private static Set<String> getKeys(final String fileName) throws IOException {
        final Properties properties = new Properties();
        try (final FileInputStream in = new FileInputStream(fileName)) {
            properties.load(in);
        }
        // stringPropertyNames returns only keys whose key and value are both strings, which is
        // every key read by load.
        return new HashSet<String>(properties.stringPropertyNames());
    }
}
