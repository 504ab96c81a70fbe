/*
 * A localized toolbar command resource with one instance per language, looked up first in a
 * CellContext's cache and then in a list shared by all contexts. getInstance resolves the
 * language, loads the resource or falls back to a plain instance when loading fails, and records
 * the result in both places. labelFor maps an id to an entry of commandLabels.
 */
package com.mirafen.tool;

import com.mirafen.core.CellContext;
import com.mirafen.core.CollationFactory;
import com.mirafen.core.ReferenceList;
import com.mirafen.core.Resource;
import com.mirafen.core.Version;

public class ToolbarCommand extends Resource
     implements Resource.Labeled {
  protected final static String[] commandNames = {
    "rscPaneNotVisible",
    "rscPrint",
    "",
    "rscPrevious",
    "",
    "rscZoomOut",
    "rscSetup",
    "rscClose",
    "",
    "rscNewTab",
  };

  protected final static String[] emptyKeys = new String[0];
  private final static String[] commandLabels = {
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    ""
  };

  /**
   * Identifies this resource type to the superclass and serves as the context cache key.
   */
  private static int typeId = nextSerial();
  private static ReferenceList instances = new ReferenceList(4);

  /**
   * Method labelFor
   *
   */
  @Override
  public String labelFor(int id) {
    // lookupIndex gives a position in commandLabels, or a negative value when the id is unknown,
    // in which case null is returned.
    int index = lookupIndex(id, 0x40000000);
    return index >= 0 ? commandLabels[index] : null;
  }

  /**
   * Constructors for class ToolbarCommand
   */
  public ToolbarCommand() {
    super(typeId);
  }

  public static ToolbarCommand getInstance(CellContext context) {
    // A null context gives language 0, which the overload replaces with the default language.
    return getInstance(context, context != null ? context.getLanguageId() : 0);
  }

  public static ToolbarCommand getInstance(CellContext context, int languageId) {
    if (languageId == 0) {
      languageId = CollationFactory.defaultLanguageId();
    }

    ToolbarCommand command;
    // A null context skips the per-context cache and goes straight to the shared list.
    command = (ToolbarCommand)(context != null ? context.getCached(typeId, 0, languageId) : null);
    if (command == null) {
      ReferenceList lock = instances;
      // The lookup in the shared list and the add happen under the same lock on instances.
      synchronized(lock) {
        Version cached = instances.findByPosition(0, languageId);
        if (cached == null) {
          try {
            command = (ToolbarCommand)com.mirafen.r.format.ResourceLoader.load(ToolbarCommand.class, languageId);
          } catch (Throwable e) {
            command = new ToolbarCommand();
          }

          // patch is set to languageId before the instance goes into the shared list.
          command.patch = languageId;
          instances.add(command);
        } else {
          command = (ToolbarCommand)cached;
        }
      }

      // Runs outside the lock and only after a miss in the context's own cache.
      if (context != null) {
        context.putCached(command);
      }
    }

    return command;
  }
}
