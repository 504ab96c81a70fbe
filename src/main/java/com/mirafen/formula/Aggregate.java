package com.mirafen.formula;

abstract class Aggregate {
}
