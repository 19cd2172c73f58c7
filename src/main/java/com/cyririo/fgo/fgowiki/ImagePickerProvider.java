/*
 * A FileProvider subclass that adds no behavior of its own.
 */
package com.cyririo.fgo.fgowiki;

import android.support.v4.content.FileProvider;

public class ImagePickerProvider extends FileProvider {
}
