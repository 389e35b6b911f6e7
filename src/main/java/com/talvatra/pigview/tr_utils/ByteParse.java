/*
 * Reads unsigned and signed integers from a fixed byte array. Reads work either sequentially from
 * a cursor that each Read or Skip call advances, or at an absolute index that leaves the cursor
 * alone. Each byte is masked with 0xFF before it is combined, so Java's sign extension of bytes
 * cannot leak into the result.
 */
package com.talvatra.pigview.tr_utils;

public class ByteParse
{
    private int m_dataSize = 0;
    private final byte[] m_data;
    private int m_i;

    public ByteParse(byte[] m_dataIn) {
        m_data = m_dataIn;
        m_i = 0;
        m_dataSize = m_data.length;
    }

    public int GetDataSize()
    {
        return m_dataSize;
    }

    public int GetDataIndex()
    {
        return m_i;
    }

    /**
     * Both bounds are inclusive and the cursor does not move; for start 2 and end 5, N is 4 and
     * bytes 2 through 5 are copied.
     */
    public byte[] GetByteArrayCopy(int start, int end)
    {
        int N = (end - start) + 1;
        byte[] arr = new byte[N];
        for(int n = 0; n < N; n += 1)
        {
            arr[n] = m_data[n + start];
        }
        return arr;
    }

    public int ReadU16BEAtIndex(int i)
    {
        int ms = m_data[i] & 0xFF;
        int ls = m_data[i + 1] & 0xFF;
        int val = (ms << 8) | (ls);
        return val;
    }

    public short ReadU8AtIndex(int n)
    {
        short uint8_ = (short) ((short)m_data[n] & 0xFF);
        return uint8_;
    }

    /**
     * Returns false and leaves the cursor unchanged when m_i + num reaches or passes the data
     * size, so a skip landing exactly on the end is also refused.
     */
    public boolean Skip(int num)
    {
        if(m_i + num >= m_dataSize)
        {
            return false;
        }

        m_i += num;
        return true;
    }

    public short ReadU8()
    {
        short uint8_big_ = (short) ((short)m_data[m_i] & 0xFF);
        m_i += 1;
        return uint8_big_;
    }

	/**
	 * Sequential reads do no bounds check; reading past the end throws
	 * ArrayIndexOutOfBoundsException, and the cursor has already advanced over any bytes read
	 * before that point.
	 */
	public int ReadU16BE()
    {
        int ms = m_data[m_i] & 0xFF; m_i += 1;
        int ls = m_data[m_i] & 0xFF; m_i += 1;
        int val = (ms << 8) | (ls);
        return val;
    }

    public int ReadU16LE()
    {
        int ls = m_data[m_i] & 0xFF; m_i += 1;
        int ms = m_data[m_i] & 0xFF; m_i += 1;
        int val = (ms << 8) | (ls);
        return val;
    }
    public short ReadS16LE()
    {
        int ls = m_data[m_i] & 0xFF;	m_i += 1;
        int ms = m_data[m_i] & 0xFF;	m_i += 1;
        int temp_val = (ms << 8) | (ls);
        // The narrowing cast treats bit 15 as the sign, so bytes FF FF give -1 and bytes 00 80
        // give -32768.
        short val = (short) temp_val;

        return val;
    }


    public long ReadU32BE()
    {
        long a0 = m_data[m_i] & 0xFF; m_i += 1;
        long a1 = m_data[m_i] & 0xFF; m_i += 1;
        long a2 = m_data[m_i] & 0xFF; m_i += 1;
        long a3 = m_data[m_i] & 0xFF; m_i += 1;

        long val = (a0 << 24) | (a1 << 16) | (a2 << 8) | (a3);
        val = val & 0xFFFFFFFFL;

        return val;
    }


    public long ReadS64BE()
    {
        // MS to LS aranagment
        long a0 = m_data[m_i] & 0xFF;		m_i += 1;
        long a1 = m_data[m_i] & 0xFF;		m_i += 1;
        long a2 = m_data[m_i] & 0xFF;		m_i += 1;
        long a3 = m_data[m_i] & 0xFF;		m_i += 1;
        long a4 = m_data[m_i] & 0xFF;		m_i += 1;
        long a5 = m_data[m_i] & 0xFF;		m_i += 1;
        long a6 = m_data[m_i] & 0xFF;		m_i += 1;
        long a7 = m_data[m_i] & 0xFF;		m_i += 1;

        // a0 << 56 lands in the sign bit, so a first byte of 0x80 or above yields a negative long.
        long val = (   (a0 << 56)
                | (a1 << 48)
                | (a2 << 40)
                | (a3 << 32)
                | (a4 << 24)
                | (a5 << 16)
                | (a6 << 8)
                | (a7));
        val = val & 0xFFFFFFFFFFFFFFFFL;

        return val;
    }
}
