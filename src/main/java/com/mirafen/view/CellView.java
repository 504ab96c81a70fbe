package com.mirafen.view;

public class CellView {
}
