package com.mirafen.formula;

public class FormatPrefix {
}
