/*
 * Subclasses FileProvider unchanged, so this package has its own provider class.
 */
package com.dravarix.wxapi;

import androidx.core.content.FileProvider;

public class WXFileProvider extends FileProvider {
}
