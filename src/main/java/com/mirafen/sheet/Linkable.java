package com.mirafen.sheet;

public interface Linkable {
}
