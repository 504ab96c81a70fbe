package com.mirafen.formula;

public class SumAccumulator {
}
