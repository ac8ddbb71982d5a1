/*
 * Holds one practice: its name, the inhale's length in seconds, four phase counts (inhale,
 * hold-in, exhale, hold-out) and the number of cycles. MainActivity divides inhaleLength by inhale
 * to get seconds per count. So inhaleLength 2, inhale 1 and exhale 2 give a 2 s inhale and a 4 s
 * exhale.
 */
package com.dortenia.oleg.PranayamaTimer;

public class Pranayama
{
    private String name;
    private double inhaleLength; // in seconds
    /**
     * These four are counts, not seconds; each is multiplied by inhaleLength / inhale.
     */
    private int inhale;
    private int holdIn;
    private int exhale;
    private int holdOut;
    private int cycles;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public double getInhaleLength()
    {
        return inhaleLength;
    }

    public void setInhaleLength(double inhaleLength)
    {
        this.inhaleLength = inhaleLength;
    }

    public int getInhale()
    {
        return inhale;
    }

    public void setInhale(int inhale)
    {
        this.inhale = inhale;
    }

    public int getHoldIn()
    {
        return holdIn;
    }

    public void setHoldIn(int holdIn)
    {
        this.holdIn = holdIn;
    }

    public int getExhale()
    {
        return exhale;
    }

    public void setExhale(int exhale)
    {
        this.exhale = exhale;
    }

    public int getHoldOut()
    {
        return holdOut;
    }

    public void setHoldOut(int holdOut)
    {
        this.holdOut = holdOut;
    }

    public int getCycles()
    {
        return cycles;
    }

    public void setCycles(int cycles)
    {
        this.cycles = cycles;
    }
}
