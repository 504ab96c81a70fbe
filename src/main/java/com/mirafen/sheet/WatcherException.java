package com.mirafen.sheet;

public class WatcherException extends Exception {
}
