package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.pojo.SerialData;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 和单片机通信协议解析器
 */
public class PassiveParser implements IParser {

    private Gson gson = new Gson();

    @Override
    public List<SerialData> parse(ByteBuffer byteBuffer)
    {
        List<SerialData> r = null;

        // The buffer arrives in write mode. The absolute get(0..9) calls below rely on each flip()
        // leaving the position at 0.
        byteBuffer.flip();
        while (byteBuffer.hasRemaining() && byteBuffer.remaining() >= 5)
        {
            // Checks for "<STX;". On a mismatch it drops one byte and shifts the rest
            // to the front, so the header is searched for one byte at a time.
            if (byteBuffer.get(0) != '<' || byteBuffer.get(1) != 'S' || byteBuffer.get(2) != 'T' || byteBuffer.get(3) != 'X' || byteBuffer.get(4) != ';')
            {
                byteBuffer.get();
                byteBuffer.compact();
                byteBuffer.flip();
                continue;
            }

            if (byteBuffer.remaining() < 10)
                break;

            if (byteBuffer.get(9) != ';')
            {
                byteBuffer.get();
                byteBuffer.compact();
                byteBuffer.flip();
                continue;
            }

            if (byteBuffer.remaining() < 9)
                break;

            int h0 = hexDigit(byteBuffer.get(5));
            int h1 = hexDigit(byteBuffer.get(6));
            int h2 = hexDigit(byteBuffer.get(7));
            int h3 = hexDigit(byteBuffer.get(8));
            // Reads the four hex length digits. The length counts the whole frame, including the
            // 20 bytes of framing, so anything below 20 is treated as not a header.
            int byteLength = h0 * 16 * 16 * 16 + h1 * 16 * 16 + h2 * 16 + h3;

            if (h0 < 0 || h1 < 0 || h2 < 0 || h3 < 0 || byteLength < 20)
            {
                byteBuffer.get();
                byteBuffer.compact();
                byteBuffer.flip();
                continue;
            }

            // Waits for more input until the whole frame has arrived. The partial frame stays in
            // the buffer through the compact() at the end.
            if (byteBuffer.remaining() < byteLength)
                break;

            // Sums the bytes that the checksum covers: from the length digits to the ';' after the
            // payload.
            int sum = 0;
            for (int k = 5; k < byteLength - 9; k++)
                sum += 0x000000ff & byteBuffer.get(k);

            // Skips the 10 header bytes ("<STX;" + length digits + ';') as one long plus one
            // short.
            byteBuffer.getLong();
            byteBuffer.getShort();

            byte[] datas = new byte[byteLength - 20];
            byteBuffer.get(datas);
            byteBuffer.get(); //;
            byteBuffer.compact();
            byteBuffer.flip();

            //校验
            int checksum = hexDigit(byteBuffer.get()) * 16 * 16 * 16
                    + hexDigit(byteBuffer.get()) * 16 * 16
                    + hexDigit(byteBuffer.get()) * 16
                    + hexDigit(byteBuffer.get());
            byteBuffer.get(); //;
            if (byteBuffer.get() == 'E' && byteBuffer.get() == 'T' && byteBuffer.get() == 'X' && byteBuffer.get() == '>' && checksum == (0x0000ffff & sum))
            {
                if(r == null)
                    r = new ArrayList<>();

                // A frame is added only when its trailer reads "ETX>" and its checksum matches
                // the low 16 bits of the sum. r stays null when no complete frame was found.
                r.add(parseBuzData(datas));
            }
            // Drops the trailer just read, so the next frame starts at position 0 again.
            byteBuffer.compact();
            byteBuffer.flip();
        }

        // Puts the buffer back in write mode, with any leftover partial frame moved to the front.
        byteBuffer.compact();
        return r;
    }

    /**
     * Tries the params shapes in this order: string map, string, string list. If none parses, it
     * falls back to a plain SerialData holding the raw bytes.
     */
    private SerialData parseBuzData(byte[] rawDatas)
    {
        Logger.d(new String(rawDatas));
        try {
            return CommonData.getInstance(gson, rawDatas);
        } catch (Exception e) {
            try {
                return CommonData.getStrInstance(gson, rawDatas);
            } catch (Exception e2) {
                try {
                    return CommonData.getListInstance(gson, rawDatas);
                } catch (Exception e3) {
                    return new SerialData(rawDatas);
                }
            }
        }
    }

    private static int hexDigit(byte b)
    {
        // Returns -1 for a byte that is not a hex digit. The header check above relies on this.
        return Character.digit((char) b, 16);
    }

    public static byte xor(byte[] bytes, int begin, int end){
        byte result = 0;
        for (int i = begin; i < end; i++) {
            result ^= bytes[i];
        }
        return result;
    }

}
