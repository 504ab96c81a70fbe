package com.mirafen.formula;

public class Parser {
}
