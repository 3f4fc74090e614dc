/*
 * Binds WorkspaceItem objects to list rows. Each row is inflated from the layout resource id given
 * to the constructor, and its folder-name, item-count and date text views are filled from the
 * item's name, data and date. getWorkspaceItem reads from the same list that backs the rows.
 */
package com.melrilia.series5;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ListArrayAdapterWorkspace extends ArrayAdapter<WorkspaceItem> {

	private Context c;
	private int id;
	private List<WorkspaceItem> WorkspaceItems;

	public ListArrayAdapterWorkspace(
			Context context, int textViewResourceId,
			List<WorkspaceItem> objects ) {
		// The list is also kept in a field, so getView and getWorkspaceItem index the same objects
		// the base adapter holds.
		super( context, textViewResourceId, objects );
		c = context;
		id = textViewResourceId;
		WorkspaceItems = objects;
	}


	public WorkspaceItem getWorkspaceItem( int i )
	{
		return WorkspaceItems.get( i );
	}


	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		View v = convertView;
		if ( v == null )
		{
			LayoutInflater vi = (LayoutInflater) c.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			// A new row is inflated only when no recycled view is offered, and it is inflated with
			// no parent.
			v = vi.inflate( id, null );
		}

		final WorkspaceItem item = WorkspaceItems.get( position );
		if ( item != null )
		{
			TextView textViewFolderName = v.findViewById( R.id.TextViewFolderName );
			TextView textViewNumberOfItems = v.findViewById( R.id.TextViewNumberOfItems );
			TextView textViewDate = v.findViewById( R.id.TextViewDate );

			// Each view is checked separately, so a row layout that lacks one of these ids still
			// shows the other fields.
			if ( textViewFolderName != null )
				textViewFolderName.setText( item.getName() );
			if ( textViewNumberOfItems != null )
				textViewNumberOfItems.setText( item.getData() );
			if ( textViewDate != null )
				textViewDate.setText( item.getDate() );
		}
		return v;
	}


}
