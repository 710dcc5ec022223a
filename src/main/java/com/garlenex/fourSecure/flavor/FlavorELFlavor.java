package com.garlenex.fourSecure.flavor;

/**
 * Default product flavor (FlavorFactory's choice): FlavorBase's answers unchanged.
 */
public class FlavorELFlavor extends FlavorBase {
}
