package com.mirafen.formula;

public class PairedAccumulator {
}
