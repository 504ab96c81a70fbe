package com.mirafen.core;

public interface WorkbookRefSource {
}
