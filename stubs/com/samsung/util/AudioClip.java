/*
 * Stand-in for a phone maker's device API (com.samsung.util.AudioClip), which no registry serves.
 * This machine has no speaker: each call prints one line saying which clip was asked for.
 */
package com.samsung.util;

public class AudioClip
{
    private final String name;

    public AudioClip(int type, String name)
    {
        this.name = name;
    }

    /**
     * This ignores type, loop and volume and only prints, unlike the device class, which plays the
     * clip.
     */
    public void play(int loop, int volume)
    {
        System.out.println("AudioClip play " + name);
    }

    public void stop()
    {
        System.out.println("AudioClip stop " + name);
    }
}
