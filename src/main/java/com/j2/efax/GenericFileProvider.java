/*
 * Subclasses the AndroidX FileProvider without adding or overriding any behavior.
 */
package com.j2.efax;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
