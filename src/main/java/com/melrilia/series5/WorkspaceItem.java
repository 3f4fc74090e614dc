/*
 * An immutable row value read by the list adapters. FileTransmissionActivity puts a formatted file
 * size in data and an absolute path in path. Sorting a list of rows orders it by name.
 */
package com.melrilia.series5;

/**
 * One row of a folder list: its name, the item count (or other data) and date shown under it,
 * its absolute path and an image tag ("directory_icon", "directory_up" or "file_icon").
 */
public class WorkspaceItem implements Comparable<WorkspaceItem>
{
	private String name;
	private String data;
	private String date;
	private String path;
	private String image;

	/**
	 * Every field is set once here and has no setter, so a row never changes after it is built.
	 */
	public WorkspaceItem( String name, String data, String date, String path, String image )
	{
		this.name = name;
		this.data = data;
		this.date = date;
		this.path = path;
		this.image = image;
	}

	public String getName()
	{
		return name;
	}

	public String getData()
	{
		return data;
	}

	public String getDate()
	{
		return date;
	}

	public String getPath()
	{
		return path;
	}

	public String getImage()
	{
		return image;
	}

	// Rows sort by name, ignoring case.
	public int compareTo( WorkspaceItem other )
	{
		return name.compareToIgnoreCase( other.getName() );
	}
}
