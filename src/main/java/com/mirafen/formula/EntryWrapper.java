package com.mirafen.formula;

public class EntryWrapper {
}
