/*
 * Lets the user browse folders from FileTransmissionActivity.workspacePath and return one as the
 * result. fill lists the non-hidden subdirectories of a folder in sorted order, with a ".." entry
 * at the top, and installs a new ListArrayAdapterWorkspace. Tapping a directory or ".." row moves
 * currentDir and refills the list. The select button returns currentDir's path in the "GetPath"
 * extra with RESULT_OK.
 */
package com.melrilia.series5;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WorkspaceChooserActivity extends ListActivity
{
	private File currentDir;
	private ListArrayAdapterWorkspace adapter;
	private Button selectFolder;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_workspacechooser );
		getActionBar().setDisplayHomeAsUpEnabled( true );

		selectFolder = findViewById( R.id.buttonSelectFolder );
		selectFolder.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				onFolderSelected();
			}
		} );

		currentDir = new File( FileTransmissionActivity.workspacePath );
		fill( currentDir );
	}

	private void fill( File f )
	{
		// listFiles gives null for a non-directory or a failed read. The loop then throws, the
		// empty catch swallows it, and an empty list is shown.
		File[] dirs = f.listFiles();
		this.setTitle( f.getName() );
		List<WorkspaceItem> dir = new ArrayList<WorkspaceItem>();
		List<WorkspaceItem> fls = new ArrayList<WorkspaceItem>();
		try
		{
			for ( File ff : dirs )
			{
				Date lastModDate = new Date( ff.lastModified() );
				DateFormat formater = DateFormat.getDateTimeInstance();
				String date_modified = formater.format( lastModDate );
				// Only non-hidden directories are added; files are never added, so fls stays
				// empty.
				if ( ff.isDirectory() && !ff.isHidden() )
				{

					File[] items = ff.listFiles();
					int itemCount = 0;
					if ( items != null )
					{
						// The item count covers every entry in the subdirectory, hidden ones and
						// files included.
						itemCount = items.length;
					}
					String num_item = itemCount + " " + getResources().getString( R.string.items );

					dir.add( new WorkspaceItem( ff.getName(), num_item, date_modified, ff.getAbsolutePath(), "directory_icon" ) );
				}
			}
		}
		catch ( Exception e )
		{

		}
		// Both lists are sorted by WorkspaceItem's natural ordering.
		Collections.sort( dir );
		Collections.sort( fls );
		dir.addAll( fls );
		// The ".." row goes at index 0 and points to the parent path. It is left out when the
		// folder's name is empty, as for the filesystem root.
		if ( !f.getName().equalsIgnoreCase( "" ) )
			dir.add( 0, new WorkspaceItem( "..", getResources().getString( R.string.parentDirectory ), "", f.getParent(), "directory_up" ) );
		adapter = new ListArrayAdapterWorkspace( this, R.layout.list_item_workspace, dir );
		this.setListAdapter( adapter );
	}

	@Override
	protected void onListItemClick( ListView l, View v, int position, long id )
	{
		super.onListItemClick( l, v, position, id );
		WorkspaceItem o = adapter.getItem( position );
		// Only rows tagged "directory_icon" or "directory_up" cause navigation.
		if ( o.getImage().equalsIgnoreCase( "directory_icon" ) || o.getImage().equalsIgnoreCase( "directory_up" ) )
		{
			currentDir = new File( o.getPath() );
			fill( currentDir );
		}
	}

	private void onFolderSelected()
	{
		Intent intent = new Intent();
		intent.putExtra( "GetPath", currentDir.toString() );
		setResult( RESULT_OK, intent );
		finish();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch(item.getItemId())
		{
			// The up arrow finishes without setting a result, so the caller gets RESULT_CANCELED.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected( item );
	}

}
