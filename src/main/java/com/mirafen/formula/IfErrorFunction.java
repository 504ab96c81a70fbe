package com.mirafen.formula;

public class IfErrorFunction extends BaseFunction
{
   byte variant;

   /**
    * Installs a separate two-argument IFERROR instance; flags are set on that instance after
    * install.
    */
   IfErrorFunction()
   {
      IfErrorFunction v = new IfErrorFunction((byte) 0,
            "IFERROR", 1073742167, 2,2);
      v.install();

      v.flags = 12320;
   }

   public IfErrorFunction(byte variant, String name, int token, int min, int max)
   {
      super(name, true, 255, min, max, (short) -1);
      this.variant = variant;
   }

   @Override
   public void evaluate(EvalContext context, int subFunction)
   {
      // Evaluate both arguments; the result is the first one unless it is
      // an error, in which case it is the second one.
      Cell param1 = context.firstArgument();
      Cell param2 = param1.nextArgument();

      // Compute param1
      param1.evaluateIn(param1.context);
      // Compute param2
      param2.evaluateIn(param2.context);

      // Copy the chosen result into param1

      Cell result = (param1.isError() ? param2 : param1);

      // The chosen value is copied into param1. Any other kind, such as an error from param2,
      // leaves param1 as it was.
      if (result.isNumber())
      {
         param1.setNumber(result.rawNumber());
      }
      else
      {
         if (result.isText())
            param1.setText(result.text);
         else
            if (result.isBool())
               param1.setBool(result.isNonZero());
      }
   }
}
