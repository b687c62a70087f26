/*
 * Keeps up to seven recently used file paths, newest first, stored in ConfigStore under FILE_n and
 * TIME_n keys and shown as menu items.
 */
package com.brivorio.compress.ui;

import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class RecentFiles
{
	private static Vector entries=new Vector();

	private static final int MAX_ENTRIES=7;

	private static JMenu menu;

	private static ActionListener menuListener;

	/**
	 * Loads saved entries in order and stops at the first missing FILE_ key; a TIME_ value that
	 * isn't a number makes Long.parseLong throw.
	 */
	static
	{
		for(int j=0; j<MAX_ENTRIES; j++)
		{
			String filePath=ConfigStore.getString("FILE_"+j);
			if(filePath==null) break;

			String timeUsed=ConfigStore.getString("TIME_"+j);
			RecentFilesEntry entry=new RecentFilesEntry(filePath,Long.parseLong(timeUsed));
			entries.add(entry);
		}
	}

	/**
	 * Must run before the no-argument createMenuItems or put, which both use the stored menu;
	 * returns whether any entry exists.
	 */
	public static boolean createMenuItems(JMenu m, ActionListener l)
	{
		menu=m;
		menuListener=l;
		createMenuItems();
		return entries.size()>0;
	}

	public static void createMenuItems()
	{
		menu.removeAll();

		for(int j=0; j<entries.size(); j++)
		{
			String filePath=((RecentFilesEntry)entries.elementAt(j)).filePath;
			JMenuItem menuItem=new JMenuItem(filePath);
			menu.add(menuItem);
			menuItem.addActionListener(menuListener);
		}
	}

	public static void put(String newFilePath)
	{
		RecentFilesEntry entry=null;

		// look for entry, and remove if present
		boolean found=false;

		for(int j=0; j<entries.size(); j++)
		{
			entry=(RecentFilesEntry)entries.elementAt(j);
			String filePath=entry.filePath;
			// Paths match case-insensitively; a match is taken out with a fresh time and then put
			// back at the front.
			if(filePath.equalsIgnoreCase(newFilePath))
			{
				entry.timeUsed=System.currentTimeMillis();
				entries.removeElement(entry);
				found=true;
				break;
			}
		}

		if(!found)
		{
			// if we can't find the entry, and the list is at max size, remove the oldest entry
			if(entries.size()>=MAX_ENTRIES)
			{
				// The last element is the least recently put one, since each put inserts at index
				// 0.
				entries.removeElement(entries.lastElement());
			}
		}

		// set the entry to the requested value, creating if it doesnt exist
		RecentFilesEntry newEntry;
		if(found)
			newEntry=entry;
		else
			newEntry=new RecentFilesEntry(newFilePath,System.currentTimeMillis());

		entries.insertElementAt(newEntry,0);
		// Rewrites every slot so the stored order matches the new list order.
		for(int j=0; j<entries.size(); j++)
		{
			RecentFilesEntry e2=(RecentFilesEntry)entries.elementAt(j);
			ConfigStore.putString("FILE_"+j,e2.filePath);
			ConfigStore.putString("TIME_"+j,new Long(e2.timeUsed).toString());
		}
		createMenuItems();
	}
}
