package com.mirafen.formula;

public class ExprCompiler {
}
