package com.mirafen.formula;

public class DefaultSelectionHandler {
}
