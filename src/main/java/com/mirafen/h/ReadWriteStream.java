/*
 * Joins RandomAccessInput and OutputSink so that one object can be both read and written.
 */
package com.mirafen.h;

public interface ReadWriteStream extends RandomAccessInput, OutputSink {

}
