/*
 * An empty FileProvider subclass; all behaviour comes from FileProvider.
 */
package com.fennenia.tus.mUtilities;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
