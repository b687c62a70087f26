/*
 * Declares the contract for interactive objects: they receive key presses, mouse presses with an
 * origin, direction, intersection point and normal components, mouse releases, drags and selected
 * locations, and they accept Interactor3DListener registrations.
 */
package com.brivorio.master.interact;

import java.util.Hashtable;
import java.util.Vector;

/**
* Interface for objects that allow user interaction.
*/


public interface Interactor
{
    /**
     * Both collect methods take a Vector supplied by the caller and return a Vector; the material
     * variant also receives a Hashtable of assignments.
     */
    public Vector collectAuxObjects(Vector retList);
    public Vector collectAuxMaterials(Vector retList, Hashtable auxAssigns);
    public boolean keyPressed(int keyCode,
                                int modifiers,
                                float[] orig,
                                float mouseX,
                                float mouseY);
    public boolean mousePressed(String partName,
                                int mouseX,
                                int mouseY,
                                float[] orig,
                                float[] dir,
                                float[] intersection,
                                float normalX,
                                float normalY);
    public void mouseReleased(int mouseX,
                                int mouseY);
    public void mouseDragged(int mouseX,
                                int mouseY);
    public void locationSelected(float[] location);
    public void addInteractor3DListener(Interactor3DListener listener);
    public void removeInteractor3DListener(Interactor3DListener listener);
}
