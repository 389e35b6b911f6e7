/*
 * Collects floats from Put calls of any length in an unbounded queue and hands them out in fixed
 * blocks of OutputBlockSz. Callers check HasData before each Get, since Get removes exactly one
 * block.
 */
package com.talvatra.pigview.tr_utils;

import java.util.ArrayDeque;
import java.util.Deque;

public class TrFifo
{

    private int OutputBlockSz;
    private Deque<Float> output_queue;
    private float[]   		 OutputArray;

    public TrFifo(int OutputBlockSzIn)
    {
        OutputBlockSz = OutputBlockSzIn;
        output_queue = new ArrayDeque<Float>();
        OutputArray = new float[OutputBlockSz]; // reused for every Get()
    }

    public void Put(float[] DataArray)
    {
        // add the data to the queue
        for(int n = 0; n < DataArray.length; n++)
        {
            output_queue.add(DataArray[n]);
        }
    }

    public boolean HasData()
    {
        if(output_queue.size() >= OutputBlockSz)
        {
            return true;
        }
        return false;
    }

    public  float[] Get()
    {
        // loop and fill the output
        for(int n = 0; n < OutputBlockSz; n += 1)
        {
            // ArrayDeque.remove throws NoSuchElementException if fewer than OutputBlockSz values
            // are queued; a caller that keeps a returned block must copy it before calling Get
            // again.
            OutputArray[n] = output_queue.remove();
        }
        return OutputArray;
    }
}
