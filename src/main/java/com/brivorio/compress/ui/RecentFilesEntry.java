/*
 * Holds one recent file path and its last-use time in milliseconds.
 */
package com.brivorio.compress.ui;

class RecentFilesEntry
{
	String filePath;
	long timeUsed;
	RecentFilesEntry(String filePath, long timeUsed)
	{
		this.filePath=filePath;
		this.timeUsed=timeUsed;
	}
}
