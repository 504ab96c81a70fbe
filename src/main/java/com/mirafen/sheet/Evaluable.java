package com.mirafen.sheet;

public interface Evaluable {
}
