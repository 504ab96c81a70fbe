package com.mirafen.sheet;

public interface ResultSink {
}
