package com.mirafen.n.biffwriter;

import com.mirafen.sheet.Workbook;

/**
 * What a series binding is rendered as formula text in: the workbook, and the binding being
 * rendered, which the formatter reads.
 */
public class RenderContext
{
    private final Workbook workbook;
    private SeriesBinding binding;

    public RenderContext(Workbook workbook)
    {
        this.workbook = workbook;
    }

    public Workbook getWorkbook()
    {
        return workbook;
    }

    public void setBinding(SeriesBinding binding)
    {
        this.binding = binding;
    }

    public SeriesBinding getBinding()
    {
        return binding;
    }
}
