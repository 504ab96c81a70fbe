package com.mirafen.patterns;

import com.mirafen.core.CellContext;
import com.mirafen.core.Resource;
import com.mirafen.core.CollationFactory;
import com.mirafen.core.ReferenceList;

public class PatternStyle extends Resource
  implements Resource.Named {
  protected static final String[] patternNames = {

    "rsc5Percent",
    "rsc10Percent",
    "rsc20Percent",
    "rsc25Percent",
    "rsc30Percent",
    "rsc40Percent",
    "rsc50Percent",
    "rsc60Percent",
    "rsc70Percent",
    "rsc75Percent",
    "rsc80Percent",
    "rsc90Percent",
    "rscLightDownwardDiagonal",
    "rscLightUpwardDiagonal",
    "rscDarkDownwardDiagonal",
    "rscDarkUpwardDiagonal",
    "rscWideDownwardDiagonal",
    "rscWideUpwardDiagonal",
    "rscLightVertical",
    "rscLightHorizontal",
    "rscNarrowVertical",
    "rscNarrowHorizontal",
    "rscDarkVertical",
    "rscDarkHorizontal",
    "rscDashedDownwardDiagonal",
    "rscDashedUpwardDiagonal",
    "rscDashedHorizontal",
    "rscDashedVertical",
    "rscSmallConfetti",
    "rscLargeConfetti",
    "",
    "",
    "rscDiagonalBrick",
    "rscHorizontalBrick",
    "rscWeave",
    "rscPlaid",
    "rscDivot",
    "rscDottedGrid",
    "rscDottedDiamond",
    "rscShingle",
    "rscTrellis",
    "rscSphere",
    "rscSmallGrid",
    "rscLargeGrid",
    "rscSmallCheckerBoard",
    "rscLargeCheckerBoard",
    "rscOutlinedDiamond",
    "rscSolidDiamond",
    "rscAutoShapeName",
    "rscRectangleName",
    "rscOvalName",
    "rscLineName",
    "rscTextBoxName",
    "rscGroupName",
    "rscPictureName",
    "rscNewsprint",
    "rscRecycledPaper",
    "rscParchment",
    "rscStationery",
    "rscGreenMarble",
    "rscWhiteMarble",
    "rscBrownMarble",
    "rscGranite",
    "rscBlueTissuePaper",
    "rscPinkTissuePaper",
    "rscPurpleMesh",
    "rscBouquet",
    "rscPapyrus",
    "rscCanvas",
    "rscDenim",
    "",
    "rscWaterDroplets",
    "",
    "rscFishFossil",
    "",
    "",
    "rscWalnut",
    "",
    "rscMediumWood",
  };

  protected static final String[] noNames = new String[] {};

  private static int typeId = nextSerial();

  private static ReferenceList pool = new ReferenceList(4);

  /*
   * Labels returned by nameAt
   */
  private final static String[] labels = {
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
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

  /*
   * Returns the label for the given index, or null if it has none.
   */
  @Override
  public String getName(int index)
  {
    index = lookupIndex(index, 0x40000000);
    if(index >= 0 )
      return labels[index];
    return null;
  }

  /*
   * The label with the given resource id, with %1 replaced by the argument (drawing object names
   * such as a numbered group); null when the id has no label.
   */
  public String formatWith(int id, String p1)
  {
    String label = getName(id);
    return label == null ? null : formatTemplate(label, p1);
  }

  public PatternStyle()
  {
    super(typeId);
  }

  /**
   * Gets an instance of PatternStyle for the language of <code>ctx</code>.
   */
  public static PatternStyle getInstance(CellContext ctx)
  {
    return getInstance(ctx, ctx != null ? ctx.getLanguageId() : 0);
  }

  /**
   * Gets an instance of PatternStyle for a language id; 0 selects the default language.
   */
  public static PatternStyle getInstance(CellContext ctx, int langId)
  {
    if(langId == 0)
      langId = CollationFactory.getDefaultLanguageId();

    // first: try cache:
    PatternStyle style = (PatternStyle)(ctx != null ?  ctx.getCached(typeId, 0, langId) : null);
    if(style == null) {
      // second: try pool
      synchronized(pool) {
        style = (PatternStyle)pool.findByPosition(0, langId);
        if(style == null) {
          try {
            style = (PatternStyle)LocalizedResources.load(PatternStyle.class, langId);
          } catch(Throwable th) {
            style = new PatternStyle();
          }
          style.patch = langId;
          pool.add(style);
        }
      }
      // third: cache in "ctx" resource cache and return
      if(ctx != null)
        ctx.putCached(style);
    }
    return style;
  }

  /**
   * Returns a pattern style for the language of <code>ctx</code> while <code>ctx</code> is locked.
   */
  public static PatternStyle getInstanceLocked(CellContext ctx)
  {
    ctx.lockCurrent();
    try {
      return getInstance(ctx, ctx.getLanguageId());
    } finally {
      ctx.unlockCurrent();
    }
  }
}
