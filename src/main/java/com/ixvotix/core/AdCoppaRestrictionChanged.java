package com.ixvotix.core;

/**
 * Posted on the general event bus when the engine reports that the COPPA restriction changed.
 */
public class AdCoppaRestrictionChanged
{
}
