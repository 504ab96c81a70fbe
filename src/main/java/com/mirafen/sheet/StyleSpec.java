package com.mirafen.sheet;

import com.mirafen.CellException;

/**
 * StyleSpec is a style specification in an intermediate form.
 * Its values are resolved against a build context to form live style objects.
 */
public class StyleSpec
{
    /** The style kind */
    short kind;

    /** The index of the style */
    int index;

    /** An optional style string (meaning depends on kind)*/
    String first;

    /** The secondary style string in the object (meaning depends on kind)*/
    String second;

    /** The style code */
    short code;

    private boolean flag = false;

    public StyleSpec ()
    {
        // The default kind is 18 with index 0, no strings and code 0.
        this ((short)18);
    }

    public StyleSpec (short kind)
    {
        this (kind, 0);
    }

    public StyleSpec (short kind, int index)
    {
        this (kind, index, null, null, (short)0);
    }

    public StyleSpec (short kind,
                            int index,
                            String first,
                            String second,
                            short code)
    {
        this.kind = kind;
        this.index = index;
        this.first = first;
        this.second = second;
        this.code = code;
    }


    /**
     * Ensure that an optional style string is valid (null or not too long)
     * Throw an exception if not; an empty string becomes null
     */
    private static String validate (String s) throws CellException
    {
        // Up to 15 characters are allowed, and a 16-character string throws error 64. Null stays
        // null, and an empty string becomes null.
        if (s != null && s.length () > 15)
            throw new CellException ((short)64);
        return (s != null && s.length () == 0) ? null : s;
    }

    // Create the target object from the context and fill in this specification
    StyleTarget apply (BuildContext context) throws CellException
    {
        // The target is created before validation, so if a string is rejected the partly filled
        // target is dropped.
        StyleTarget dep = context.createTarget ();

        // Apply the index
        dep.setIndex (index);

        // Apply the cell style for the code
        CellStyle cellStyle = CellStyle.forCode (code);
        dep.getStyle ().setCellStyle (cellStyle);

        // Either string may be null
        dep.getStyle ().setSecond (validate (second));
        dep.getStyle ().setFirst (validate (first));
        return dep;
    }

    StyleKind kindOf () throws CellException
    {
        StyleKind styleKind = StyleKind.forKind (kind);
        // A kind with no matching StyleKind throws error 45.
        if (styleKind == null)
            throw new CellException ((short)45);
        return styleKind;
    }
}
