package com.mirafen.formula;

public class ReferenceIterator implements com.mirafen.sheet.ReferenceScanner, com.mirafen.sheet.ReferenceWalker {
}
