package com.mirafen.formula;

public class FormulaWatcher implements com.mirafen.sheet.Watcher {
}
