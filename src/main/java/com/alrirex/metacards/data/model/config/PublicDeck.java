/*
 * Holds a public deck's name, image address and descriptions keyed by language code, and
 * getDescription picks one description for a requested language.
 */
package com.alrirex.metacards.data.model.config;

import java.util.Map;

/**
 * A public deck's details under decks_info/<name>: one description per language code.
 */
public class PublicDeck {
    private String name;
    private Map<String, String> description;
    private String imageUrl;

    public String getName() {
        return name;
    }

    /**
     * Falls back to the English description when there is none for the language.
     */
    public String getDescription(String lang) {
        if (description == null) return null;
        // containsKey is checked rather than the value, so a language mapped to null returns null,
        // not the English text. With neither the language nor "en" present, the result is null.
        return description.containsKey(lang) ? description.get(lang) : description.get("en");
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
