/*
 * Keeps a named, ordered list of practices that MainActivity runs in list order and stores as
 * JSON. The no-argument constructor, also used when nothing is stored, builds a set called
 * Default. That set holds one practice: a 1-count inhale over 2 s, a 2-count exhale, no holds and
 * 10 cycles.
 */
package com.dortenia.oleg.PranayamaTimer;

import java.util.ArrayList;

public class PranayamaSet
{
    private String name;
    private ArrayList<Pranayama> pranayamas;

    public PranayamaSet(String name)
    {
        this.name = name;
        pranayamas = new ArrayList<>();
    }

    public PranayamaSet()
    {
        this("Default");
        Pranayama p1 = createDefaultPranayama("Practice 1");
        this.addToSet(p1, 0);
    }

    public Pranayama createDefaultPranayama(String name)
    {
        Pranayama p = new Pranayama();

        p.setName(name);
        p.setInhaleLength(2);
        p.setInhale(1);
        p.setHoldIn(0);
        p.setExhale(2);
        p.setHoldOut(0);
        p.setCycles(10);

        return p;
    }

    public String getName()
    {
        return name;
    }

    public ArrayList<Pranayama> getPranayamas()
    {
        return pranayamas;
    }

    public int count()
    {
        return pranayamas.size();
    }

    public void addToSet(Pranayama p, int pos)
    {
        // A position past the end appends instead; a negative one goes to ArrayList.add, which
        // throws.
        if (pos <= pranayamas.size())
            pranayamas.add(pos, p);
        else
            pranayamas.add(p);
    }

    public void removeFromSet(Pranayama p)
    {
        pranayamas.remove(p);
    }

    public void setEditedSet(Pranayama p, String name)
    {
        for (int i = 0; i < pranayamas.size(); i++)
        {
            // Matches by name, so every entry whose name equals p's is replaced by p.
            if (p.getName().equals(pranayamas.get(i).getName()))
            {
                pranayamas.set(i, p);
            }
        }
    }
}
