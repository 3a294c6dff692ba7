/*
 * Declares a pager-package class with no fields or methods.
 */
package com.galsalio.sdk.ui.pager;

public class ResourceBitmapLoader {
}
