package com.mirafen.sheet;

import com.mirafen.core.ValueHolder;

import java.util.Properties;

/**
 * Builds the options of an export from its settings: the content mode, the sheet name and the
 * configuration are set once; whether it is enabled, its title and its properties are asked for
 * when the options are built.
 */
abstract class OptionsBuilder
{
   private int mode;
   private String name;
   private ValueHolder config;

   abstract boolean isEnabled();

   abstract String getTitle();

   protected abstract Properties getProperties();

   OptionsBuilder setMode(int mode)
   {
      this.mode = mode;
      return this;
   }

   OptionsBuilder setName(String name)
   {
      this.name = name;
      return this;
   }

   OptionsBuilder setConfig(ValueHolder config)
   {
      this.config = config;
      return this;
   }

   ValueHolder getConfig() { return config; }

   /**
    * The options: the given properties plus mode, name and title; null when the export is not
    * enabled.
    */
   Properties build()
   {
      if (!isEnabled()) return null;
      Properties options = new Properties();
      Properties given = getProperties();
      if (given != null) options.putAll(given);
      options.setProperty("mode", String.valueOf(mode));
      if (name != null) options.setProperty("name", name);
      if (getTitle() != null) options.setProperty("title", getTitle());
      return options;
   }
}
