package de.dordarix.iolfw;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The ISO 639-1 language codes.
 */
public final class LanguageCodes {

    /**
     * Maps each two-letter language code to the language's English name.
     */
    public static final Map<String, String> lang = Arrays.stream(Locale.getISOLanguages())
            .collect(Collectors.toMap(code -> code, code -> new Locale(code).getDisplayLanguage(Locale.ENGLISH)));

    private LanguageCodes() {
    }
}
