package com.bugull.okstream.iocore;

import com.bugull.okstream.pojo.SerialData;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Stand-in for the okstream serial library's parser type (the library is not served by any
 * registry). The buffer arrives in write mode holding every byte not yet consumed; the parser
 * returns the frames it decoded (or null) and leaves the buffer in write mode again.
 */
public interface IParser {

    List<SerialData> parse(ByteBuffer byteBuffer);
}
