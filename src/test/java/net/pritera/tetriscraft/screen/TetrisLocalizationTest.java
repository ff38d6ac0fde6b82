/*
 * Checks TetrisLocalization against the JSON language catalogs on the classpath and the language
 * file in the working directory. A newly built TetrisLocalization picks up the language in that
 * file, so the tests write the file before building one. They also build fresh instances to see
 * what cycleLanguage saved. Expected translations are read from each catalog itself rather than
 * written into the tests.
 */
package net.pritera.tetriscraft.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.pritera.tetriscraft.screen.TetrisLocalization.Language;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TetrisLocalizationTest {
    /**
     * Holds the chosen language id; with no file the text stays English, as the cycling test shows
     * from its first line.
     */
    private static final Path LANGUAGE_FILE = Path.of("tetrismc-language.txt");
    /**
     * English is left out because its text is the source string itself.
     */
    private static final List<Language> TRANSLATED = List.of(Language.RUSSIAN, Language.SPANISH, Language.UKRAINIAN);

    @BeforeEach
    @AfterEach
    void english() throws Exception {
        // Runs both before and after each test, so every test starts in English and leaves no file
        // behind.
        Files.deleteIfExists(LANGUAGE_FILE);
    }

    @Test
    void eachLanguageTranslatesExactStringsTemplatesAndFormats() throws Exception {
        for (Language language : TRANSLATED) {
            Map<String, String> catalog = catalog(language);
            // Written with a trailing newline, so the language must still be found when a line
            // break follows the id.
            Files.writeString(LANGUAGE_FILE, language.id() + "\n");
            TetrisLocalization localization = new TetrisLocalization();
            assertEquals(language, localization.getLanguage());
            assertNotEquals("Back", localization.text("Back"));
            assertEquals(catalog.get("Back"), localization.text("Back"));
            // text accepts an already-filled string: "Score: 1,200" matches the template "Score:
            // {0}", and the result is the catalog's template with 1,200 put back in place of {0}.
            assertEquals(catalog.get("Score: {0}").replace("{0}", "1,200"), localization.text("Score: 1,200"));
            // format translates the template first and then fills {0}, giving the catalog's speed
            // text with 4 in it.
            assertEquals(catalog.get("Speed: {0}x").replace("{0}", "4"), localization.format("Speed: {0}x", 4));
            // A string that is in no catalog comes back unchanged.
            assertEquals("Not in any catalog", localization.text("Not in any catalog"));
        }
    }

    @Test
    void cyclingIsSavedAndWrapsBackToEnglish() throws Exception {
        TetrisLocalization localization = new TetrisLocalization();
        assertEquals("Back", localization.text("Back"));
        localization.cycleLanguage();
        // Cycling writes the bare id, with no newline.
        assertEquals("ru_ru", Files.readString(LANGUAGE_FILE));
        assertEquals(Language.RUSSIAN, new TetrisLocalization().getLanguage());
        // Translations cached for one language are not shown in the next.
        assertEquals(catalog(Language.RUSSIAN).get("Back"), localization.text("Back"));
        localization.cycleLanguage();
        assertEquals(catalog(Language.SPANISH).get("Back"), localization.text("Back"));
        // Two more steps from Spanish reach English, so the cycle runs English, Russian, Spanish,
        // then one more language before it wraps.
        localization.cycleLanguage();
        localization.cycleLanguage();
        assertEquals(Language.ENGLISH, new TetrisLocalization().getLanguage());
        assertEquals("Back", localization.text("Back"));
        // An id that no language has falls back to English.
        Files.writeString(LANGUAGE_FILE, "xx_xx");
        assertEquals(Language.ENGLISH, new TetrisLocalization().getLanguage());
    }

    private static Map<String, String> catalog(Language language) throws Exception {
        Map<String, String> catalog = new TreeMap<>();
        // A missing catalog makes getResourceAsStream return null and the InputStreamReader
        // constructor throw, which fails the test.
        try (Reader reader = new InputStreamReader(TetrisLocalization.class.getResourceAsStream(
                "/assets/tetriscraft/i18n/" + language.id() + ".json"), StandardCharsets.UTF_8)) {
            // Each value is read with getAsString, so a catalog must be one flat object of text
            // entries.
            JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                    .forEach(entry -> catalog.put(entry.getKey(), entry.getValue().getAsString()));
        }
        return catalog;
    }
}
