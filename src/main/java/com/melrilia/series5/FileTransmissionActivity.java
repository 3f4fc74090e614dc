/*
 * Shows the data files of the folder named by the static workspacePath as a sorted list, and
 * returns the path of the file that is tapped. The change-workspace button opens
 * WorkspaceChooserActivity. When it comes back with RESULT_OK, its "GetPath" extra is stored in
 * workspacePath and the list is rebuilt, so the static field also sets where the next opening
 * starts. fill is the only place rows are made, and the adapter it keeps is what a tap reads back.
 */
package com.melrilia.series5;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Lists the data files of the workspace folder (below Android 10). A tapped file is returned
 * with its path in the "result" extra; the workspace folder is chosen with
 * WorkspaceChooserActivity.
 */
public class FileTransmissionActivity extends ListActivity
{
	/**
	 * Request code that lets onActivityResult tell the folder chooser's result apart from other
	 * results.
	 */
	private static final int REQUEST_WORKSPACE = 1;
	/**
	 * The folder listed, kept while the app runs so that the next choice starts there.
	 */
	public static String workspacePath = MainActivity.RTCManagerTransmitPath;

	private ListArrayAdapterWorkspace adapter;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_filetransmission );
		getActionBar().setDisplayHomeAsUpEnabled( true );

		Button changeWorkspace = findViewById( R.id.buttonChangeWorkspace );
		changeWorkspace.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				Intent intent = new Intent( FileTransmissionActivity.this, WorkspaceChooserActivity.class );
				startActivityForResult( intent, REQUEST_WORKSPACE );
			}
		} );

		fill( new File( workspacePath ) );
	}

	/**
	 * Rebuilds the whole list for folder f: the title is the folder's name, and there is one row
	 * per regular, non-hidden file. Folders are skipped, so a folder holding only subfolders shows
	 * an empty list.
	 */
	private void fill( File f )
	{
		this.setTitle( f.getName() );
		List<WorkspaceItem> fls = new ArrayList<WorkspaceItem>();
		File[] files = f.listFiles();
		// A missing folder lists nothing. Only non-hidden files are listed.
		if ( files != null )
		{
			DateFormat formater = DateFormat.getDateTimeInstance();
			for ( File ff : files )
			{
				if ( ff.isFile() && !ff.isHidden() )
				{
					// Formats the size in short form, for example a 2048-byte file shown as about
					// 2 kB.
					String size = Formatter.formatShortFileSize( this, ff.length() );
					// Each row carries the size as its data, the modification time in the default
					// date-time format, the absolute path and the "file_icon" tag.
					fls.add( new WorkspaceItem( ff.getName(), size, formater.format( new Date( ff.lastModified() ) ), ff.getAbsolutePath(), "file_icon" ) );
				}
			}
		}
		// Sorts by WorkspaceItem.compareTo, so the order is by name and ignores case.
		Collections.sort( fls );
		adapter = new ListArrayAdapterWorkspace( this, R.layout.list_item_workspace, fls );
		this.setListAdapter( adapter );
	}

	@Override
	protected void onListItemClick( ListView l, View v, int position, long id )
	{
		super.onListItemClick( l, v, position, id );
		Intent intent = new Intent();
		// The path is read from the adapter that fill built last, so after a workspace change a
		// tap returns a file from the new folder.
		intent.putExtra( "result", adapter.getItem( position ).getPath() );
		setResult( RESULT_OK, intent );
		finish();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		// A cancelled chooser leaves both the list and workspacePath as they were.
		if ( requestCode == REQUEST_WORKSPACE && resultCode == RESULT_OK )
		{
			workspacePath = data.getStringExtra( "GetPath" );
			fill( new File( workspacePath ) );
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch(item.getItemId())
		{
			// Going up finishes without calling setResult, so the caller gets the activity's
			// default result of RESULT_CANCELED.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected( item );
	}

}
