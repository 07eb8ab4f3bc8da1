/*
 * Subclasses FileProvider with no added behaviour, giving the app its own provider class.
 */
package com.zf;

import androidx.core.content.FileProvider;

public class ZFileProvider extends FileProvider
{
}
