/*
 * Stand-in for a phone maker's device API (com.samsung.util.Vibration), which no registry serves.
 * This machine has no vibration motor: each call prints one line.
 */
package com.samsung.util;

public class Vibration
{
    public static void start(int duration, int strength)
    {
        System.out.println("Vibration start");
    }
}
