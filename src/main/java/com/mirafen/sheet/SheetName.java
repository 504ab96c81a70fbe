package com.mirafen.sheet;

public class SheetName {
}
