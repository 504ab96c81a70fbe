/*
 * Builds and caches, per language id, sorted arrays of the registered functions, and maps function
 * names to and from their _xlfn.-prefixed forms. getOrCreateAt fetches a table from the cell
 * context's cache or constructs one, and it rebuilds a cached table whose loadedVersion is behind
 * BaseFunction.tableVersion. build walks the registry's linked lists under a lock and fills three
 * parallel key and function array pairs: second from names in the main list, first from names in
 * the extra list, and keys/items from alternate names. The static lookup and xlfnPrefix helpers
 * work per workbook and do not touch the arrays.
 */
package com.mirafen.formula;

import com.mirafen.core.BaseComposite;
import com.mirafen.core.CellContext;
import com.mirafen.core.CharTable;
import com.mirafen.core.CollationFactory;
import com.mirafen.core.EncodedText;
import com.mirafen.core.Version;
import com.mirafen.sheet.Workbook;
import java.util.ArrayList;
import java.util.HashMap;

public class SortedFunctionTable extends Version
{
   /**
    * BaseFunction.tableVersion at the last build; getOrCreateAt rebuilds when this is lower.
    */
   protected int loadedVersion;

   /**
    * Cache type id for every table of this class; with 0 and the language id it keys the cached
    * instance.
    */
   private static int typeId = nextSerial();

   /**
    * Parallel to firstItems: index i holds the encoded name of firstItems[i], both taken from the
    * registry's extra list.
    */
   public EncodedText[] firstKeys;

   public BaseFunction[] firstItems;

   /**
    * Parallel to secondItems, filled from the main registry list by name.
    */
   public EncodedText[] secondKeys;

   public BaseFunction[] secondItems;

   /**
    * Parallel to items, keyed by each function's alternate name and ordered by the bubble sort in
    * build.
    */
   public EncodedText[] keys;

   public BaseFunction[] items;

   protected SortedFunctionTable(CellContext cellContext, int languageId)
   {
      super(typeId, 0, languageId);

      this.loadedVersion = -1;

      build(cellContext, true, true);

      // Stored in the cell context's cache after building, so later getOrCreateAt calls with the
      // same language id find it.
      cellContext.putCached(this);
   }

   public static SortedFunctionTable getOrCreate(CellContext cellContext)
   {
      return getOrCreateAt(cellContext, cellContext.getLanguageId());
   }

   public static SortedFunctionTable getOrCreateAt(CellContext cellContext, int languageId)
   {
      // The key (typeId, 0, languageId) matches the values the constructor passes to super.
      SortedFunctionTable sortedFunctionTable = (SortedFunctionTable) cellContext.getCached(getTypeId(), 0, languageId);

      if (sortedFunctionTable == null)
      {
         // not cached for this language id yet: create it
         sortedFunctionTable = new SortedFunctionTable(cellContext, languageId);
      }
      else if (sortedFunctionTable.loadedVersion < BaseFunction.tableVersion)
      {
         // The registry version has moved past this build: both orderings are rebuilt in place, so
         // callers holding this object see the new arrays.
         sortedFunctionTable.build(cellContext, true, true);
      }

      return sortedFunctionTable;
   }

   /**
    * Builds the sorted function tables
    */
   public void build(CellContext cellContext, boolean buildSortedByName, boolean buildSortedById)
   {
      // All list walks and sorting happen inside the registry's monitor, so any code that changes
      // the registry while holding that same monitor cannot interleave with a build.
      synchronized (BaseFunction.registry)
      {
         CharTable charTable = CharTable.getInstance(cellContext);


         // index first counts the main list; it is reused as the length of each array being
         // filled.
         int index = 0;

         // Count the number of functions for load
         BaseFunction function = BaseFunction.registry.head;

         while (function != null)
         {
            index++;

            function = function.next;
         }

         EncodedText[] encodedList = null;

         BaseFunction[] functionList = null;

         // Convert function table into token lists that can be sorted
         if (buildSortedByName)
         {
            // For the by-name pass, encodedList and functionList alias the second arrays, so the
            // loop below fills them.
            encodedList = secondKeys = new EncodedText[index];

            functionList = secondItems = new BaseFunction[index];

            function = BaseFunction.registry.head;
         }

         // Pass 0 fills the by-name arrays from the main list. Pass 1 fills the first arrays from
         // the extra list, which the end of pass 0 counts and allocates. A skipped pass leaves its
         // arrays as they were.
         for (int i = 0; i < 2; i++)
         {
            boolean skip = (i != 0) ? !buildSortedById : !buildSortedByName;

            if (!skip)
            {
               for (int j = 0; j < index; j++)
               {
                  // function follows next links from the head chosen for this pass, and the count
                  // taken earlier bounds the walk.
                  encodedList[j] = new EncodedText(charTable, function.name);

                  functionList[j] = function;

                  function = function.next;
               }

               // Do a shell sort
               int size = index;

               // Shell sort with gaps index/2, index/4 and so on down to 1; for 5 entries the gaps
               // are 2 then 1. Only first codes are compared and the sort is not stable, so names
               // sharing a first code end in no set order.
               if (size > 1)
               {
                  do
                  {
                     size = size / 2;

                     for (int j = size; j < index; j++)
                     {
                        EncodedText token1 = encodedList[j];

                        BaseFunction function1 = functionList[j];

                        int column = j;

                        // Insertion within the gap: larger entries shift right by size until the
                        // slot for token1 is found; the loop starts at column = j >= size, so
                        // column - size is not negative on entry.
                        while (firstCode(encodedList[column - size]) > firstCode(token1))
                        {
                           encodedList[column] = encodedList[column - size];

                           functionList[column] = functionList[column - size];

                           column = column - size;

                           // Stops before the next check would index below zero.
                           if (column < size)
                           {
                              break;
                           }
                        }

                        // The function array moves in step with the keys, keeping entry i of each
                        // paired.
                        encodedList[column] = token1;

                        functionList[column] = function1;

                     }
                  }
                  while (size > 1);
               }
            }

            // After pass 0, switch to the extra list for the by-id pass, even when the by-name
            // pass was skipped.
            if (i == 0 && buildSortedById)
            {
               index = 0;

               function = BaseFunction.registry.extraHead;

               while (function != null)
               {
                  index++;

                  function = function.next;
               }

               encodedList = firstKeys = new EncodedText[index];

               functionList = firstItems = new BaseFunction[index];

               function = BaseFunction.registry.extraHead;
            }
         }

         // Count the number of functions in table
         index = 0;

         // The main list is counted again because index may now hold the extra list's count.
         function = BaseFunction.registry.head;

         while (function != null)
         {
            index++;

            function = function.next;
         }

         // Load the alternate names into an array and also load the functions
         // into a matching array.
         encodedList = keys = new EncodedText[index];

         functionList = items = new BaseFunction[index];

         function = BaseFunction.registry.head;

         for (int index1 = 0; index1 < index; index1++)
         {
            // These keys come from altName rather than name.
            encodedList[index1] = new EncodedText(charTable, function.altName);

            functionList[index1] = function;

            function = function.next;
         }

         // Bubble sort on the encoded names
         for (int i = 1; i < index; i++)
         {
            // Each outer pass walks j down from the end and swaps adjacent entries that are out of
            // order, moving smaller first codes toward the front. For 3 entries, pass 1 checks j =
            // 2 then 1, and pass 2 checks j = 2.
            int j = index - 1;

            while (j >= i)
            {
               sortStep(encodedList, j, 0, functionList);

               j--;
            }
         }

         // Recorded after every array is filled; getOrCreateAt compares against it.
         loadedVersion = BaseFunction.tableVersion;
      }
   }

   /** The first code of a name; an empty name (a function known only by number) sorts first. */
   private static int firstCode(EncodedText name)
   {
      // -1 places empty names ahead of names whose first code is zero or more.
      return name.codes.length == 0 ? -1 : name.codes[0];
   }

   /*
    * Swaps the entries at index - 1 and index when the first code is out of
    * order; on equal codes the next position is compared.
    */
   private void sortStep(EncodedText[] tokens, int index, int token, BaseFunction[] functions)
   {
      // If either name has no code at this position the step ends with no swap, which also keeps
      // the index within both arrays.
      if (((tokens[index]).codes.length == token) || ((tokens[(index - 1)]).codes.length == token))
      {
         return;
      }

      // Swap when the later name's code is lower; for example, first codes 3 at index and 5 at
      // index - 1 are exchanged along with their functions.
      if ((tokens[index]).codes[token] < (tokens[index - 1]).codes[token] && token == 0)
      {
         EncodedText token2 = tokens[(index - 1)];

         tokens[(index - 1)] = tokens[index];

         tokens[index] = token2;

         /*
          * set associated function token
          */
         BaseFunction function1 = functions[(index - 1)];

         functions[(index - 1)] = functions[index];

         functions[index] = function1;
      }
      else if ((tokens[index]).codes[token] == (tokens[index - 1]).codes[token])
      {
         /*
          * equal codes at this position: compare the next one
          */
         sortStep(tokens, index, token + 1, functions);
      }
   }

   /**
    * Gets the type id used to cache this table
    */
   protected static int getTypeId()
   {
      return typeId;
   }

   /**
    * Looks up a function by name, with or without the _xlfn. prefix.
    */
   protected static BaseFunction lookup(Workbook workbook, String name)
   {
      // Built on the first lookup for each workbook and kept on it.
      HashMap<String, BaseFunction> table = workbook.xlfnFunctions;
      if (table == null)
      {
         table = new HashMap<String, BaseFunction>();
         // The map is stored on the workbook before any register call, because register reads
         // workbook.xlfnFunctions to insert into it.
         workbook.xlfnFunctions = table;
         register("STDEV.S", 12, workbook);
         register("VAR.S", 46, workbook);
         register("STDEV.P", 193, workbook);
         register("VAR.P", 194, workbook);
         register("RANK.EQ", 216, workbook);
         register("BETA.DIST", 270, workbook);
         register("BETA.INV", 272, workbook);
         register("BINOM.DIST", 273, workbook);
         register("CHISQ.DIST.RT", 274, workbook);
         register("CHISQ.INV.RT", 275, workbook);
         register("CONFIDENCE.NORM", 277, workbook);
         register("BINOM.INV", 278, workbook);
         register("EXPON.DIST", 280, workbook);
         register("F.DIST.RT", 281, workbook);
         register("F.INV.RT", 282, workbook);
         register("GAMMA.DIST", 286, workbook);
         register("GAMMA.INV", 287, workbook);
         register("LOGNORM.DIST", 290, workbook);
         register("LOGNORM.INV", 291, workbook);
         register("NEGBINOM.DIST", 292, workbook);
         register("NORM.DIST", 293, workbook);
         register("NORM.S.DIST", 294, workbook);
         register("NORM.INV", 295, workbook);
         register("NORM.S.INV", 296, workbook);
         register("WEIBULL.DIST", 302, workbook);
         register("CHISQ.TEST", 306, workbook);
         register("COVARIANCE.P", 308, workbook);
         register("F.TEST", 310, workbook);
         register("T.TEST", 316, workbook);
         register("Z.TEST", 324, workbook);
         register("PERCENTRANK.INC", 329, workbook);
         register("POISSON.DIST", 300, workbook);
         register("MODE.SNGL", 330, workbook);
         register("T.INV.2T", 332, workbook);
         register("IFERROR", 480, workbook);
         register("COUNTIFS", 481, workbook);
         register("SUMIFS", 482, workbook);
         register("AVERAGEIF", 483, workbook);
         register("AVERAGEIFS", 484, workbook);
         register("NETWORKDAYS.INTL", 485, workbook);
         register("WORKDAY.INTL", 486, workbook);
         register("DAYS", 487, workbook);
         register("ISOWEEKNUM", 488, workbook);
      }
      // Exact, case-sensitive key match, with null for unregistered names; both "VAR.S" and
      // "_xlfn.VAR.S" return the function registered under id 46.
      return table.get(name);
   }

   private static void register(String name, int functionId, Workbook workbook)
   {
      // The plain and prefixed keys both point to this one function object.
      BaseFunction function = BaseFunction.forId(functionId);
      HashMap<String, BaseFunction> table = workbook.xlfnFunctions;
      table.put(name, function);
      table.put("_xlfn." + name, function);
   }

   // Which functions need the _xlfn prefix
   protected static String xlfnPrefix(Workbook workbook, String name)
   {
      ArrayList<String> list = workbook.xlfnNames;
      if (list == null)
      {
         list = new ArrayList<String>();
         list.add("ACOT");
         list.add("ACOTH");
         list.add("AGGREGATE");
         list.add("ARABIC");
         list.add("BASE");
         list.add("BETA.DIST");
         list.add("BETA.INV");
         list.add("BINOM.DIST");
         list.add("BINOM.DIST.RANGE");
         list.add("BINOM.INV");
         list.add("BITAND");
         list.add("BITLSHIFT");
         list.add("BITOR");
         list.add("BITRSHIFT");
         list.add("BITXOR");
         list.add("CEILING.MATH");
         list.add("CEILING.PRECISE");
         list.add("CHISQ.DIST");
         list.add("CHISQ.DIST.RT");
         list.add("CHISQ.INV");
         list.add("CHISQ.INV.RT");
         list.add("CHISQ.TEST");
         list.add("COMBINA");
         list.add("CONCAT");
         list.add("CONFIDENCE.NORM");
         list.add("CONFIDENCE.T");
         list.add("COT");
         list.add("COTH");
         list.add("COVARIANCE.P");
         list.add("COVARIANCE.S");
         list.add("CSC");
         list.add("CSCH");
         list.add("DAYS");
         list.add("DECIMAL");
         list.add("ERF.PRECISE");
         list.add("ERFC.PRECISE");
         list.add("EXPON.DIST");
         list.add("F.DIST");
         list.add("F.DIST.RT");
         list.add("F.INV");
         list.add("F.INV.RT");
         list.add("F.TEST");
         list.add("FILTERXML");
         list.add("FLOOR.MATH");
         list.add("FLOOR.PRECISE");
         list.add("FORECAST.ETS");
         list.add("FORECAST.ETS.CONFINT");
         list.add("FORECAST.ETS.SEASONALITY");
         list.add("FORECAST.ETS.STAT");
         list.add("FORECAST.LINEAR");
         list.add("FORMULATEXT");
         list.add("GAMMA");
         list.add("GAMMA.DIST");
         list.add("GAMMA.INV");
         list.add("GAMMALN.PRECISE");
         list.add("GAUSS");
         list.add("HYPGEOM.DIST");
         list.add("IFNA");
         list.add("IFS");
         list.add("IMCOSH");
         list.add("IMCOT");
         list.add("IMCSC");
         list.add("IMCSCH");
         list.add("IMSEC");
         list.add("IMSECH");
         list.add("IMSINH");
         list.add("IMTAN");
         list.add("ISFORMULA");
         list.add("ISOWEEKNUM");
         list.add("LOGNORM.DIST");
         list.add("LOGNORM.INV");
         list.add("MAXIFS");
         list.add("MINIFS");
         list.add("MODE.MULT");
         list.add("MODE.SNGL");
         list.add("MUNIT");
         list.add("NEGBINOM.DIST");
         list.add("NORM.DIST");
         list.add("NORM.INV");
         list.add("NORM.S.DIST");
         list.add("NORM.S.INV");
         list.add("NUMBERVALUE");
         list.add("PDURATION");
         list.add("PERCENTILE.EXC");
         list.add("PERCENTILE.INC");
         list.add("PERCENTRANK.EXC");
         list.add("PERCENTRANK.INC");
         list.add("PERMUTATIONA");
         list.add("PHI");
         list.add("POISSON.DIST");
         list.add("QUARTILE.EXC");
         list.add("QUARTILE.INC");
         list.add("QUERYSTRING");
         list.add("RANK.AVG");
         list.add("RANK.EQ");
         list.add("RRI");
         list.add("SEC");
         list.add("SECH");
         list.add("SHEET");
         list.add("SHEETS");
         list.add("SKEW.P");
         list.add("STDEV.P");
         list.add("STDEV.S");
         list.add("SWITCH");
         list.add("T.DIST");
         list.add("T.DIST.2T");
         list.add("T.DIST.RT");
         list.add("T.INV");
         list.add("T.INV.2T");
         list.add("T.TEST");
         list.add("TEXTJOIN");
         list.add("UNICHAR");
         list.add("UNICODE");
         list.add("VAR.P");
         list.add("VAR.S");
         list.add("WEBSERVICE");
         list.add("WEIBULL.DIST");
         list.add("XOR");
         list.add("Z.TEST");
      }
      // Exact, case-sensitive match: "XOR" gives "_xlfn.", while "xor" or a name missing from the
      // list gives null.
      return (list.indexOf(name) == -1) ? null : "_xlfn.";
   }
}
