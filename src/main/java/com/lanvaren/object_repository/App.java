/*
 * Carries the minimum and current version strings that TokenManager.convertAppManager parses;
 * either stays null when its key is missing.
 */
package com.lanvaren.object_repository;

public class App {

    private String minVersion;

    private String currentVersion;

    public String getMinVersion() {
        return this.minVersion;
    }

    public void setMinVersion(String value) {
        this.minVersion = value;
    }

    public String getCurrentVersion() {
        return this.currentVersion;
    }

    public void setCurrentVersion(String value) {
        this.currentVersion = value;
    }
}
