/*
 * Subclasses FileProvider unchanged, giving the app a provider class of its own.
 */
package com.dravarix.utils;

import androidx.core.content.FileProvider;

public class AppFileProvider extends FileProvider
{
    // 空实现
}
