/*
 * Wraps a native audio object loaded from native_lib. Each instance holds a handle made by
 * native_NewNatAudio, and every method passes that handle to the matching native call.
 */
package com.talvatra.pigview;

public class NatAudio
{
    static
    {
        System.loadLibrary("native_lib");
    }

    /**
     * Native pointer used by every call on this instance; it is released only in finalize.
     */
    private long cobj;

    public NatAudio()
    {
        cobj = native_NewNatAudio();
    }

    /**
     * Runs when the garbage collector finalizes the object, so the native object is freed at an
     * unpredictable time after its last use.
     */
    public void finalize()
    {
        native_DeleteNatAudio(cobj);
    }

    public boolean CreateStream()
    {
        return(native_CreateStream(cobj));
    }

    public void DestroyStream()
    {
        native_DestroyStream(cobj);
    }

    /**
     * Sends a block of float samples to the native object.
     */
    public void Input(float s[])
    {
        native_Input(cobj,s);
    }

    public void SetGain(float v)
    {
        native_SetGain(cobj,v);
    }

    public float GetGain()
    {
        return(native_GetGain(cobj));
    }

    private static native long native_NewNatAudio();
    private static native void native_DeleteNatAudio(long o);
    private static native boolean native_CreateStream(long o);
    private static native void native_DestroyStream(long o);
    private static native void native_Input(long o,float s[]);
    private static native void native_SetGain(long o,float gain);
    private static native float native_GetGain(long o);
}
