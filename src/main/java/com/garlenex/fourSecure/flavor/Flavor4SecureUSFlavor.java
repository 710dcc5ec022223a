package com.garlenex.fourSecure.flavor;

/**
 * Product flavor named in the flavor checks; its hooks keep FlavorBase's answers.
 */
public class Flavor4SecureUSFlavor extends FlavorBase {
}
