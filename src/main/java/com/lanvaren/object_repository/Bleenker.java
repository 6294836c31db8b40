/*
 * Pairs a Profile with a Settings object; both references are package-private and null until set.
 */
package com.lanvaren.object_repository;

public class Bleenker {

    Profile profile;

    Settings settings;

    public Profile getProfile() {
        return this.profile;
    }

    public void setProfile(Profile value) {
        this.profile = value;
    }

    public Settings getSettings() {
        return this.settings;
    }

    public void setSettings(Settings value) {
        this.settings = value;
    }
}
