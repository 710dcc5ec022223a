/*
 * Lazily creates one shared FlavorBase, always an EL flavor, and returns that same object on every
 * later call.
 */
package com.garlenex.fourSecure.flavor;

public class FlavorFactory {
    private static FlavorBase m_Instance;

    /**
     * Default product flavor is EL
     */
    public static FlavorBase getFlavorInstance (){
        if (m_Instance == null)
            m_Instance = new FlavorELFlavor();

        return m_Instance;
    }
}
