/*
 * Drives a connected unit over MainActivity.btservice by sending one-letter commands: "P" from the
 * light-test button, "T" after the date/time confirmation dialog, and "S" after a data file has
 * been read. The upload button opens a document picker on Android 10 and later, or
 * FileTransmissionActivity on older versions. ReadFile then reads the chosen Uri or File off the
 * UI thread, cuts it into 32-character chunks and stores them in MainActivity.dataFile. Each send
 * disables the command controls and starts a 30-second timer whose finish re-enables them and
 * clears the upload state. readFiletask is static, so SettingsFragment's disconnect button can
 * cancel it as well.
 */
package com.melrilia.series5;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MessageFragment extends Fragment
{
	private static final String TAG            = "MessageFragment";
	public static final String  ARG_SECTION_NUMBER = "section_number";
	/**
	 * These request codes tell the picker result (a Uri) apart from the FileTransmissionActivity
	 * result (a path string) in onActivityResult.
	 */
	private static final int    PICK_DAT_FILE  = 3;
	protected static final int    RESULT_SPEECH  = 1;
	protected static final int    RESULT_FILE    = 2;

	private TextView      textViewUnitNumber;

	/**
	 * timeoutTimer is replaced on every send, so this field holds only the latest timer; it is the
	 * one handle for stopping that timer before it fires.
	 */
	static public CountDownTimer lockTimer;
	static public CountDownTimer timeoutTimer;

	private static      Button       button_lightTest;
	private static      Button       button_uploadDataFile;
	/**
	 * Static, so the disconnect handler in SettingsFragment can cancel a read that is still
	 * running.
	 */
	static public ReadFile readFiletask;
	private static View view;

	public MessageFragment()
	{
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		view = inflater.inflate( R.layout.activity_message, container, false );

		Typeface light = Typeface.createFromAsset( getActivity().getAssets(), "fonts/Roboto-Light.ttf" );
		Typeface regular = Typeface.createFromAsset( getActivity().getAssets(), "fonts/Roboto-Regular.ttf" );

		TextView view_textviewUnitInformation = view.findViewById( R.id.textViewUnit );
		view_textviewUnitInformation.setTypeface( regular );
		TextView textViewUnitDateTime = view.findViewById( R.id.textViewUnitTimeDate );
		textViewUnitDateTime.setTypeface( regular );

		textViewUnitNumber = view.findViewById( R.id.textViewUnitNumber );
		textViewUnitNumber.setTypeface( light );
		TextView textViewUnitDate = view.findViewById( R.id.textViewUnitDate );
		textViewUnitDate.setTypeface( light );
		TextView textViewUnitTime = view.findViewById( R.id.textViewUnitTime );
		textViewUnitTime.setTypeface( light );

		// Tapping the unit number copies its displayed text to the clipboard and confirms this
		// with a toast.
		textViewUnitNumber.setOnClickListener( new OnClickListener()
		{

			public void onClick( View v )
			{
				// Gets a handle to the clipboard service.
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService( Context.CLIPBOARD_SERVICE );
				// Creates a new text clip to put on the clipboard
				String unit = ((TextView) v).getText().toString();
				// The clip is labelled "device info" and holds the text exactly as shown.
				ClipData clip = ClipData.newPlainText( "device info", unit );
				// Set the clipboard's primary clip.
				clipboard.setPrimaryClip( clip );
				Toast.makeText( getActivity(), getResources().getString( R.string.copy_clipboard ), Toast.LENGTH_SHORT ).show();
			}
		} );

		button_lightTest = view.findViewById( R.id.buttonLightTest );
		button_lightTest.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				sendCommandToUnit( "P" );
			}
		} );

		button_uploadDataFile = view.findViewById( R.id.buttonUploadDataFile );
		button_uploadDataFile.setOnClickListener( new OnClickListener()
		{
			public void onClick( View v )
			{
				// A file can only be chosen while connected, because a successful read ends by
				// sending "S" to the unit.
				if ( MainActivity.btservice.getState() != BluetoothService.STATE_CONNECTED )
					Toast.makeText( getActivity(), getResources().getString( R.string.not_connected ), Toast.LENGTH_SHORT ).show();
				else
				{
					// Both paths need the write-storage permission and writable external storage.
					// Otherwise only the storage-unavailable toast is shown.
					if ( ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED && MainActivity.isExternalStorageWritable() )
					{
						// The branch chosen here must match the one in ReadFile.doInBackground,
						// which casts its argument to Uri on Q and later and to File before Q.
						if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
						{
							Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT );
							intent.addCategory( Intent.CATEGORY_OPENABLE );
							intent.setType( "application/octet-stream" );
							startActivityForResult( intent, PICK_DAT_FILE );
						}
						else
						{
							Intent intent = new Intent( getActivity(), FileTransmissionActivity.class );
							startActivityForResult( intent, RESULT_FILE );
						}
					}
					else
					{
						Toast.makeText( getActivity(), getResources().getString( R.string.storage_unavailable ), Toast.LENGTH_SHORT ).show();
					}
				}
			}
		} );

		// The date and time views both open the same synchronisation dialog.
		textViewUnitDate.setOnClickListener( new OnClickListener()
		{

			public void onClick( View v )
			{
				syncDateTimeDialog();
			}
		} );

		textViewUnitTime.setOnClickListener( new OnClickListener()
		{

			public void onClick( View v )
			{
				syncDateTimeDialog();
			}
		} );


		return view;
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		// The connection state is checked before the request code, so any result that arrives
		// while not connected is dropped.
		if ( MainActivity.btservice.getState() != BluetoothService.STATE_CONNECTED )
			Toast.makeText( getActivity(), getResources().getString( R.string.not_connected ), Toast.LENGTH_SHORT ).show();
		else
		{
			// srcFile is set only in the RESULT_FILE branch.
			File srcFile = null;
			switch ( requestCode )
			{
				// A cancelled pick or a missing intent falls through to the break with nothing
				// done and no message.
				case PICK_DAT_FILE:
					if ( resultCode == Activity.RESULT_OK )
					{
						// The document selected by the user won't be returned in the intent.
						// Instead, a URI to that document will be contained in the return intent
						// provided to this method as a parameter.
						// Pull that URI using data.getData().
						if ( data != null )
						{
							Uri file = data.getData();
							readFiletask = new ReadFile();
							readFiletask.execute( file );
							break;
						}
					}
					break;
				case RESULT_FILE:
					if ( resultCode == Activity.RESULT_OK )
					{
						// Storage is checked again when the result arrives, not only when the
						// chooser was launched.
						if ( !MainActivity.isExternalStorageWritable() )
							Toast.makeText( getActivity(), getResources().getString( R.string.storage_unavailable ), Toast.LENGTH_SHORT ).show();
						else
						{
							// FileTransmissionActivity returns a path string in the "result"
							// extra. It is wrapped in a File to match the pre-Q cast in ReadFile.
							srcFile = new File( data.getStringExtra( "result" ) );
							readFiletask = new ReadFile();
							readFiletask.execute( srcFile );
						}
					}
					break;
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// The task is cancelled with interrupt. Its read and split loops also poll isCancelled, so
		// they stop early.
		if ( readFiletask != null )
			readFiletask.cancel( true );
		super.onDestroy();
	}

	/**
	 * The parameter type is Object because it is a Uri on Q and later and a File before Q. The
	 * result is 37 chunks, or null for any failure.
	 */
	class ReadFile extends AsyncTask<Object, Void, String[]>
	{
		@Override
		protected String[] doInBackground( Object... parameter )
		{
			// There are 38 slots, but only indices 0 to 36 are filled, so the last entry stays
			// null.
			String[] dataFile = new String[ 38 ];
			try
			{
				String receiveString = "";
				String strLine;
				BufferedReader inputStreamReader = null;
				FileInputStream fis = null;
				InputStream inputStream = null;
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
				{
					inputStream = getActivity().getApplicationContext().getContentResolver().openInputStream( (Uri) parameter[ 0 ] );
					inputStreamReader = new BufferedReader( new InputStreamReader( inputStream ) );
				}
				else
				{
					fis = new FileInputStream( (File) parameter[ 0 ] );
					inputStreamReader = new BufferedReader( new InputStreamReader( fis ) );
				}
				// Lines are joined with no separator, so line breaks never count toward the length
				// check; for example, 37 lines of 32 characters give 1184.
				while ( ( strLine = inputStreamReader.readLine() ) != null && !isCancelled() )
				{
					receiveString += strLine;
				}

				// Only content of exactly 1184 characters, which is 37 × 32, is accepted. Any
				// other length, including an empty file, yields null.
				if ( receiveString.length() != 1184 )
				{
					dataFile = null;
				}
				else
				{
					int start = 0;
					// The split advances 0x20 (32) characters each time. Index 0 takes characters
					// 0 to 31 and index 36 takes 1152 to 1183, which ends exactly at the accepted
					// length.
					for ( int index = 0; index < 37 && !isCancelled(); index++ )
					{
						//Split datafile into 37 pieces
						int end = start + 0x20;
						String textline = receiveString.substring( start, end );
						dataFile[ index ] = textline;
						start = end;
					}
				}
				inputStreamReader.close();
				if ( fis != null )            // only needed for before Android 10
					fis.close();
				if ( inputStream != null )    // only needed for after Android 10
					inputStream.close();
			}
			catch ( FileNotFoundException e )
			{
				// Logging depends on MainActivity.LOG_ERROR. Either way the result becomes null,
				// which onPostExecute reports as a corrupt data file.
				if ( MainActivity.LOG_ERROR )
					Log.e( TAG, "File not found" );
				dataFile = null;
			}
			catch ( IOException e )
			{
				if ( MainActivity.LOG_ERROR )
				{
					Log.e( TAG, "IO Exception" );
				}
				dataFile = null;
			}
			return dataFile;
		}

		@Override
		protected void onPostExecute( String[] dataFile )
		{
			// A wrong length and a read error end the same way here. Because AsyncTask skips
			// onPostExecute for a cancelled task, a cancelled read never sends "S".
			if ( dataFile != null )
			{
				// The chunks are stored before "S" is sent; a send timeout sets this field back to
				// null.
				MainActivity.dataFile = dataFile;
				sendCommandToUnit( "S" );
			}
			else
				Toast.makeText( getActivity(), getResources().getString( R.string.corrupt_datafile ), Toast.LENGTH_SHORT ).show();
		}

		protected void onCancelled( String s )
		{
		}
	}

	/**
	 * The connection is checked before the dialog is built, and "T" goes out only if the user
	 * confirms. Cancel just closes the dialog.
	 */
	private void syncDateTimeDialog()
	{
		if ( MainActivity.btservice.getState() != BluetoothService.STATE_CONNECTED )
			Toast.makeText( getActivity(), getResources().getString( R.string.not_connected ), Toast.LENGTH_SHORT ).show();
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
			builder.setMessage( getResources().getString( R.string.sync_date_time ) )
					.setTitle( getResources().getString( R.string.sync_date_time_dialog ) );
			builder.setPositiveButton( R.string.synchronise, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int id )
				{
					sendCommandToUnit( "T" );

				}
			} );
			builder.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int id )
				{
					dialog.cancel();
				}
			} );
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	private void sendCommandToUnit( String s )
	{
		// When not connected, only the not-connected message is shown and nothing is
		// written.
		if ( MainActivity.btservice.getState() != BluetoothService.STATE_CONNECTED )
			Toast.makeText( getActivity(), getResources().getString( R.string.not_connected ), Toast.LENGTH_SHORT ).show();
		else
		{
			// Each command is a single letter, so getBytes gives a one-byte message here.
			byte[] send = s.getBytes();
			MainActivity.btservice.write( send );

			// The timer runs 30000 ms with 1000 ms ticks, and onTick does nothing. Only onFinish
			// acts, after the full 30 seconds, unless the timer is stopped through timeoutTimer
			// first.
			timeoutTimer = new CountDownTimer( 30000, 1000 )
			{
				public void onTick( long millisUntilFinished )
				{
				}

				public void onFinish()
				{
					// On timeout the views are found again through the activity, not through this
					// fragment's fields. Each one is re-enabled.
					Toast.makeText( getActivity(), getResources().getString( R.string.transmission_error ), Toast.LENGTH_SHORT ).show();
					//Enable Buttons
					final Button button_lightTest = getActivity().findViewById( R.id.buttonLightTest );
					Button button_uploadDataFile = getActivity().findViewById( R.id.buttonUploadDataFile );
					//Enable client configuration
					final TextView textViewUnitTime = getActivity().findViewById( R.id.textViewUnitTime );
					final TextView textViewUnitDate = getActivity().findViewById( R.id.textViewUnitDate );

					button_lightTest.setEnabled( true );
					button_uploadDataFile.setEnabled( true );
					textViewUnitTime.setEnabled( true );
					textViewUnitDate.setEnabled( true );

					// The progress dialog exists only once an upload has started.
					if ( MainActivity.progressDialogFileTransmission != null )
						MainActivity.progressDialogFileTransmission.dismiss();
					// Clearing the stored chunks and the in-progress flag resets the upload state,
					// so a later upload starts from scratch.
					MainActivity.dataFile = null;
					MainActivity.dataFileUploadInProgress = false;

				}
			}.start();
			//Disable Buttons
			Button button_lightTest = getActivity().findViewById( R.id.buttonLightTest );
			Button button_uploadDataFile = getActivity().findViewById( R.id.buttonUploadDataFile );
			//Disable client configuration
			TextView textViewUnitTime = getActivity().findViewById( R.id.textViewUnitTime );
			TextView textViewUnitDate = getActivity().findViewById( R.id.textViewUnitDate );
			// The controls stay disabled from the send until something re-enables them, at the
			// latest the timeout's onFinish, so no second command can be started meanwhile.
			button_lightTest.setEnabled( false );
			button_uploadDataFile.setEnabled( false );
			textViewUnitTime.setEnabled( false );
			textViewUnitDate.setEnabled( false );

		}
	}

}
