/*
 * Holds a user deck's name and its single description, exposed only through read-only getters.
 */
package com.alrirex.metacards.data.model.config;

/**
 * A user deck's details under user_decks/<uid>/<name>.
 */
public class UserDeck {
    private String name;
    private String description;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
