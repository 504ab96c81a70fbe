package com.mirafen.display;

import com.mirafen.CellException;
import com.mirafen.border.CellFormatting;
import com.mirafen.core.CellContext;
import com.mirafen.core.CellSink;
import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.TypeTag;
import com.mirafen.core.Owner;
import com.mirafen.core2.CellModel;
import com.mirafen.model.FlagHost;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer of a sheet view over drawing objects: the objects attached to it (the selection), the
 * fill shown for them and the cell format of the host. Subclasses react to attach, update and
 * detach; the base keeps the list and repaints the host.
 */
public class Layer extends Composite implements FlagHost
{
   private final Host host;
   private final List<CellModel> attached = new ArrayList<>();
   private final Fill fill = new Fill();

   public Layer(Host host)
   {
      this.host = host;
   }

   @Override
   public Copyable newInstance(EvalContext copyinfo) { return createCopy(copyinfo); }

   @Override
   public void copy(CellSink source, EvalContext copyinfo) { ((Layer) source).copyInto(this, copyinfo); }

   /** A layer of the same kind for a copy of the view. */
   protected Copyable createCopy(EvalContext copyinfo) { return new Layer(host); }

   /** Fills the target layer from this one: the same objects and fill. */
   protected void copyInto(CellSink target, EvalContext copyinfo)
   {
      Layer layer = (Layer) target;
      layer.attached.clear();
      layer.attached.addAll(attached);
      layer.fill.copyFrom(fill);
   }

   /** The document context, for fonts and formats made for the layer's objects. */
   public CellContext getOwner() { return host == null ? null : host.getContext(); }

   public Host getHost() { return host; }

   public CellContext getRoot() { return getOwner(); }

   /** A view layer is never copied under a context, so it has no value there. */
   public boolean hasValue(EvalContext context) { return false; }

   /** Layers belong to their view and are shared, not copied. */
   public Owner copyFor(EvalContext context) { return this; }

   public void assignFrom(Owner owner, EvalContext context) { ((Layer) owner).copyInto(this, context); }

   public void attach(CellModel model)
   {
      if (!attached.contains(model)) attached.add(model);
      repaint();
   }

   /** @throws CellException when the object is not attached to this layer */
   public void update(CellModel model) throws CellException
   {
      if (!attached.contains(model)) throw new CellException("Object is not on this layer");
      repaint();
   }

   /** @throws CellException when the object is not attached to this layer */
   public void detach(CellModel model) throws CellException
   {
      if (!attached.remove(model)) throw new CellException("Object is not on this layer");
      repaint();
   }

   public List<CellModel> getAttached() { return attached; }

   public Fill getFill() { return fill; }

   public CellFormatting getCellFormat() { return host == null ? null : host.getCellFormat(); }

   private void repaint()
   {
      if (host != null) host.repaint();
   }

   /** The fill shown for the layer's objects: pattern, shade (0 to 1), colour, and whether filled. */
   public static class Fill
   {
      private TypeTag pattern;
      private double shade;
      private int color;
      private boolean filled = true;

      public TypeTag getPattern() { return pattern; }
      public void setPattern(TypeTag pattern) { this.pattern = pattern; }
      public double getShade() { return shade; }
      public void setShade(double shade) { this.shade = shade; }
      public int getColor() { return color; }
      public void setColor(int color) { this.color = color; }
      public boolean isFilled() { return filled; }
      public void setFilled(boolean filled) { this.filled = filled; }

      void copyFrom(Fill other)
      {
         pattern = other.pattern;
         shade = other.shade;
         color = other.color;
         filled = other.filled;
      }
   }
}
