package com.mirafen.formula;

public class ScratchHolder {
}
