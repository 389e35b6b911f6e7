/*
 * Wraps a NatAudio stream behind enable and disable calls, passing 48 kHz sample blocks to it only
 * while enabled. Every change to the enabled state or the gain notifies the listener through
 * StateUpdate. The listener uses the Outputs interface declared in EmrxManagerGeoAudio, not the
 * one declared here.
 */
package com.talvatra.pigview.device_state;

import com.talvatra.pigview.NatAudio;

public class EmrxManagerAudio {
    private static final String TAG = "APPLOG: " + EmrxManagerAudio.class.getSimpleName();

    private boolean m_enabled = false;

    private NatAudio m_audio = new NatAudio();

    private EmrxManagerGeoAudio.Outputs m_out;

    public interface Outputs {
        void StateUpdate();
    }

    EmrxManagerAudio(EmrxManagerGeoAudio.Outputs o) {
        m_out = o;
    }

    public boolean IsEnabled() {
        return m_enabled;
    }

    public boolean EnableAudio() {
        if (m_enabled) {
            return true;
        }
        // The enabled flag takes the result of CreateStream, so StateUpdate fires and false is
        // returned when the stream fails to open.
        m_enabled = m_audio.CreateStream();
        m_out.StateUpdate();
        return m_enabled;
    }

    public void DisableAudio() {
        if (!m_enabled) {
            return;
        }
        m_audio.DestroyStream();
        m_enabled = false;
        m_out.StateUpdate();
    }

    public void Input48KhzData(float[] d) {
        if (!m_enabled) {
            return;
        }
        m_audio.Input(d);
    }

    public void SetGain_dB(float g) {
        // Apply gain setting to audio output
        m_audio.SetGain((float)Math.pow(10.0, (g / 20.0)));
        m_out.StateUpdate();
    }

    public float GetGain_dB() {
        // Inverse of SetGain_dB; a linear gain of 0 gives negative infinity.
        return (float)(20.0 * Math.log10(m_audio.GetGain()));
    }
}
