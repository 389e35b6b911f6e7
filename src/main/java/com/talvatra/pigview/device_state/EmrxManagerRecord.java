/*
 * Records a mono stream of float samples as a 16-bit PCM WAV file in a document folder set by
 * SetWorkFolder. Enable closes any recording in progress, then creates a new file named from the
 * prefix and the current time, and seeks past the 44-byte header. InputData converts each block
 * and appends it while counting samples. Disable, or the next Enable, writes the header with the
 * final sizes and closes the descriptor. Every Enable and Disable ends by calling the Outputs
 * callback.
 */
package com.talvatra.pigview.device_state;

import android.content.ContentResolver;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import com.talvatra.pigview.tr_utils.ByteFormat;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EmrxManagerRecord {

    private static final String TAG = "APPLOG: " + EmrxManagerRecord.class.getSimpleName();

    private ContentResolver m_content_resolver;
    private int m_sample_rate;
    private String m_filename_prefix;

    private boolean m_enable = false;
    private DocumentFile m_work_folder = null;
    private ParcelFileDescriptor m_pfd;
    private FileDescriptor m_fd;
    /**
     * Counts samples, not bytes, written since PrepareFile last reset it; FinalizeFile derives
     * both chunk sizes from it.
     */
    private int m_sample_cnt = 0;

    private EmrxManagerRecord.Outputs m_out;

    /**
     * 44 bytes is the 12-byte RIFF/WAVE header, the 24-byte fmt chunk and the 8-byte data chunk
     * header.
     */
    private static final int WAV_DAT_OFFSET = 44;
    private static final int WAV_BITS_PER_SAMPLE = 16;
    private static final int WAV_BYTES_PER_SAMPLE = WAV_BITS_PER_SAMPLE / 8;

    EmrxManagerRecord(ContentResolver content_resolver, int sample_rate, String filename_prefix, Outputs out) {
        m_content_resolver = content_resolver;
        m_sample_rate = sample_rate;
        m_filename_prefix = filename_prefix;
        m_out = out;
    }

    public void SetWorkFolder(DocumentFile work_folder) {
        m_work_folder = work_folder;
    }

    public boolean IsEnable() {
        return m_enable;
    }

    /**
     * FinalizeFile runs first so a file already open gets its header and is closed before
     * PrepareFile replaces m_pfd and m_fd; it does nothing when recording is off.
     */
    public boolean Enable() {
        FinalizeFile();
        m_enable = PrepareFile();
        m_out.StateUpdate();

        return m_enable;
    }

    public void Disable() {
        FinalizeFile();
        m_enable = false;
        m_out.StateUpdate();
    }

    /**
     * Input is dropped while disabled, and write errors are swallowed, so the count only grows
     * after Os.write returns without throwing.
     */
    public void InputData(float[]fdata) {
        if(!m_enable) {
            return;
        }

        byte[]s16le_array = ConvertFloatToS16LEByteArray(fdata);

        try {
            Os.write(m_fd, s16le_array, 0, s16le_array.length);

            // The count grows by samples: a 100-sample block writes 200 bytes and adds 100 here.
            m_sample_cnt += fdata.length;
        } catch (ErrnoException e) {

        } catch (InterruptedIOException e) {

        }
    }

    private boolean PrepareFile() {
        try {
            // Generate filename
            Calendar calendar = Calendar.getInstance();
            Date date = calendar.getTime();
            // Locale.US fixes the formatting locale, so the name is the prefix, then
            // yyyyMMdd'T'HHmmss, then ".wav", whatever the device locale is.
            DateFormat date_format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
            String date_string = date_format.format(date);
            String filename = m_filename_prefix + date_string + ".wav";

            // Create new file
            if (m_work_folder == null) {
                // Without a work folder enabling fails, and no descriptor has been opened yet.
                return false;
            }
            DocumentFile file = m_work_folder.createFile("audio/wav", filename);
            if (file == null) {
                return false;
            }

            // The descriptor is opened read-write so FinalizeFile can later seek back to offset 0
            // and overwrite the header.
            m_pfd = m_content_resolver.openFileDescriptor(file.getUri(), "rw");
            m_fd = m_pfd.getFileDescriptor();

            // Move file cursor past the WAV header, which is written on finalize
            Os.lseek(m_fd, WAV_DAT_OFFSET, OsConstants.SEEK_SET);

            // The count restarts for each new file.
            m_sample_cnt = 0;

        } catch (FileNotFoundException e) {
            return false;
        } catch (ErrnoException e) {
            // Only the lseek can throw ErrnoException here, and it runs after m_pfd was opened, so
            // the descriptor is closed before reporting failure.
            try {
                m_pfd.close();
            } catch(IOException e2) {
                //Nothing we can do.
            }
            return false;
        }

        return true;
    }

    /**
     * The m_enable guard means this only runs after a PrepareFile that succeeded, while m_pfd is
     * still open.
     */
    private void FinalizeFile() {
        if(!m_enable) {
            return;
        }

        byte[]file_head = new byte[WAV_DAT_OFFSET];

        ByteFormat header = new ByteFormat(file_head);
        header.AddU32BE(0x52494646); // RIFF
        // The RIFF size is the file length minus its first 8 bytes: for 1000 samples, 2000 data
        // bytes + 36 = 2036.
        header.AddU32LE(m_sample_cnt * WAV_BYTES_PER_SAMPLE + 36);
        header.AddU32BE(0x57415645); // WAVE
        header.AddU32BE(0x666d7420); // fmt
        header.AddU32LE(16); // Format data size bytes. PCM = 16
        header.AddU16LE(1); // Format: 1 = PCM
        header.AddU16LE(1); // Channels
        header.AddU32LE(m_sample_rate); // Sample Rate
        // At 1000 Hz this gives 2000 bytes per second; at 100 Hz it gives 200.
        header.AddU32LE(m_sample_rate * WAV_BYTES_PER_SAMPLE); // Byte Rate
        header.AddU16LE(WAV_BYTES_PER_SAMPLE); // Block Align
        header.AddU16LE(WAV_BITS_PER_SAMPLE); // Memory Bits per Sample
        header.AddU32BE(0x64617461); // data
        header.AddU32LE(m_sample_cnt * WAV_BYTES_PER_SAMPLE); // Data Size in Bytes

        try {
            Os.lseek(m_fd, 0, OsConstants.SEEK_SET);
            Os.write(m_fd, file_head, 0, WAV_DAT_OFFSET);
        } catch (IOException ioe) {
            //Nothing we can do.
        } catch (ErrnoException e) {

        } finally {
            try {
                // The descriptor is closed even when the header write fails.
                m_pfd.close();
            } catch (IOException ioe) {
                //Nothing we can do.
            }
        }
    }

    /**
     * Scales floats by 32767, rounds them, and clamps them to the signed 16-bit range. For example
     * 0.5 gives 16384, and 1.2 gives 39320, which is clipped to 32767.
     */
    byte[] ConvertFloatToS16LEByteArray(float[]fdata) {

        // Two bytes per sample, written little-endian by AddS16LE.
        byte[] s16leArray = new byte[fdata.length * 2];
        ByteFormat byte_format = new ByteFormat(s16leArray);

        for (int i = 0; i < fdata.length; i++) {
            int s16le_int = Math.round(fdata[i] * 0x7FFF); // 0x7fff = 2^15-1

            if(s16le_int > 0x7FFF) {
                s16le_int = 0x7FFF;
            } else if(s16le_int < -0x8000) {
                s16le_int = -0x8000;
            }
            byte_format.AddS16LE(s16le_int);
        }

        return s16leArray;
    }

    /**
     * Called after each Enable and Disable so the owner can refresh its state.
     */
    public interface Outputs {
        void StateUpdate();
    }
}
