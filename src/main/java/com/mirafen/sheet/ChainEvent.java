package com.mirafen.sheet;

public class ChainEvent {
}
