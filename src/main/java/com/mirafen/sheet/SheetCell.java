package com.mirafen.sheet;

public class SheetCell {
}
