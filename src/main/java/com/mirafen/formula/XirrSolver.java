/*
 * Finds the rate at which dated cash flows discount to zero by Newton's method, starting from the
 * given guess and stopping once a step is below 1e-6. After 100 steps without that, status becomes
 * 6 and rate keeps its previous value; solve returns true either way.
 */
package com.mirafen.formula;

import com.mirafen.distribution.Distributions;
import com.mirafen.core.CellGrid;
import com.mirafen.core.Placeholder;

class XirrSolver extends Distributions {
    public short status;
    public double rate;
    private static Placeholder helper = new Placeholder();

    public boolean solve(CellGrid values, CellGrid dates, double guess) {
        // The amounts and dates are taken across each row in turn, as the caller checked them.
        int width = values.getWidth();
        int dateWidth = dates.getWidth();
        int length = values.getHeight() * width;
        double defaultGuess = 0.1;
        double estimate = guess;

        // Newton iteration on the discounted sum, dates counted over a 365-day year
        int iteration;
        for(iteration = 0; iteration < 100; ++iteration) {
            double npv = 0.0;
            double derivative = 0.0;
            double base = estimate + 1.0;

            for(int j = 0; j < length; ++j) {
                // Flows are discounted to the first date: a flow 365 days later gets exponent −1
                // and factor 1 / (1 + rate), and the derivative adds amount·exponent·factor / (1 +
                // rate).
                double exponent = (dates.getCell(0, 0).number - dates.getCell(j / dateWidth, j % dateWidth).number) / 365.0;
                double factor = Math.pow(base, exponent);
                double amount = values.getCell(j / width, j % width).number;
                npv += amount * factor;
                derivative += amount * exponent * factor / base;
            }

            double delta = npv / derivative;
            estimate -= delta;
            if (Math.abs(delta) < 1.0E-6) {
                break;
            }
        }

        if (iteration >= 100) {
            this.status = 6;
        } else {
            this.rate = estimate;
        }

        return true;
    }
}
