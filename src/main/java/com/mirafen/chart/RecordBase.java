/*
 * Holds eleven boolean flags and an int limit, with copyFrom and a reset to fixed defaults. reset
 * sets flags A, C, E and G to true, every other flag to false, and the limit to 45. Before reset
 * or copyFrom, a new instance has every flag false and a limit of 0.
 */
package com.mirafen.chart;

public class RecordBase {

    private boolean flagA;

    private boolean flagB;

    private boolean flagC;

    private boolean flagD;
    private boolean flagE;

    private boolean flagF;
    private boolean flagG;
    private boolean flagH;
    private boolean flagI;
    private boolean flagJ;
    private boolean flagK;
    private int limit;

    /**
     * Takes all twelve fields by value, so later changes to either object do not affect the other.
     */
    public void copyFrom(RecordBase copy) {
        this.flagA = copy.flagA;
        this.flagB = copy.flagB;
        this.flagC = copy.flagC;
        this.flagD = copy.flagD;
        this.flagE = copy.flagE;
        this.flagF = copy.flagF;
        this.flagG = copy.flagG;
        this.flagH = copy.flagH;
        this.flagI = copy.flagI;
        this.flagJ = copy.flagJ;
        this.flagK = copy.flagK;
        this.limit = copy.limit;
    }

    public void reset() {
        flagA = true;
        flagB = false;

        flagC = true;
        flagD = false;
        flagE = true;
        flagF = false;
        flagG = true;
        flagH = false;

        flagI = false;
        flagJ = false;
        flagK = false;

        limit = 45;
    }

    /**
     * Returns 0 until reset or copyFrom sets it.
     */
    public int getLimit() {
        return limit;
    }

    public boolean isFlagK() {
        return flagK;
    }

    public boolean isFlagD() {
        return flagD;
    }

    public boolean isFlagE() {
        return flagE;
    }

    public boolean isFlagF() {
        return flagH;
    }

    public boolean isFlagG() {
        return flagG;
    }

    public boolean isFlagH() {
        return flagF;
    }

    public boolean isFlagC() {
        return flagC;
    }

    public boolean isFlagA() {
        return flagA;
    }

    public boolean isFlagB() {
        return flagB;
    }

    public boolean isFlagI() {
        return flagI;
    }

    public boolean isFlagJ() {
        return flagJ;
    }
}
