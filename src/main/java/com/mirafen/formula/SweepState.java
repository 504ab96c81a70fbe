package com.mirafen.formula;

public class SweepState {
}
