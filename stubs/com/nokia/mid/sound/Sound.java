// Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's tone player is a
// device: this plays no audio. It keeps whether it is playing and tells its listener when it
// starts and when it stops.
package com.nokia.mid.sound;

public class Sound
{
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private SoundListener listener;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type)
    {
    }

    public void setSoundListener(SoundListener listener)
    {
        this.listener = listener;
    }

    /** loops 0 repeats until stop() is called. */
    public void play(int loops)
    {
        setState(SOUND_PLAYING);
    }

    public void stop()
    {
        if (state == SOUND_PLAYING)
        {
            setState(SOUND_STOPPED);
        }
    }

    private void setState(int newState)
    {
        state = newState;
        if (listener != null)
        {
            listener.soundStateChanged(this, newState);
        }
    }
}
