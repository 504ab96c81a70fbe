package com.mirafen.formula;

public class Base {
}
