package com.mirafen.formula;

/**
 * FORECAST(x, known_y, known_x): the regression line through the pairs, read at x. The line is
 * fitted on the second and third arguments; the result goes into the first.
 */
class ForecastFunction extends LinearRegression {
    public void evaluateArray(EvalContext context, Cell[] args, int offset) {
        Cell x = args[offset];
        if (!x.toNumber(context)) {
            return;
        }
        double at = x.number;
        super.calculate(context, args, offset + 1);
        Cell fitted = args[offset + 1];
        if (fitted.isError()) {
            x.setError(fitted.errorCode());
        } else {
            x.setNumber(intercept + slope * at);
        }
    }
}
