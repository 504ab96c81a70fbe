package com.mirafen.sheet;

public interface ParseContext {
}
