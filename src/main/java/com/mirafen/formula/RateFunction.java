/*
 * Turns the sums gathered by CorrelationFunction into the population covariance.
 */
package com.mirafen.formula;

class RateFunction extends CorrelationFunction
{
    @Override
    void writeResult(final Cell cell)
    {
        if (!cell.isError()) {
            // No counted pairs give error 2.
            if (count <= 0) {
                cell.setError((short) 2);
            } else {
                cell.setNumber((sumXY - sumX * sumY / count) / count);
            }
        }
    }
}
