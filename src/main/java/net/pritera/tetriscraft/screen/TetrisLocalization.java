/*
 * Translates English UI strings into the selected language, using per-language JSON catalogs
 * loaded from the class path, and remembers the selection in a small text file. text tries an
 * exact key, then placeholder templates built from keys with {n} slots, and caches the result per
 * English string until cycleLanguage changes the language. format only does the exact lookup and
 * then fills {n} slots with its arguments. Catalogs are built lazily by catalogFor and kept for
 * the life of the object, and substitute is shared by format and template translation.
 */
package net.pritera.tetriscraft.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translates UI text. Callers pass canonical English strings, which also serve as the lookup keys.
 */
public final class TetrisLocalization {
    public enum Language {
        ENGLISH("en_us", "English"),
        RUSSIAN("ru_ru", "Русский"),
        SPANISH("es_es", "Español"),
        UKRAINIAN("uk_ua", "Українська");

        /**
         * The id is both the value persisted in the language file and the JSON resource name.
         */
        private final String id;
        private final String displayName;

        Language(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        public String id() {
            return id;
        }

        public String displayName() {
            return displayName;
        }
    }

    /**
     * The path is relative, so it resolves against the process working directory.
     */
    private static final Path LANGUAGE_FILE = Path.of("tetrismc-language.txt");
    private static final String RESOURCE_DIRECTORY = "/assets/tetriscraft/i18n/";
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([0-9]+)\\}");
    private static final int CACHE_LIMIT = 512;

    private final Map<Language, Catalog> catalogs = new EnumMap<>(Language.class);
    /**
     * The map is access-ordered, so once it holds more than 512 entries the least recently read or
     * written entry is dropped.
     */
    private final Map<String, String> displayCache = new LinkedHashMap<>(64, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > CACHE_LIMIT;
        }
    };
    /**
     * The saved choice is read when the instance is created.
     */
    private Language language = loadLanguage();

    public Language getLanguage() {
        return language;
    }

    public void cycleLanguage() {
        Language[] languages = Language.values();
        // Languages cycle in declaration order and wrap: UKRAINIAN, ordinal 3, goes to (3 + 1) % 4
        // = 0, which is ENGLISH.
        language = languages[(language.ordinal() + 1) % languages.length];
        // Cached display values belong to the previous language.
        displayCache.clear();
        try {
            Files.writeString(LANGUAGE_FILE, language.id(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // The in-memory selection remains valid; losing persistence must not crash the game UI.
        }
    }

    /**
     * Translates a canonical English string, by exact match first and then by placeholder templates.
     */
    public String text(String canonicalEnglish) {
        // English needs no catalog, so its input is returned as is and never cached; null and
        // empty input also pass straight through.
        if (canonicalEnglish == null || canonicalEnglish.isEmpty() || language == Language.ENGLISH) {
            return canonicalEnglish;
        }
        String cached = displayCache.get(canonicalEnglish);
        if (cached != null) return cached;

        Catalog catalog = catalogFor(language);
        String translated = catalog.text().get(canonicalEnglish);
        if (translated == null) {
            // Placeholder values captured from the English string are carried over verbatim.
            for (Template template : catalog.templates()) {
                translated = template.translate(canonicalEnglish);
                if (translated != null) break;
            }
        }
        // Untranslated strings fall back to the English text.
        if (translated == null) translated = canonicalEnglish;
        // Misses are cached too, so a string without a translation is not matched against every
        // template again.
        displayCache.put(canonicalEnglish, translated);
        return translated;
    }

    /**
     * Translates a pattern and fills its {n} placeholders with the given arguments.
     */
    public String format(String canonicalEnglish, Object... arguments) {
        // Unlike text, this uses only exact keys, with no templates and no cache. Missing
        // arguments leave their slot as written: with the single argument 5, Level {0} of {1}
        // becomes Level 5 of {1}.
        String template = language == Language.ENGLISH
                ? canonicalEnglish
                : catalogFor(language).text().getOrDefault(canonicalEnglish, canonicalEnglish);
        return substitute(
                template, index -> index < arguments.length ? String.valueOf(arguments[index]) : null);
    }

    private static Language loadLanguage() {
        try {
            // Trimming tolerates a trailing newline; a missing file or an unrecognised id both
            // fall back to English.
            String saved = Files.readString(LANGUAGE_FILE, StandardCharsets.UTF_8).trim();
            for (Language candidate : Language.values()) {
                if (candidate.id().equals(saved)) return candidate;
            }
        } catch (IOException ignored) {
            // No saved preference.
        }
        return Language.ENGLISH;
    }

    private Catalog catalogFor(Language requestedLanguage) {
        // A language whose resource is missing or broken still stores its empty catalog here, so
        // loading is attempted once per language.
        return catalogs.computeIfAbsent(requestedLanguage, selected -> {
            Map<String, String> text = loadText(selected);
            return new Catalog(text, createTemplates(text));
        });
    }

    private record Catalog(Map<String, String> text, List<Template> templates) {}

    private interface ArgumentValue {
        String get(int index);
    }

    private static Map<String, String> loadText(Language requestedLanguage) {
        String resource = RESOURCE_DIRECTORY + requestedLanguage.id() + ".json";
        try (InputStream stream = TetrisLocalization.class.getResourceAsStream(resource)) {
            // A missing resource gives an empty catalog, and text then falls back to English.
            if (stream == null) return Map.of();
            JsonObject json = JsonParser.parseReader(
                            new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Insertion follows file order, which the stable sort in createTemplates keeps among
            // equally ranked templates.
            Map<String, String> result = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                JsonElement value = entry.getValue();
                // Non-string values, such as nested objects or numbers, are skipped.
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    result.put(entry.getKey(), value.getAsString());
                }
            }
            return result;
        } catch (IOException | RuntimeException ignored) {
            return Map.of();
        }
    }

    private static List<Template> createTemplates(Map<String, String> translations) {
        List<Template> result = new ArrayList<>();
        for (Map.Entry<String, String> entry : translations.entrySet()) {
            Template template = Template.create(entry.getKey(), entry.getValue());
            // Only keys with at least one {n} placeholder and some literal text become templates.
            if (template != null) result.add(template);
        }
        // Prefer the most specific literal template and, at equal specificity, the longest prefix.
        result.sort(Comparator.comparingInt(Template::literalLength).reversed()
                .thenComparing(Comparator.comparingInt(Template::prefixLength).reversed()));
        return result;
    }

    private static String substitute(String template, ArgumentValue argument) {
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            int index;
            try {
                // A digit run too long for an int is skipped, and its text is copied through
                // unchanged by the next append.
                index = Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException ignored) {
                continue;
            }
            String value = argument.get(index);
            // Unknown or too-large indices keep their syntax instead of becoming a blank UI value.
            matcher.appendReplacement(result, Matcher.quoteReplacement(
                    value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * groups maps each placeholder index to the capture group holding its value; literalLength
     * counts the source characters outside placeholders.
     */
    private record Template(Pattern pattern, String prefix, String translated, Map<Integer, Integer> groups,
                            int literalLength) {
        private int prefixLength() {
            return prefix.length();
        }

        private static Template create(String source, String translated) {
            Matcher matcher = PLACEHOLDER.matcher(source);
            if (!matcher.find()) return null;
            // The text before the first placeholder is kept for a quick startsWith rejection in
            // translate.
            String prefix = source.substring(0, matcher.start());
            StringBuilder regex = new StringBuilder("\\A");
            Map<Integer, Integer> groups = new HashMap<>();
            int position = 0;
            int groupCount = 0;
            int literalLength = 0;
            do {
                String literal = source.substring(position, matcher.start());
                regex.append(Pattern.quote(literal));
                literalLength += literal.length();
                int index;
                try {
                    index = Integer.parseInt(matcher.group(1));
                } catch (NumberFormatException ignored) {
                    // A single placeholder index that does not fit an int discards the whole
                    // template.
                    return null;
                }
                Integer previousGroup = groups.get(index);
                if (previousGroup == null) {
                    groupCount++;
                    groups.put(index, groupCount);
                    // Lazy groups still match the whole input because of the end anchor. For Level
                    // {0} of {1}, the regex is the quoted Level , group arg1, the quoted of ,
                    // group arg2 and an empty quoted suffix, with literalLength 10.
                    regex.append("(?<arg").append(groupCount).append(">.*?)");
                } else {
                    // A repeated placeholder has the same meaning in the source and must be constrained
                    // the same way in the English input string.
                    regex.append("\\k<arg").append(previousGroup).append(">");
                }
                position = matcher.end();
            } while (matcher.find());
            String suffix = source.substring(position);
            regex.append(Pattern.quote(suffix)).append("\\z");
            literalLength += suffix.length();
            // A template consisting only of capture groups would match anything; ignore it.
            if (literalLength == 0) return null;
            return new Template(Pattern.compile(regex.toString(), Pattern.DOTALL), prefix,
                    translated, Map.copyOf(groups), literalLength);
        }

        private String translate(String source) {
            if (!prefix.isEmpty() && !source.startsWith(prefix)) return null;
            Matcher matcher = pattern.matcher(source);
            if (!matcher.matches()) return null;
            // With source Level {0} of {1} and translation {1}/{0}, the input Level 3 of 10 gives
            // 10/3; a translation slot with no source placeholder stays as written.
            return substitute(translated,
                    index -> groups.containsKey(index) ? matcher.group(groups.get(index)) : null);
        }
    }
}
