package com.mirafen.sheet;

public interface ReferenceWalker {
}
