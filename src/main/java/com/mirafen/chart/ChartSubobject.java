package com.mirafen.chart;

import com.mirafen.core.CellSink;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.Owner;

public class ChartSubobject extends FormattedCell
{
   private CellBase layer;

   ChartSubobject (CellBase layer)
   {
      this.layer = layer;
   }

   protected ChartSubobject (ChartSubobject source, EvalContext copyinfo)
   {
      // layer is not set here. copyBase sets it.
      super (source, copyinfo);
   }

   @Override
   public Copyable createCopy (EvalContext copyinfo)
   {
      return new ChartSubobject (this, copyinfo);
   }

   @Override
   public void copyBase (CellSink source, EvalContext copyinfo)
   {
      ChartSubobject ta = (ChartSubobject) source;

      super.copyBase (source, copyinfo);

      // The layer is resolved through copyinfo, not taken over directly from the source.
      layer = (CellBase) ChartValidator.resolve (
         (Owner) ta.layer, copyinfo);
   }

   @Override
   CellEnvironment getContext ()
   {
      return layer.getContext ();
   }

   @Override
   void onFormatChanged ()
   {
      // Any format change invalidates the layer's content.
      layer.content.setValid (false);
   }

   /** The format as a model to edit through the chart API (see createModel). */
   public ChartModel getModel ()
   {
      return createModel ();
   }

   /** Takes the format from an edited model (see saveTo). */
   public void setModel (ChartModel model) throws com.mirafen.CellException
   {
      saveTo (model);
   }

   /** The element is shown. */
   public boolean getFlag ()
   {
      return isVisible ();
   }

   public void setFlag (boolean shown)
   {
      setVisible (shown);
   }
}
