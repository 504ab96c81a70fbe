package com.mirafen.formula;

public class ResultValue extends Cell {
}
