/*
 * Two callbacks, each given a File: one for a click, one for an unreadable file.
 */
package com.quaderen.easysense;

import java.io.File;

public interface IFolderItemListener {
	void OnFileClicked(File file);
	void OnCannotFileRead(File file);
}
