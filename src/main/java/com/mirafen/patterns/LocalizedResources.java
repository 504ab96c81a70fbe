package com.mirafen.patterns;

import com.mirafen.r.format.ResourceLoader;

/**
 * Loads the localized variant of a pattern resource table by language id.
 */
public final class LocalizedResources {

  private LocalizedResources() {
  }

  public static Object load(Class base, int languageId) throws Exception {
    return ResourceLoader.load(base, languageId);
  }
}
