/*
 * Plain holder for two settings, a cache expiration as a long and a message string, set and read
 * through accessors with no checks.
 */
package com.alrirex.metacards.data.model.config;

public class RemoteConfig {
    private long cacheExpiration;
    private String message;

    public long getCacheExpiration() {
        return cacheExpiration;
    }

    public String getMessage() {
        return message;
    }

    public void setCacheExpiration(long cacheExpiration) {
        this.cacheExpiration = cacheExpiration;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
