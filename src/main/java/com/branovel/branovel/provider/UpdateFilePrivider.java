/*
 * FileProvider subclass that adds no behaviour of its own.
 */
package com.branovel.branovel.provider;

import android.support.v4.content.FileProvider;

public class UpdateFilePrivider extends FileProvider {

}
