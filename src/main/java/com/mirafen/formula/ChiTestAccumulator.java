package com.mirafen.formula;

public class ChiTestAccumulator {
}
