package com.bugull.okstream.iocore;

/**
 * Stand-in for the okstream serial library's outgoing frame type (the library is not served by
 * any registry): parse() gives the bytes to write to the port.
 */
public interface ISendable {

    byte[] parse();
}
