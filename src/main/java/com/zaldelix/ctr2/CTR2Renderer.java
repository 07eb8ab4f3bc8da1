/*
 * Declares an empty subclass of ZRenderer, adding no fields or methods.
 */
package com.zaldelix.ctr2;

import com.zf.ZRenderer;

public class CTR2Renderer extends ZRenderer {
}
