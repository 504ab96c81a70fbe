package com.mirafen.sheet;

public class CellNode {
}
