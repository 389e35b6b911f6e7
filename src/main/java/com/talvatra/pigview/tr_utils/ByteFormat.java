package com.talvatra.pigview.tr_utils;

/**
 * Writes values into a caller-supplied array at a running index. There is no bounds check, so the
 * array must have room for every byte added.
 */
public class ByteFormat
{
    private byte[] m_buff;
    private int m_i;

    public ByteFormat(byte[] m_buffIn)
    {
        this.m_buff = m_buffIn;
        this.m_i = 0;
    }

    public byte[] Buffer()
    {
        return this.m_buff;
    }

    public int IndexPosition()
    {
        return this.m_i;
    }

    /**
     * Only rewinds the write index. Bytes already in the buffer stay until they are overwritten.
     */
    public void ClearBuffer()
    {
        m_i = 0;
    }

    // Unsigned
    public void AddU8(short dataiNput)
    {
        // Keeps only the low 8 bits, so 300 is written as 44.
        m_buff[m_i] = (byte) (dataiNput & 0xFF);
        m_i += 1;
    }

    public void AddU16BE(int dataiNput)
    {
        // Big-endian puts the high byte first. Input bits above 16 are dropped.
        m_buff[m_i] = (byte) ((dataiNput & 0xFF00) >> 8);
        m_i += 1;
        m_buff[m_i] = (byte) (dataiNput & 0xFF);
        m_i += 1;
    }

    public void AddU16LE(int dataiNput)
    {
        m_buff[m_i] = (byte) (dataiNput & 0xFF);
        m_i += 1;  /* Move to the next element in the buffer */
        m_buff[m_i] = (byte) (((dataiNput & 0xFF00)) >> 8);
        m_i += 1;
    }

    /**
     * Negatives are stored as two's complement, so -1 becomes 65535 and is written as FF FF.
     */
    public void AddS16LE(int dataiNput)
    {
        // should handle singed case;
        if(dataiNput < 0)
            dataiNput = 65536 + dataiNput;

        AddU16LE(dataiNput);
    }

    /**
     * The long masks keep values up to 4294967295 intact. The upper 32 bits of the input are
     * ignored.
     */
    public void AddU32BE(long dataiNput)
    {
        // If the array runs out partway, the earlier bytes are already written and the index has
        // already moved.
        m_buff[m_i] = (byte) ((dataiNput & 0xFF000000L) >> 24);
        m_i += 1;
        m_buff[m_i] = (byte) ((dataiNput & 0x00FF0000L) >> 16);
        m_i += 1;	/* Move to the next element in the buffer */
        m_buff[m_i] = (byte) ((dataiNput & 0x0000FF00L) >> 8);
        m_i += 1;	/* Move to the next element in the buffer */
        m_buff[m_i] = (byte) (dataiNput & 0x000000FFL);
        m_i += 1;	/* Move to the next element in the buffer */
    }

    public void AddU32LE(long dataiNput)
    {
        m_buff[m_i] = (byte) (dataiNput & 0x000000FFL);
        m_i += 1;	/* Move to the next element in the buffer */
        m_buff[m_i] = (byte) ((dataiNput & 0x0000FF00L) >> 8);
        m_i += 1;	/* Move to the next element in the buffer */
        m_buff[m_i] = (byte) ((dataiNput & 0x00FF0000L) >> 16);
        m_i += 1;	/* Move to the next element in the buffer */
        m_buff[m_i] = (byte) ((dataiNput & 0xFF000000L) >> 24);
        m_i += 1;	/* Move to the next element in the buffer */
    }

    public void AddU64BE(long dataiNput)
    {
        m_buff[m_i] = (byte) ((dataiNput & 0xFF00000000000000L	) >> 56);		m_i += 1;	/* Move to the next element in the buffer */
        m_buff[m_i] = (byte) ((dataiNput & 0x00FF000000000000L	) >> 48);		m_i += 1;	/* Move to the next element in the buffer */
        m_buff[m_i] = (byte) ((dataiNput & 0x0000FF0000000000L	) >> 40);		m_i += 1;	/* Move to the next element in the buffer */
        m_buff[m_i] = (byte) ((dataiNput & 0x000000FF00000000L	) >> 32);		m_i += 1;	/* Move to the next element in the buffer */
        m_buff[m_i] = (byte) ((dataiNput & 0x00000000FF000000L	) >> 24);		m_i += 1;	/* Move to the next element in the buffer */
        m_buff[m_i] = (byte) ((dataiNput & 0x0000000000FF0000L	) >> 16);		m_i += 1;	/* Move to the next element in the buffer */
        m_buff[m_i] = (byte) ((dataiNput & 0x000000000000FF00L	) >> 8);		m_i += 1;	/* Move to the next element in the buffer */
        m_buff[m_i] = (byte) ( dataiNput & 0x00000000000000FFL			);		m_i += 1;	/* Move to the next element in the buffer */
    }
}
