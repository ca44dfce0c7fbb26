/*
 * Adds nothing to the support FileProvider; it only gives it its own class name.
 */
package ru.alvelia.android;

import android.support.v4.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
