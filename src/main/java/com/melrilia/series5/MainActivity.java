package com.melrilia.series5;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

//Global static variables
public class MainActivity extends FragmentActivity {

    private static int REQUEST_ENABLE_BT = 1;
    private static MessageFragment messageFragment;
    private static SettingsFragment settingsFragment;
    private BluetoothDeviceInfoFragment InfoDialog;
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    private Boolean orientation_landscape;

    //==========================================================================#
    //=============================Logging details==============================#
    //==========================================================================#

    public static final String TAG = "MainActivity";
    /**
     * The LOG_ flags default to false, so the guarded Log calls stay silent until something sets
     * them.
     */
    public static final int LOGLEVEL = 0;
    public static final boolean DEBUG = false;
    public static boolean LOG_ERROR;
    public static boolean LOG_WARN;
    public static boolean LOG_INFO;
    public static boolean LOG_DEBUG;
    public static boolean LOG_VERBOSE;

    //==========================================================================#
    //=========================Bluetooth message types==========================#
    //==========================================================================#

    public static final int Disconnected = 0;
    /**
     * Disconnected and Connected also serve as the values of BluetoothAdapterState. MESSAGE and
     * TOAST are the msg.what values that mHandler handles.
     */
    public static final int Connected = 1;
    public static final int MESSAGE = 2;
    public static final int TOAST = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;

    //==========================================================================#
    //=================================Others===================================#
    //==========================================================================#

    //datafile transmission details
    public static boolean dataFileUploadInProgress = false;
    /**
     * During an upload, dataFileUploadProgress is the index of the last dataFile line sent and
     * dataFileUploadLevel is the stage advanced by O replies.
     */
    public static int dataFileUploadProgress = 0;
    public static int dataFileUploadLevel = 0;
    public static String[] dataFile;
    public static ProgressDialog progressDialogFileTransmission;
    public static int BluetoothAdapterState= Disconnected;
    static BluetoothAdapter mBluetoothAdapter;

    public static BluetoothService btservice;
    /**
     * This path is computed once, when the class is loaded.
     */
    public static final String RTCManagerTransmitPath = Environment.getExternalStorageDirectory()+ "/Series5/datafiles";

    //==========================================================================#
    //===============================Communication==============================#
    //==========================================================================#

    public static final String DEVICE_NAME = "device_name";
    /**
     * This is the request code for the permission request in onCreate.
     */
    public static final int PERMISSION_ALL_REQUEST_CODE = 99;

    //==========================================================================#
    //==========================Data file check functions==============================#
    //==========================================================================#

    public static boolean isExternalStorageWritable() {
        // A read-only mount does not count as writable.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    //==========================================================================#
    //==========================ON CREATE FUNCTION==============================#
    //==========================================================================#

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //pager widget, which handles animation and allows swiping horizontally between the pages
        mViewPager = findViewById(R.id.pager);

        //if device is a tablet
        if (getResources().getBoolean(R.bool.isTablet)){
            //set orientation according to preferences
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Tablets default to the landscape layout when the preference has never been set.
            orientation_landscape = sharedPrefs.getBoolean("pref_key_switch_layout", true);

            //implement the layout preferences
            if(orientation_landscape){
                //set pager invisible in landscape as both fragments will now be visible simultaneously

                mViewPager.setVisibility(View.GONE);
                // In landscape both fragments are added directly to their containers and the pager
                // is hidden, so both are visible at once.
                messageFragment = new MessageFragment();
                messageFragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().replace(R.id.linearLayoutMainPager,messageFragment).commit();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                findViewById(R.id.firstDividerMain).setVisibility(View.VISIBLE);
                settingsFragment = new SettingsFragment();
                settingsFragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().replace(R.id.linearLayoutMainSettings, settingsFragment).commit();
            }
            else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        //request the location and storage permissions that have not been granted yet
        List<String> permissions = new ArrayList<String>();

        // ACCESS_BACKGROUND_LOCATION exists only from API 29, hence the version check.
        if (Build.VERSION.SDK_INT >= 29 && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // Only permissions that are still missing are requested. If none are missing, no request
        // is made.
        if (permissions.size() > 0) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), PERMISSION_ALL_REQUEST_CODE);
        }

        //keep the soft keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //add the sections (slides) viewpager with the fragments
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        //set up the ViewPager with the sections adapter.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        //keep the adjacent page in memory
        mViewPager.setOffscreenPageLimit(1);

        //==========================================================================#
        //======================ON CREATE BLUETOOTH PROCEDURES======================#
        //==========================================================================#

        //==BLUETOOTH ADAPTER SETUP AND CHECK
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Without an adapter the activity finishes before the receiver and btservice are set up.
        // onDestroy allows for that.
        if(mBluetoothAdapter ==null){
            Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.BTNA), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Ask the user to enable Bluetooth if it is switched off
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        //==LOCATION ACCESS AND BLUETOOTH SCAN
        //From API level 28 on, check that the location provider is active
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // Only the GPS provider is checked. If it is off, the user is offered the location
            // settings screen.
            final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                buildAlertMessageNoLocation();
            }
        }

        // Register for broadcasts on device discovery, end of discovery and adapter state changes
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);

        // The receiver is registered here and unregistered in onDestroy.
        registerReceiver(mReceiver, filter);

        //=======================================================================
        btservice = new BluetoothService(this, mHandler);
        //=======================================================================

        //===========Hide the permanent menu key flag so the overflow menu is shown===========//
        try {
            ViewConfiguration config = ViewConfiguration.get(MainActivity.this);
            // sHasPermanentMenuKey is a private field of ViewConfiguration. Forcing it to false
            // makes the action bar show the overflow menu even on devices with a hardware menu
            // key. Any failure leaves the default in place.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            //leave the menu key setting unchanged
        }
    }//End OnCreate

    //==========================================================================#
    //===========================OPTIONS MENU TOOLBAR===========================#
    //==========================================================================#

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        if(LOG_INFO) Log.i(TAG, "Optionsmenu");
        // Only Connected and Disconnected add an icon. Any other state value leaves the icon out.
        switch(BluetoothAdapterState){
            case Connected:
                // The Bluetooth status icon has item id Menu.NONE (0), so onOptionsItemSelected
                // handles it under case Menu.NONE, and no inflated menu item may use id 0.
                menu.add(Menu.NONE,Menu.NONE,Menu.NONE,"Bluetooth Connected").setIcon(R.drawable.device_access_bluetooth_connected).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                break;
            case Disconnected:
                menu.add(Menu.NONE,Menu.NONE,Menu.NONE,"Bluetooth Disconnected").setIcon(R.drawable.device_access_bluetooth).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                break;
        }

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);

        // on non-tablet devices, hide the settings menu option
        if (!isTablet) {
             // Removing the item after inflating is what hides settings on phones.
             menu.removeItem(R.id.menu_settings);
        }


        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(LOG_INFO) Log.i(TAG, "OnDestroy");

        if(mBluetoothAdapter != null){
            mBluetoothAdapter.cancelDiscovery();
        }
        if(btservice != null){
            btservice.stop();
        }
        //the receiver is not registered when onCreate ended early
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            //receiver was not registered
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_settings:
                Intent myMenuSettingsIntent = new Intent(this,SettingsMenuActivity.class);
                startActivity(myMenuSettingsIntent);
                return true;
            case R.id.menu_about:
                Intent myAboutIntent = new Intent(this,AboutActivity.class);
                startActivity(myAboutIntent);
                return true;
            case R.id.menu_createDatafile:
                Intent createDatafile = new Intent(Intent.ACTION_VIEW);
                createDatafile.setData(Uri.parse("http://vendor.example/series5"));
                startActivity(createDatafile);
                break;
            case R.id.menu_onlineUserGuide:
                Intent onlineUserGuide = new Intent(Intent.ACTION_VIEW);
                onlineUserGuide.setData(Uri.parse("http://vendor.example/series5/online-user-guide"));
                startActivity(onlineUserGuide);
                break;
            case R.id.menu_roadSafetyProducts:
                Intent roadSafetyProducts = new Intent(Intent.ACTION_VIEW);
                roadSafetyProducts.setData(Uri.parse("http://vendor.example/road-safety"));
                startActivity(roadSafetyProducts);
                break;
            // This case receives taps on the Bluetooth status icon, which was added with id 0.
            case Menu.NONE:
                //=============BLUETOOTH INFO DIALOG SCREEN=============
                //check that the bluetooth device is connected
                if(BluetoothAdapterState == Connected){

                    InfoDialog = new BluetoothDeviceInfoFragment();
                    InfoDialog.show(getSupportFragmentManager(), null);
                }
                else{
                    Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.no_device_connected), Toast.LENGTH_SHORT).show();
                }

                return true;
        }
        return false;
    }

    //==========================================================================#
    //*********~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*
    //==========================================================================#
    //===========================BLUETOOTH PROCEDURES===========================#
    //==========================================================================#
    //* *~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    //==========================================================================#

    //==========================================================================#
    //=========================BLUETOOTH DISCOVERY METHOD=======================#
    //==========================================================================#

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if(LOG_INFO) Log.i(TAG, "Found devices");
            String action = intent.getAction();

            // This string is the value of BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED. The
            // branch only logs.
            if("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED".equals(action)){
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, Integer.MIN_VALUE);

                switch(state){
                    case BluetoothAdapter.STATE_DISCONNECTED: if(LOG_INFO) Log.i(TAG, "Disconnected"); break;
                    case BluetoothAdapter.STATE_CONNECTED: if(LOG_INFO) Log.i(TAG, "Connected");break;
                }
            }
            else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
                // Integer.MIN_VALUE is a default that matches no adapter state, so an intent
                // without the extra does nothing.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);

                switch(state){
                    // Switching the adapter off stops the service. Other state changes are
                    // ignored.
                    case BluetoothAdapter.STATE_OFF: btservice.stop(); break;
                }
            }
            else if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                // The first found device hides the startup text. It reappears with the empty-list
                // text only if discovery ends with no devices.
                TextView textViewListViewStartup = findViewById(R.id.textViewListViewStartup);
                textViewListViewStartup.setVisibility(View.GONE);
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                //check that the device has not been added to the list before
                Boolean samedevicefound = false;

                // Duplicates are detected by MAC address, so a device reported several times
                // during one discovery is listed once.
                for (int i = 0; i < SettingsFragment.arrayListBluetoothDevices.size(); i++) {
                    if (SettingsFragment.arrayListBluetoothDevices.get(i).getAddress().equals(device.getAddress())) {
                        samedevicefound = true;
                        break;
                    }// end mark if not added before
                } // end for array with device list

                //add bluetooth data to arraylist if the same device has not been added before
                if(!samedevicefound){
                    // add device name and end line (first two to add string together) + rest to add state
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED){
                        // The display text and the BluetoothDevice are always added together, so
                        // position i in arrayAdapter and in arrayListBluetoothDevices refer to the
                        // same device.
                        SettingsFragment.arrayAdapter.add(getResources().getString(R.string.device) + device.getName() +"\n" + getResources().getString(R.string.state_found)+ "\nMAC: "+ device.getAddress());
                        SettingsFragment.arrayListBluetoothDevices.add(device);
                    }
                    else {
                        SettingsFragment.arrayAdapter.add(getResources().getString(R.string.device) + device.getName() +"\n" + getResources().getString(R.string.state_pairedavailable)+ "\nMAC: "+ device.getAddress());
                        SettingsFragment.arrayListBluetoothDevices.add(device);
                    }
                } //end add to array since non-duplicate
            } //end get bluetooth data

            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                // The progress bar is hidden at the end of every discovery, whether or not devices
                // were found.
                findViewById(R.id.progressBar1).setVisibility(View.GONE);

                if (SettingsFragment.arrayListBluetoothDevices.isEmpty() == true) {
                    TextView textViewListViewStartup = findViewById(R.id.textViewListViewStartup);
                    textViewListViewStartup.setText(getResources().getString(R.string.devicelist_empty));
                    textViewListViewStartup.setVisibility(View.VISIBLE);
                }
                if(LOG_INFO) Log.i(TAG, "The Discovery has finished");

                // The search button is not in every layout, hence the null check before restoring
                // its label.
                Button mButtonScan = findViewById(R.id.button_search);
                if (mButtonScan!= null){
                    mButtonScan.setText(R.string.search_devices);
                }
            }
        }// End OnReceive function
    };//END DEVICE DISCOVERY FUNCTION//

    //==========================================================================#
    //===========================BLUETOOTH HANDLER==============================#
    //==========================================================================#

    // The Handler that gets information back from the BluetoothService class
    private final Handler mHandler = new Handler() {

        // The Handler is created with the activity on the main thread, so handleMessage runs there
        // and can update views directly.
        public void handleMessage(Message msg) {

            switch (msg.what) {

                //==========================================================================#
                //==========================WHEN RECEIVING THE RESPONSE===========================#
                //==========================================================================#

                case MESSAGE:

                    //LOGIC PROCEDURE
                    //Each message from the unit starts with a command character,
                    //which decides what is displayed and what is sent back.

                    byte[] buffer;
                    // msg.arg1 holds the count of valid bytes in msg.obj. Only that many bytes
                    // become text, so stale bytes left over from a longer earlier reply are
                    // ignored.
                    String cMessage;
                    //object passed that is the content from the Bluetooth device endpoint
                    buffer = (byte[]) msg.obj;

                    // construct a string from the valid bytes in the buffer
                    cMessage = new String(buffer, 0, msg.arg1);


                    //The reply to the first enquiry holds the unit number
                    if(cMessage.startsWith("N")){
                        // The unit answered, so the pending 30-second timeout is replaced by a
                        // fresh one for the next step.
                        MessageFragment.timeoutTimer.cancel();
                        create_timeout_timer(30000,1000);
                        // The reply needs at least two characters, because the leading N and one
                        // trailing character are dropped. For example, "N1234X" shows as 1234.
                        TextView textViewUnitNumber = findViewById(R.id.textViewUnitNumber);
                        //get rid of the trailing end characters
                        String stringToParse = cMessage.substring(1, cMessage.length() - 1);
                        textViewUnitNumber.setText(stringToParse);
                        // The next request goes out at once, and the return skips the break at the
                        // end of this case.
                        sendToUnit("DO");
                        return;
                    }
                    //Retrieve date from the digital counter receiver
                    else if(cMessage.startsWith("D")){
                        // A date reply ends the wait. The controls come back after 2 seconds
                        // through the lock timer.
                        MessageFragment.timeoutTimer.cancel();
                        create_lock_timer(2000,1000);
                        // The command character is dropped and anything past the 12 date
                        // characters is cut off.
                        if(cMessage.length()>=13){
                            cMessage = cMessage.substring(1,13);
                        }//keep the 12 characters following the command character
                        // The 12 characters are read as yyMMddHHmmss. For example, "D240315143005"
                        // becomes "240315143005", which is month index 2, time 14:30:05 and date
                        // "15,March 2024".
                        if(cMessage.length()==12){
                            int month = 1;
                            String monthValues;
                            TextView dtTime, dtDate;
                            boolean monthComplete = false;
                            //get current year value before parsing risks errors
                            Calendar c = Calendar.getInstance();
                            String currentYear = String.valueOf(c.get(Calendar.YEAR));

                            try
                            {
                                // The month in the reply is 1-based and Calendar months are
                                // 0-based. "03" gives 2, which is March.
                                month = Integer.parseInt(cMessage.substring(2,4)) - 1;
                                monthComplete = true;
                            }
                            catch(NumberFormatException e)
                            {
                                Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getResources().getString(R.string.corrupt_month), Toast.LENGTH_SHORT).show();
                            }

                            if(monthComplete){
                                //get the month name
                                // on the 1st, so that the 31st does not roll a shorter month over into the next
                                c.set(Calendar.DAY_OF_MONTH, 1);
                                c.set(Calendar.MONTH, month);
                                // The month name is formatted in the phone's default locale, so
                                // the date text changes with the language setting.
                                SimpleDateFormat month_date = new SimpleDateFormat("MMMM");
                                month_date.setCalendar(c);
                                monthValues = month_date.format(c.getTime());

                                dtTime = findViewById(R.id.textViewUnitTime);
                                dtDate = findViewById(R.id.textViewUnitDate);

                                // Characters 6-7, 8-9 and 10-11 are hours, minutes and seconds.
                                // For example, "143005" shows as 14:30:05.
                                dtTime.setText(cMessage.substring(6,8) +":" + cMessage.substring(8,10) +":" + cMessage.substring(10,12));
                                // Only the century, the first two digits of the phone's year,
                                // comes from the phone; the last two digits come from the unit.
                                // With a phone year of 2024 and unit digits "24", the year shows
                                // as 2024.
                                dtDate.setText(cMessage.substring(4,6) + "," + monthValues +" " + currentYear.substring(0,2) + cMessage.substring(0,2));
                            }

                        }else{
                            Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getResources().getString(R.string.corrupt_month), Toast.LENGTH_SHORT).show();

                        }
                    }
                    //This is for updating time
                    else if(cMessage.startsWith("T")){

                        //Find times in sequence from the phone device
                        Calendar calendar = Calendar.getInstance();
                        int sec = calendar.get(Calendar.SECOND);
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int min = calendar.get(Calendar.MINUTE);
                        int day = calendar.get(Calendar.DATE);
                        //Month starts from 0 i.e. January = 0, May = 4
                        int month = calendar.get(Calendar.MONTH)+1 ;
                        int year = calendar.get(Calendar.YEAR);

                        // This builds the same yyMMddHHmmss layout that the D reply is parsed
                        // with. Formatting the year 2024 gives "2024", and the substring keeps
                        // "24". For 5 March 2024 at 14:07:09, the command is "240305140709".
                        String cmd_time = String.format(Locale.US, "%02d", year).substring(2, 4) + String.format(Locale.US, "%02d", month) + String.format(Locale.US, "%02d", day) + String.format(Locale.US, "%02d", hour) + String.format(Locale.US, "%02d", min) + String.format(Locale.US, "%02d", sec);

                        //sending time to Bluetooth device
                        sendToUnit(cmd_time);

                        return;
                    }
                    //Receive OK response from the bluetooth receiver
                    else if(cMessage.startsWith("O")){
                        // An O outside an upload only ends the wait and sends the next request.
                        if(!dataFileUploadInProgress )
                        {
                            MessageFragment.timeoutTimer.cancel();
                            //ask the unit to see if it is busy by sending another command to it
                            sendToUnit("DO");
                        }

                        //if datafile upload has started
                        /* -------------------------------------STAGES OF COMMUNICATIONS ---------------------------------- */
                        else{
                            dataFileUploadProgress = 0; //RESETS THE STARTING TRANSMISION LEVEL
                            // Each O during an upload moves the upload one stage on. S sets the
                            // level to 1, so the first O reaches level 2 and the fourth O finishes
                            // the upload at level 5.
                            dataFileUploadLevel++;

                            // Only one of the level checks below matches for a given O, because
                            // the level changes only once per reply.
                            if(dataFileUploadLevel==2)
                            {
                                String datafileSARDS = "";
                                //collect one character from each of the first eight datafile lines
                                for(int i=0; i<=7; i++)
                                {
                                    datafileSARDS = datafileSARDS + dataFile[i].substring(31,32);
                                }
                                sendToUnit(datafileSARDS);
                                //update progress bar
                                progressDialogFileTransmission.incrementProgressBy(1);
                            }//end level two transmission
                            if(dataFileUploadLevel==3){
                                sendToUnit("A");
                            }//end level three transmision
                            if(dataFileUploadLevel==4){
                                sendToUnit("W");
                            }//end level four of sending data to the unit
                            // Level 5 clears the upload state and returns, so the break below is
                            // skipped.
                            if(dataFileUploadLevel==5){
                                //data file transmission done
                                end_of_datafile_transmission();
                                return;
                            }//end level five of sending

                        }//rest of the upload process

                    }//end case receiving OK response

                    //recieved S signal
                    else if(cMessage.startsWith("S")){
                        // An upload starts only when a data file is loaded and no upload is
                        // running. A second S during an upload, or an S with no file, only shows
                        // the toast.
                        if(dataFile != null && dataFileUploadInProgress==false)
                        {	//do a check to make sure datafile is used before transmission
                            //set the state to dataFileUploadInProgress
                            dataFileUploadInProgress = true;
                            dataFileUploadLevel = 1;
                            // dataFileUploadProgress is both the index of the last line sent and
                            // the starting value of the progress bar, whose maximum is 38.
                            dataFileUploadProgress = 0;

                            //create progress bar with max 38 starting from 0
                            createProgressDialog(getResources().getString(R.string.processing),getResources().getString(R.string.uploading_datafile),false, ProgressDialog.STYLE_HORIZONTAL,38,dataFileUploadProgress);

                            //send the first datafile line to the unit
                            sendToUnit(dataFile[dataFileUploadProgress]);

                            //update progress bar
                            progressDialogFileTransmission.incrementProgressBy(1);
                        }else{
                            Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getResources().getString(R.string.unexpected_datafiletransfer), Toast.LENGTH_SHORT).show();
                        }//end else create dialog using the data upload carrier
                    }

                    //receiving the M signal
                    else if(cMessage.startsWith("M"))
                    {
                        //do one more validation to confirm datafile transfer is in progress
                        if(dataFileUploadInProgress && dataFileUploadProgress < 12 ){
                            //move to the next line of the array dataFile
                            dataFileUploadProgress++;
                            //send this data output to the unit
                            sendToUnit(dataFile[dataFileUploadProgress]);
                            progressDialogFileTransmission.incrementProgressBy(1);
                        }else{
                            Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getResources().getString(R.string.unexpected_datafiletransfer), Toast.LENGTH_SHORT).show();
                        }
                    }//end catching case M event symbol tag//

                    //receiving the A signal
                    else if(cMessage.startsWith("A")){
                        //do one more validation to confirm datafile transfer is in progress
                        if(dataFileUploadInProgress){
                            //send the first six characters of line 12
                            sendToUnit(dataFile[12].substring(0,6));
                            progressDialogFileTransmission.incrementProgressBy(1);
                        }else{
                            Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getResources().getString(R.string.unexpected_datafiletransfer), Toast.LENGTH_SHORT).show(); }
                    }//case A event symbol tag

                    //receiving the W signal
                    else if(cMessage.startsWith("W")){
                        //do one more validation to confirm datafile transfer is in progress
                        if(dataFileUploadInProgress){
                            dataFileUploadProgress = 14;
                            //send line 13 to the unit
                            sendToUnit(dataFile[dataFileUploadProgress-1]);
                            //increment progress bar
                            progressDialogFileTransmission.incrementProgressBy(1);
                        }else{
                            Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getResources().getString(R.string.unexpected_datafiletransfer), Toast.LENGTH_SHORT).show();
                        }
                    }

                    //receiving the I signal
                    else if(cMessage.startsWith("I"))
                    {
                        if(dataFileUploadInProgress && dataFileUploadProgress < 37 ){
                            //send the next line to the unit
                            dataFileUploadProgress++;
                            // The index is incremented before sending, so the line sent is always
                            // one below the new index.
                            sendToUnit(dataFile[dataFileUploadProgress-1]);
                            progressDialogFileTransmission.incrementProgressBy(1);
                        }else{
                            Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getResources().getString(R.string.unexpected_datafiletransfer), Toast.LENGTH_SHORT).show();
                        }
                    }

                    //This is for acknowledging Press mode settings
                    else if(cMessage.startsWith("P")){
                        // P gets the same handling as a date reply: stop the timeout and re-enable
                        // the controls 2 seconds later.
                        MessageFragment.timeoutTimer.cancel();
                        create_lock_timer(2000,1000); //re-enable the controls after 2 seconds
                    }//end acknowledging Press mode settings

                    else{ //unknown command received
                        // Any reply whose first character matches none of the commands above is
                        // shown in full after the error text.
                        Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getResources().getString(R.string.corrupt_command) + cMessage, Toast.LENGTH_SHORT).show();
                    }
                    break;

                //==========================================================================#
                //==========================WHEN PROVIDED TOAST INFORMATION==End============#
                //==========================================================================#

                case TOAST:
                        // Connection changes arrive as TOAST messages. They are recognised by
                        // comparing the text with the con_established and connection_closed string
                        // resources, so BluetoothService must send exactly those strings.
                        String toastMessage = msg.getData().getString("toast"); //Retrieve the toast information and show it

                        Toast.makeText(MainActivity.this.getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
                        Button buttonLightTest = findViewById(R.id.buttonLightTest);
                        Button buttonUploadDataFile = findViewById(R.id.buttonUploadDataFile);
                        TextView textViewUnitTime = findViewById(R.id.textViewUnitTime);
                        TextView textViewUnitDate = findViewById(R.id.textViewUnitDate);

                        //connection established: request the unit number
                        if(toastMessage.equals(MainActivity.this.getResources().getString(R.string.con_established)))
                        {
                            // N is the first request after connecting. Its reply is handled by the
                            // N branch of the MESSAGE case.
                            sendToUnit("N");// Default enquiry call or command to the device for identification

                            // The function controls stay disabled until a reply cancels this timer
                            // or the 30 seconds run out.
                            create_timeout_timer(30000,1000); // 30 seconds timout

                            //disable all the function buttons
                            buttonLightTest.setEnabled(false);
                            buttonUploadDataFile.setEnabled(false);
                            textViewUnitTime.setEnabled(false);
                            textViewUnitDate.setEnabled(false);

                            // BluetoothAdapterState chooses the icon in onCreateOptionsMenu, and
                            // invalidateOptionsMenu makes the action bar rebuild with it.
                            if(LOG_INFO) Log.i(TAG, "Recreate Option menu");
                            //update the state of the bluetoothconnection
                            BluetoothAdapterState = Connected;
                            //update menu icons for action bar
                            invalidateOptionsMenu();
                            //set the message page visible
                            RelativeLayout pagerMessage = findViewById(R.id.pagerMessage);
                            if(pagerMessage!= null)
                            {
                                if(pagerMessage.getVisibility() == View.GONE)
                                {
                                    pagerMessage.setVisibility(View.VISIBLE);
                                }
                            }
                            // In portrait, page 1 is the MessageFragment. In landscape the pager
                            // has only one page.
                            mViewPager.setCurrentItem(1);
                        }

                        //DISCONNECTED STAGE (BEGINNING)
                        if(toastMessage.equals(MainActivity.this.getResources().getString(R.string.connection_closed)))
                        {
                            //cancel any timeout that would have gotten active during this period
                            MessageFragment.timeoutTimer.cancel();

                            //enable all the function buttons
                            if(buttonLightTest != null) buttonLightTest.setEnabled(true);
                            if(buttonUploadDataFile != null) buttonUploadDataFile.setEnabled(true);
                            if(textViewUnitTime!=null) textViewUnitTime.setEnabled(true);
                            if(textViewUnitDate!= null) textViewUnitDate.setEnabled(true);

                            //dismiss the progress dialog if an upload was running
                            if(dataFileUploadInProgress)
                            {
                                // The dialog exists only once an S reply has started an upload, so
                                // it is dismissed only in that case.
                                progressDialogFileTransmission.dismiss();
                            }

                            //reset all the progress values
                            dataFile = null;
                            // Clearing dataFile means that after reconnecting, an S reply only
                            // gets the toast until a new data file is loaded.
                            dataFileUploadInProgress = false;
                            dataFileUploadLevel = 0;
                            dataFileUploadProgress = 0;

                            if(LOG_INFO) Log.i(TAG, "Recreate Option menu");
                            //update the state of the bluetoothconnection
                            BluetoothAdapterState= Disconnected;
                            //update menu icons for action bar
                            invalidateOptionsMenu();

                            final Button buttonSearch = findViewById(R.id.button_search);

                            if(buttonSearch != null)
                            {
                                // This simulates a tap on the search button, if that button is
                                // currently in the layout.
                                buttonSearch.performClick();
                            }
                            RelativeLayout pagerMessage = findViewById(R.id.pagerMessage);
                            if(pagerMessage!= null)
                            {
                                if(pagerMessage.getVisibility() == View.GONE)
                                {
                                    pagerMessage.setVisibility(View.VISIBLE);
                                }
                            }
                        }//end disconnected stage
                    break;

            }//end of switch case

        }//end handle message function//
    }; //end message Handler

    //create a lock timer that re-enables the function buttons when it finishes
    private void create_lock_timer(int millis, int interval){
        // This replaces MessageFragment.lockTimer. Only onFinish matters: it re-enables the
        // controls after millis milliseconds.
        MessageFragment.lockTimer= new CountDownTimer(millis,interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                //do nothing during ticking
            }

            @Override
            public void onFinish() {

                Button buttonLightTest = findViewById(R.id.buttonLightTest);
                Button buttonUploadDataFile = findViewById(R.id.buttonUploadDataFile);
                TextView textViewUnitTime = findViewById(R.id.textViewUnitTime);
                TextView textViewUnitDate = findViewById(R.id.textViewUnitDate);

                //enable all the function buttons
                if(buttonLightTest != null) buttonLightTest.setEnabled(true);
                if(buttonUploadDataFile != null) buttonUploadDataFile.setEnabled(true);
                if(textViewUnitTime!=null) textViewUnitTime.setEnabled(true);
                if(textViewUnitDate!= null) textViewUnitDate.setEnabled(true);
            }
        };

        //start the lock timer
        MessageFragment.lockTimer.start();
    }
    //generic function for creating any progress dialog, this function can be used for any bluetooth communication. Implement the handling methods in the handler.
    private void createProgressDialog(String progressTitle, String progressMessage, boolean isCancelable,int progressStyle,int max, int progress){

        // The dialog is stored in a static field so that later handler cases can advance and
        // dismiss it.
        progressDialogFileTransmission =new ProgressDialog(MainActivity.this);
        progressDialogFileTransmission.setTitle(progressTitle);
        progressDialogFileTransmission.setMessage(progressMessage);
        progressDialogFileTransmission.setCancelable(isCancelable);

        progressDialogFileTransmission.setProgressStyle(progressStyle);
        progressDialogFileTransmission.setMax(max);
        progressDialogFileTransmission.setProgress(progress);
        progressDialogFileTransmission.show();
    }

    //send text to the connected unit
    private void sendToUnit(String text){
        // Text is encoded with the platform's default charset.
        byte []send=text.getBytes();
        btservice.write(send);
    }

    /* Create a timeout timer that reports a transmission error when the unit does not answer in time */
    private void create_timeout_timer( int millis,  int interval){

        // This replaces MessageFragment.timeoutTimer. Callers cancel the previous timer before
        // creating a new one. onFinish reports the error and re-enables the controls.
        MessageFragment.timeoutTimer = new CountDownTimer(millis,interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                // do nothing yet for the interval
            }
            @Override
            public void onFinish() {
                //display the transmission error to the user
                Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getResources().getString(R.string.transmission_error), Toast.LENGTH_SHORT).show();

                //Retrieve the buttons
                Button buttonLightTest = findViewById(R.id.buttonLightTest);
                Button buttonUploadDataFile = findViewById(R.id.buttonUploadDataFile);
                TextView textViewUnitTime = findViewById(R.id.textViewUnitTime);
                TextView textViewUnitDate = findViewById(R.id.textViewUnitDate);

                //enable all the function buttons
                if(buttonLightTest != null) buttonLightTest.setEnabled(true);
                if(buttonUploadDataFile != null) buttonUploadDataFile.setEnabled(true);
                if(textViewUnitTime!=null) textViewUnitTime.setEnabled(true);
                if(textViewUnitDate!= null) textViewUnitDate.setEnabled(true);
            }
        };
        // start the timeout, onTick method called every interval
        MessageFragment.timeoutTimer.start();
    }

    //end this stage
    private void end_of_datafile_transmission(){
        //data file transmission done, clear the upload state
        dataFile = null;
        // The upload state is cleared before the dialog is dismissed and the timeout cancelled, so
        // a late reply no longer counts as part of the upload.
        dataFileUploadInProgress = false;
        dataFileUploadLevel = 0;
        dataFileUploadProgress = 0;

        progressDialogFileTransmission.dismiss();

        //cancel the timeout timer
        MessageFragment.timeoutTimer.cancel();
        //enable all the function buttons
        Button buttonLightTest = findViewById(R.id.buttonLightTest);
        Button buttonUploadDataFile = findViewById(R.id.buttonUploadDataFile);
        TextView textViewUnitTime = findViewById(R.id.textViewUnitTime);
        TextView textViewUnitDate = findViewById(R.id.textViewUnitDate);

        if(buttonLightTest != null) buttonLightTest.setEnabled(true);
        if(buttonUploadDataFile != null) buttonUploadDataFile.setEnabled(true);
        if(textViewUnitTime!=null) textViewUnitTime.setEnabled(true);
        if(textViewUnitDate!= null) textViewUnitDate.setEnabled(true);
    }
    private void buildAlertMessageNoLocation(){

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(this.getResources().getString(R.string.location_unavailable))
                .setCancelable(false)
                .setPositiveButton(this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    //==========================================================================#
    //==========================================================================#
    //---------------------------------------------------------------------------
    //ViewPager Activity class handling the rendering
    //---------------------------------------------------------------------------
    //==========================================================================#

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            if(LOG_DEBUG) Log.d(TAG,"FragmentPosition:" + position);

            // The number and kind of pages follow the current orientation. In portrait, position 1
            // is the MessageFragment and any other position is a SettingsFragment. In other
            // orientations every page is a MessageFragment.
            switch(getResources().getConfiguration().orientation){
                case Configuration.ORIENTATION_PORTRAIT:{
                    switch (position){
                        // Each call replaces the static fragment reference with the newly created
                        // fragment.
                        case 1:
                            messageFragment =  new MessageFragment();
                            Bundle args = new Bundle();
                            // The section_number argument is the 1-based page position.
                            args.putInt(MessageFragment.ARG_SECTION_NUMBER, position + 1);
                            messageFragment.setArguments(args);
                            return messageFragment;
                        default:
                            settingsFragment =  new SettingsFragment();
                            Bundle args2 = new Bundle();
                            args2.putInt(SettingsFragment.ARG_SECTION_NUMBER, position + 1);
                            settingsFragment.setArguments(args2);
                            return settingsFragment;
                    }
                }
                default:{
                    messageFragment =  new MessageFragment();
                    Bundle args = new Bundle();
                    args.putInt(MessageFragment.ARG_SECTION_NUMBER, position + 1);
                    messageFragment.setArguments(args);

                    return messageFragment;
                }
            }
        }

        @Override
        public int getCount()
        {
            // This must agree with getItem: two pages in portrait, one otherwise.
            switch(getResources().getConfiguration().orientation){
                case Configuration.ORIENTATION_PORTRAIT:{
                    return 2;
                }
                default:{
                    return 1;
                }
            }
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // In portrait, a position without a title falls through to the default block. The
            // single landscape page carries the section 2 title, the same as the message page in
            // portrait.
            switch(getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT: {
                    switch (position) {
                        case 0:
                            return getString(R.string.title_section1).toUpperCase(Locale.getDefault());
                        case 1:
                            return getString(R.string.title_section2).toUpperCase(Locale.getDefault());
                    }
                }
                default: {
                    switch (position) {
                        case 0:
                            return getString(R.string.title_section2).toUpperCase(Locale.getDefault());
                    }
                }
            }
            // Positions with no matching title return null.
            return null;
        }

    }

}
