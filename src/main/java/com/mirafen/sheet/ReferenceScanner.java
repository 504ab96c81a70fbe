package com.mirafen.sheet;

public interface ReferenceScanner {
}
