package com.mirafen.formula;

public class ModeValueCollector {
}
