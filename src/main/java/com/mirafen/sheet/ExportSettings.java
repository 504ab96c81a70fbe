/*
 * Carries the mode, name, title, password, properties, enabled flag and config of an export or a
 * read, and turns them into an OptionsBuilder.
 */
package com.mirafen.sheet;

import com.mirafen.core.ValueHolder;

import java.util.Properties;

public class ExportSettings {
    private int mode;
    private String name;
    private String password;
    private String title;
    private Properties properties;
    private boolean enabled;
    private ValueHolder config;

    public ExportSettings() {
        this(0);
    }

    public ExportSettings(int contentMode) {
        // Only the mode is set; every other field keeps its Java default of null or false.
        this.mode = contentMode;
    }

    /** Settings of a read: View passes the password of the file here. */
    public ExportSettings(String password) {
        // This goes through this(0), so the mode is 0.
        this();
        this.password = password;
    }

    /** The password to decrypt the file with, or null. */
    String getPassword() {
        return password;
    }

    OptionsBuilder createBuilder() {
        // The anonymous builder reads enabled, title and properties from this object each time
        // they are asked for, while mode, name and config are handed over once, when the builder
        // is made.
        return new OptionsBuilder() {
            @Override
            boolean isEnabled() {
                return enabled;
            }

            @Override
            String getTitle() {
                return title;
            }

            @Override
            protected Properties getProperties() {
                return properties;
            }

        }.setMode(mode)
                .setName(name)
                .setConfig(config);
    }

}
