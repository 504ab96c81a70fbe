package com.mirafen.sheet;

public abstract class CellVisitor {
}
