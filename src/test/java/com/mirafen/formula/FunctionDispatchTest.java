package com.mirafen.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

/**
 * Each function name runs its own code (the table's special entries, the fixed and the variable
 * entries of the function classes), and one formula leaves the engine whole for the next.
 */
public class FunctionDispatchTest extends FormulaSheet {

    @Test
    public void namesRunTheirOwnCode() throws Exception {
        assertEquals(4.0, value(0, "SQRT(16)"), 0);
        assertEquals(3.0, value(0, "LOG10(1000)"), 1e-12);
        assertEquals(1024.0, value(0, "POWER(2,10)"), 0);
        assertEquals(1.0, value(0, "TYPE(1)"), 0);
        assertEquals(-66.666667, value(0, "ISPMT(0.1,1,3,1000)"), 1e-6);
        assertEquals(2.0, value(0, "IF(ISFORMULA(A1),1,2)"), 0);
        assertEquals(1.0, value(0, "SHEET()"), 0);
    }

    @Test
    public void fixedArgumentFunctionsGiveTheirResult() throws Exception {
        assertEquals(0.841344746, value(0, "NORMSDIST(1)"), 1e-9);
        assertEquals(10.0, value(0, "COMBIN(5,2)"), 0);
        assertEquals(Math.PI, value(0, "RADIANS(180)"), 1e-12);
        assertEquals(5.0, value(0, "LARGE(A1:A6,2)"), 0);
    }

    @Test
    public void oddLastPeriodPriceTakesItsBasis() throws Exception {
        // from the last coupon on 15 October 2007 over 7 February to 15 June 2008: 30/360, then actual/actual
        assertEquals(99.878286, value(0, "ODDLPRICE(DATE(2008,2,7),DATE(2008,6,15),DATE(2007,10,15),0.0375,0.0405,100,2)"), 1e-6);
        assertEquals(99.879168, value(0, "ODDLPRICE(DATE(2008,2,7),DATE(2008,6,15),DATE(2007,10,15),0.0375,0.0405,100,2,1)"), 1e-6);
    }

    @Test
    public void aDistributionGivesTheErrorOfTheArgumentThatFails() throws Exception {
        // a flag of the wrong kind is #VALUE!, an error in an argument is that error
        assertEquals(3.0, value(0, "ERROR.TYPE(NORMDIST(A1,A2,B1,\"x\"))"), 0);
        assertEquals(7.0, value(0, "ERROR.TYPE(POISSON(A2,A1,NA()))"), 0);
    }

    @Test
    public void cumulativeHypergeometricSumsEveryCountUpToX() throws Exception {
        // its name is blank, so the function of code 91 is called on a context of the book's engine
        BaseFunction.forCode(0);
        FunctionDef f = null;
        for (BaseFunction g = BaseFunction.registry.extraHead; g != null; g = g.next) {
            if (g instanceof FunctionDef && ((FunctionDef) g).opcode == 91) {
                f = (FunctionDef) g;
            }
        }
        EvalContext ctx = ((SheetEngine) book.formulaEngine).createContext((Recalculator) book.calculator);
        double[] args = {2, 4, 5, 20, 1};
        for (int i = 0; i < 5; i++) {
            ctx.cellStack[i].setNumber(args[i]);
        }
        ctx.cursor = ctx.cellStack[4];
        ctx.beginArgs(5);
        f.evaluate(ctx, 5);
        // P(0) + P(1) + P(2) of 2 of 5 marked items in a sample of 4 from 20
        assertEquals((1365.0 + 2275 + 1050) / 4845, ctx.cellStack[0].number, 1e-12);
    }

    @Test
    public void fInvGivesTheQuantileForFourDenominatorDegreesOfFreedom() throws Exception {
        assertEquals(1.03674, value(0, "F.INV(0.5,5,4)"), 1e-3);
    }

    @Test
    public void networkDaysIntlTakesAWeekendNumberOrMask() throws Exception {
        assertEquals(23.0, value(0, "NETWORKDAYS.INTL(DATE(2024,1,1),DATE(2024,1,31),1)"), 0);
        assertEquals(22.0, value(0, "NETWORKDAYS.INTL(DATE(2024,1,1),DATE(2024,1,31),\"1000001\")"), 0);
        // the last day counts too
        assertEquals(5.0, value(0, "NETWORKDAYS.INTL(DATE(2024,1,1),DATE(2024,1,7))"), 0);
        // a holiday on Saturday 6 January is a working day taken off when only Sunday is weekend
        sheet.setNumber(0, 2, 45297);
        assertEquals(26.0, value(0, "NETWORKDAYS.INTL(DATE(2024,1,1),DATE(2024,1,31),11,C1)"), 0);
    }

    @Test
    public void daysCountsFromTheStartToTheEndDate() throws Exception {
        assertEquals(60.0, value(0, "DAYS(DATE(2024,3,1),DATE(2024,1,1))"), 0);
        assertEquals(-9.0, value(0, "DAYS(1,10)"), 0);
    }

    @Test
    public void laterFormulasAreCalculated() throws Exception {
        // the formulas after CORREL get their values, and the stack cells they reuse take the new
        // values only
        value(0, "CORREL(A1:A6,B1:B6)");
        assertEquals(4.0, value(1, "A1+1"), 0);
        assertEquals(0.0889634, value(4, "IRR({-1000,300,400,500})"), 1e-7);
        // the stack cells above PDURATION's arguments still hold CONCATENATE's texts
        value(2, "CONCATENATE(\"a\",\"b\",\"c\",\"d\",\"e\")");
        assertEquals(14.2067, value(3, "PDURATION(0.05,100,200)"), 1e-4);
        assertEquals(0.0733880, value(5, "T.DIST.2T(2,10)"), 1e-7);
        // NETWORKDAYS fails (its weekday table is a blank text): an error in its own cell only
        value(6, "NETWORKDAYS(DATE(2024,1,1),DATE(2024,1,31))");
        assertTrue(sheet.getCell(6, 9).isError());
        assertEquals(6.0, value(7, "A1*2"), 0);
        assertEquals(4.0, sheet.getNumber(1, 9), 0);
    }

    @Test
    public void aSecondThreadWaitsForTheFunctionsToBeRegistered() throws Exception {
        // a fresh copy of the classes, so two threads ask for SUM before anything is registered
        URL classes = BaseFunction.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader())) {
            Method forCode = loader.loadClass(BaseFunction.class.getName()).getMethod("forCode", int.class);
            Object[] found = new Object[2];
            Thread[] threads = new Thread[2];
            for (int i = 0; i < 2; i++) {
                int k = i;
                threads[i] = new Thread(() -> {
                    try {
                        found[k] = forCode.invoke(null, 4);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                });
            }
            for (Thread t : threads) {
                t.start();
            }
            for (Thread t : threads) {
                t.join();
            }
            assertNotNull(found[0]);
            assertNotNull(found[1]);
        }
    }
}
