/*
 * Lists Bluetooth devices, pairs with the one the user taps and then hands it to a printer manager
 * to connect. start must be called first: it resolves the manager class for the model, builds the
 * manager, registers one receiver for adapter state, discovery and bond events, and loads already
 * bonded devices before scanning. Discovery restarts each time it finishes unless an operation is
 * running, and the inOperation flag both blocks new taps and stops that restart. A tap on a bonded
 * device connects at once; on an unbonded one the listener shows a hint first, bonding starts, and
 * the bond broadcast then triggers the connect. Manager callbacks come back through the
 * IPrinterListener methods, and stop or destroy undo the registration.
 */
package ru.drarelor.lib.print.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.drarelor.lib.print.IPrinterListener;
import ru.drarelor.lib.print.IPrinterManager;
import ru.drarelor.lib.print.PrinterManagerFabric;
import ru.drarelor.lib.print.R;
import ru.drarelor.lib.print.config.PrinterSettings;
import ru.drarelor.merchant.common.logger.Logger;

@SuppressLint( "NewApi" )
public class DeviceListBox extends LinearLayout implements IPrinterListener
{

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    public static final String EXTRA_DEVICE_NAME = "device_name";

    private BluetoothAdapter mBtAdapter;
    private DeviceAdapter mDevicesAdapter;
    private String model;
    /**
     * Created in start from the class name mapped to the model; it reports back through
     * inProgress, error and success.
     */
    private IPrinterManager printerManager;
    private OnDeviceListListener listener;

    private String pmClass;

    /**
     * True while a connect or pair attempt is running; it blocks item taps and stops discovery
     * from restarting when it finishes.
     */
    private boolean inOperation = false;
    /**
     * The device being bonded after the user accepted the pairing hint; bond broadcasts act only
     * when their address matches this one.
     */
    private BluetoothDevice pairedDevice = null;

    public DeviceListBox( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    @Override
    public void inProgress( String message )
    {
        showProgress( message );
    }

    /**
     * A failed connect clears the pairing state, hides the progress bar and, through showProgress
     * with false, starts discovery again.
     */
    @Override
    public void error( int errorCode, String message )
    {
        pairedDevice = null;
        inOperation = false;
        showProgress(
                getContext().getString(
                        R.string.progress_failed_to_connect_to_device_try_again ),
                        false );
    }

    @Override
    public void success( String message )
    {
        if ( listener != null )
        {
            listener.success( message );
        }
    }

    /**
     * Inflates the box's layout into this view; inside a theme wrapper the inflater of the wrapped
     * activity is used.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        if ( getContext() instanceof Activity )
        {
            ( ( Activity ) getContext() ).getLayoutInflater().inflate(
                    R.layout.device_list_box, this );
        }
        else
        if ( getContext() instanceof ContextThemeWrapper )
        {
            ( ( Activity ) ( ( ContextThemeWrapper ) getContext() )
                    .getBaseContext() ).getLayoutInflater().inflate(
                    R.layout.device_list_box, this );
        }
    }

    /**
     * Marks an operation as running, so taps are ignored and finished discovery is not restarted
     * until something resets the flag.
     */
    private void showProgress( String title )
    {
        inOperation = true;

        ( ( TextView ) findViewById( R.id.titleView ) ).setText( title );
        findViewById( R.id.progressBar ).setVisibility( View.VISIBLE );
    }

    private void hideProgress()
    {
        findViewById( R.id.progressBar ).setVisibility( View.GONE );
    }

    /**
     * With false this ends the operation: the bar is hidden and discovery restarts, which is how
     * every failure path returns to scanning.
     */
    private void showProgress( String title, Boolean inProgress )
    {
        inOperation = inProgress;

        ( ( TextView ) findViewById( R.id.titleView ) ).setText( title );
        if ( inProgress )
        {
            findViewById( R.id.progressBar ).setVisibility( View.VISIBLE );
        }
        else
        {
            findViewById( R.id.progressBar ).setVisibility( View.GONE );
            doDiscovery();
        }
    }

    /**
     * Shows the wait message first so the flag is set before the manager starts; the outcome
     * arrives through error or success.
     */
    private void tryConnect( String address, String name )
    {
        Logger.log( "DeviceListBox - tryConnect" );
        showProgress( getContext().getString( R.string.progress_please_wait ) );
        printerManager.tryConnect( address, name );
    }

    /**
     * Discovery is stopped first because scanning and bonding or connecting compete for the
     * adapter. A bonded device connects straight away; otherwise the device is stored as
     * pairedDevice and bonding starts only when a message reaches the handler given to the
     * listener with the pairing hint.
     */
    private void tryPair( String address, String name )
    {
        Logger.log( "tryPair " + address + " " + name );

        stopDiscovery();

        final BluetoothDevice device;
        try
        {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, which is
            // turned into the same failure message and a restart of scanning.
            device = mBtAdapter.getRemoteDevice( address.toUpperCase( Locale
                    .getDefault() ) );
        } catch ( IllegalArgumentException e )
        {
            showProgress(
                    getContext().getString(
                            R.string.progress_failed_to_connect_to_device_try_again ),
                    false );
            return;
        }

        if ( device == null )
        {
            showProgress(
                    getContext().getString(
                            R.string.progress_failed_to_connect_to_device_try_again ),
                    false );
        }
        else
        {

            switch ( device.getBondState() )
            {
            case BluetoothDevice.BOND_BONDED:
                tryConnect( address, name );
                break;

            case BluetoothDevice.BOND_NONE:
            case BluetoothDevice.BOND_BONDING:

                // Сохраняем информацию о том, что в обработке находится данное
                // устройство
                pairedDevice = device;

                showProgress( getContext().getString( R.string.progress_pairing ) );

                listener.info( PrinterSettings.getPairingMessage( getContext(), model ),
                        new Handler()
                        {
                            @Override
                            public void handleMessage( Message msg )
                            {
                                startPairingRightNow( device );
                            }
                        } );
                break;

            default:
                // Такого бредового значения быть не должно, но на всякий
                // случай...
                Logger.log( "неведомая фигня вместо bond state "
                        + device.getBondState() );
                showProgress(
                        getContext().getString(
                                R.string.progress_failed_to_connect_to_device_try_again ),
                        false );
            }
        }
    }

    /**
     * createBond is looked up and called by reflection. Any failure resets the operation and
     * pairing state, restarts discovery and shows a message whose handler only logs.
     */
    private void startPairingRightNow( BluetoothDevice device )
    {
        try
        {
            Method m = device.getClass().getMethod( "createBond",
                    ( Class[] ) null );
            m.invoke( device, ( Object[] ) null );
        } catch ( Exception e )
        {
            Logger.log( "can not bound device!" );
            e.printStackTrace();
            showProgress(
                    getContext().getString(
                            R.string.progress_failed_to_connect_to_device_try_again ),
                    false );
            inOperation = false;
            pairedDevice = null;

            listener.info(
                    getContext().getString( R.string.msg_cannot_start_pairing ),
                    new Handler()
                    {
                        @Override
                        public void handleMessage( Message msg )
                        {
                            Logger.log( "click-click!" );
                        }
                    } );
        }
    }

    /**
     * Entry point that must run before anything else. With the adapter on it loads bonded devices
     * and starts discovery; with it off or missing it shows the disabled label and asks the
     * adapter to turn on, and the STATE_ON broadcast later loads the list.
     */
    public void start( String model, OnDeviceListListener listener )
    {
        Logger.log( "DeviceListBox - start" );

        this.model = model;
        this.listener = listener;

        pmClass = PrinterSettings.getPrinterManagerClassById( model );
        printerManager = PrinterManagerFabric.createPrinterManager( pmClass,
                this, getContext() );

        // Get the BluetoothAdapter

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mDevicesAdapter = new DeviceAdapter();

        // Find and set up the ListView
        ListView devicesView = ( ListView ) findViewById( R.id.devices_list );

        devicesView.setAdapter( mDevicesAdapter );
        devicesView.setOnItemClickListener( mDeviceClickListener );

        // Optional "bluetooth disabled" label, looked up by name
        int id = getResources().getIdentifier( "title_disabled", "id",
                getContext().getPackageName() );
        if ( id > 0 && findViewById( id ) != null )
        {
            disableTV = ( TextView ) findViewById( id );
        }

        // Filters
        IntentFilter filter;

        // STATE_CHANGED filter and registerReceiver
        filter = new IntentFilter( BluetoothAdapter.ACTION_STATE_CHANGED );
        // The same receiver is registered for four actions; the single unregisterReceiver call in
        // stop removes all of them.
        getContext().registerReceiver( mReceiver, filter );

        // FOUND filter and registerReceiver
        filter = new IntentFilter( BluetoothDevice.ACTION_FOUND );
        getContext().registerReceiver( mReceiver, filter );

        // FINISHED filter and registerReceiver
        filter = new IntentFilter( BluetoothAdapter.ACTION_DISCOVERY_FINISHED );
        getContext().registerReceiver( mReceiver, filter );
        
        // BOND_STATE_CHANGED filter and registerReceiver
        filter = new IntentFilter( BluetoothDevice.ACTION_BOND_STATE_CHANGED );
        getContext().registerReceiver( mReceiver, filter );        

        Logger.log( "registerReceiver" );

        // If BT is not on, try to enable it

        if ( mBtAdapter == null || !mBtAdapter.isEnabled() )
        {
            if ( disableTV != null )
            {
                disableTV.setVisibility( VISIBLE );
            }

            enableBT();
        }
        else
        {
            if ( disableTV != null )
            {
                disableTV.setVisibility( GONE );
            }

            takePairedDevices();
            doDiscovery();
        }

        // Cleared last so the box starts ready for taps whichever branch ran.
        inOperation = false;
    }

    /**
     * Clears the list before refilling it, so repeated STATE_ON events add no duplicates; devices
     * found only by discovery disappear until they are found again.
     */
    private void takePairedDevices()
    {
        // Get a set of currently paired devices
        if ( mBtAdapter != null )
        {
            Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

            Logger.log( "found paired devices: " + pairedDevices.size() );
            // If there are paired devices, add each one to the adapter

            mDevicesAdapter.clear();

            if ( pairedDevices.size() > 0 )
            {

                for ( BluetoothDevice device : pairedDevices )
                {
                    mDevicesAdapter.add( device.getName(), device.getAddress(),
                            R.drawable.bluetooth_paired );
                }
            }

            mDevicesAdapter.notifyDataSetChanged();
        }
    }

    // The on-click listener for all devices in the ListViews
    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick( AdapterView<?> av, View v, int location,
                long id )
        {

            // Taps are checked in order: ignored while an operation runs, rejected for a malformed
            // address, then routed by bond state.
            Logger.log( "DeviceListBox - click on " + location );

            if ( inOperation )
            {
                Logger.log( "already in operation" );
                return;
            }

            DeviceNode info = ( DeviceNode ) mDevicesAdapter.getItem( location );

            // Addresses are upper-cased because checkBluetoothAddress accepts only upper-case hex
            // pairs separated by colons.
            String address = info.getAddress().toUpperCase( Locale.getDefault() );

            // Проверяем MAC на некорректность
            if ( !BluetoothAdapter.checkBluetoothAddress( address ) )
            {
                Logger.log( "wtf with address " + address + "?" );
                showProgress(
                        getContext().getString(
                                R.string.progress_failed_to_connect_to_device_try_again ),
                        false );
                return;
            }

            // Отключаем тумблер поиска
            mBtAdapter.cancelDiscovery();

            String name = info.getName();

            BluetoothDevice device = mBtAdapter
                    .getRemoteDevice( address.toUpperCase( Locale.getDefault() ) );

            if (device.getBondState() == BluetoothDevice.BOND_BONDED)
            {
                tryConnect( address, name );
            }
            else
            {
                tryPair( address, name );
            }


        }
    };

    /**
     * Switches the adapter on without asking the user; any exception is logged and ignored,
     * leaving the disabled label shown.
     */
    private void enableBT()
    {
        if ( mBtAdapter != null )
        {
            try
            {
                if ( !mBtAdapter.isEnabled() )
                {
                    mBtAdapter.enable();
                }
            } catch ( Exception e )
            {
                Logger.log( "shit..." );
                // do nothing
            }
        }
    }

    /**
     * Cancelling first makes the call restart a scan that is already running instead of leaving it
     * as it is.
     */
    private void doDiscovery()
    {
        Log.d( "2can", "DeviceListBox - doDiscovery" );
        if ( mBtAdapter.isDiscovering() )
        {
            mBtAdapter.cancelDiscovery();
        }
        mBtAdapter.startDiscovery();
    }

    private void stopDiscovery()
    {
        if ( mBtAdapter.isDiscovering() )
        {
            mBtAdapter.cancelDiscovery();
        }
    }

    // The BroadcastReceiver that listens for discovered devices, the end of
    // discovery, adapter state changes and bond state changes
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            Log.d( "2can", "DeviceListBox - received " + action );

            // Found devices are merged into the list by address, so a device seen again only gets
            // its name and icon refreshed.
            if ( BluetoothDevice.ACTION_FOUND.equals( action ) )
            {
                BluetoothDevice device = intent
                        .getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );

                Logger.log( "found device " + device.getAddress() );

                showDevice( device );

            }
            else
            if ( BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals( action ) )
            {
                if ( !inOperation )
                {
                    doDiscovery();
                }
            }
            else
            if ( BluetoothAdapter.ACTION_STATE_CHANGED.equals( action ) )
            {
                final int state = intent
                        .getIntExtra( BluetoothAdapter.EXTRA_STATE,
                                BluetoothAdapter.ERROR );
                switch ( state )
                {
                // When the adapter turns off, any operation is dropped and the adapter is switched
                // back on; the later STATE_ON reloads the list and scanning.
                case BluetoothAdapter.STATE_OFF:
                    Logger.log( "adapter turned off" );
                    if ( disableTV != null )
                    {
                        disableTV.setVisibility( VISIBLE );
                    }
                    inOperation = false;
                    enableBT();
                    break;
                case BluetoothAdapter.STATE_ON:
                    if ( disableTV != null )
                    {
                        disableTV.setVisibility( GONE );
                    }
                    takePairedDevices();
                    doDiscovery();
                    break;

                }

            }
            else
            if ( BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals( action ) )
            {
                BluetoothDevice device = intent
                        .getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );

                int prevState = intent.getIntExtra(
                        BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1 );
                int state = intent
                        .getIntExtra( BluetoothDevice.EXTRA_BOND_STATE, -1 );

                if ( device == null )
                {
                    Logger.log( "what paired?" );
                    return;
                }

                Logger.log( "paired device " + device.getName() + " "
                        + device.getAddress() );

                showDevice( device );

                // Only the bonding that this box started counts: pairedDevice must be set and the
                // bond must come from BONDING. For example, a device going from BONDING to BONDED
                // with the stored address is cleared and connected; from BONDING to NONE it counts
                // as failed and scanning resumes.
                if ( pairedDevice != null
                        && prevState == BluetoothDevice.BOND_BONDING )
                {
                    if ( state == BluetoothDevice.BOND_BONDED )
                    {
                        // A bond finishing for some other address is only logged and the stored
                        // device stays pending.
                        if ( !pairedDevice.getAddress().equals(
                                device.getAddress() ) )
                        {
                            // по идее такого не бывает, но коси если что
                            Logger.log( "paired another device! paired "
                                    + pairedDevice.getAddress() + " waiting "
                                    + device.getAddress() );
                        }
                        else
                        {
                            // обработали событие - можно сбрасывать
                            pairedDevice = null;

                            // пытаемся подключиться
                            tryConnect( device.getAddress(), device.getName() );
                        }

                    }
                    else
                    if ( state == BluetoothDevice.BOND_NONE
                            && pairedDevice.getAddress().equals( device.getAddress() ) )
                    {
                        pairedDevice = null;
                        inOperation = false;
                        showProgress(
                                getContext().getString(
                                        R.string.progress_failed_to_connect_to_device_try_again ),
                                false );
                    }
                }
            }
        }
    };

    public void saveECRSettings()
    {
    }

    /**
     * Cancels discovery and unregisters the receiver; unregisterReceiver throws if the receiver is
     * not registered, so the catch lets stop run more than once, for example again from destroy.
     */
    public void stop()
    {
        Log.d( "2can", "DeviceListBox - stop" );

        // Make sure we're not doing discovery anymore
        if ( mBtAdapter != null )
        {
            mBtAdapter.cancelDiscovery();
        }

        // Unregister broadcast listeners
        if ( getContext() != null )
        {
            try
            {
                getContext().unregisterReceiver( mReceiver );
            } catch ( Exception e )
            {
                Log.d( "2can", "error: " + e.getMessage() );
            }
            Log.d( "2can", "unregisterReceiver" );
        }

    }

    /**
     * Releases the printer manager after stop; the box needs a new start call to be used again.
     */
    public void destroy()
    {
        Log.d( "2can", "DeviceListBox - destroy" );

        stop();

        if ( printerManager != null )
        {
            printerManager.destroy();
        }
    }

    /**
     * A bonded device gets the paired icon and any other the plain one. For example, a discovered
     * device listed with the plain icon switches to the paired icon when its bond broadcast
     * arrives, because find matches its address.
     */
    private void showDevice( BluetoothDevice device )
    {
        boolean paired = device.getBondState() == BluetoothDevice.BOND_BONDED;
        int icon = paired ? R.drawable.bluetooth_paired: R.drawable.bluetooth;
        DeviceNode node = mDevicesAdapter.find( device.getAddress() );
        if ( node == null )
        {
            mDevicesAdapter.add( device.getName(), device.getAddress(), icon );
        }
        else
        {
            node.setName( device.getName() );
            node.setIcon( icon );
        }

        mDevicesAdapter.notifyDataSetChanged();
    }

    private class DeviceNode
    {
        private String mName;
        private String mAddress;
        private int mIconResId;

        public DeviceNode( String name, String address, final int iconResId )
        {
            mName = name;
            mAddress = address;
            mIconResId = iconResId;
        }

        public String getName()
        {
            return mName;
        }

        public void setName( String name )
        {
            mName = name;
        }

        public String getAddress()
        {
            return mAddress;
        }

        public int getIcon()
        {
            return mIconResId;
        }

        public void setIcon( int resId )
        {
            mIconResId = resId;
        }
    }

    /**
     * Backs the list with nodes kept in insertion order; callers must call notifyDataSetChanged
     * after add or clear, as takePairedDevices and showDevice do.
     */
    public class DeviceAdapter extends BaseAdapter
    {

        private List<DeviceNode> mNodeList;

        public DeviceAdapter()
        {
            mNodeList = new ArrayList<DeviceNode>();
        }

        @Override
        public int getCount()
        {
            int count = mNodeList.size();
            return count;
        }

        @Override
        public Object getItem( int location )
        {
            return mNodeList.get( location );
        }

        @Override
        public long getItemId( int location )
        {
            // The position doubles as the id, so ids are not stable when the list is cleared and
            // refilled.
            return location;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            // Reuses the recycled row when the list passes one and inflates a new row only when it
            // does not.
            View v = convertView;
            if ( v == null )
            {
                LayoutInflater vi;
                vi = LayoutInflater.from( getContext() );
                v = vi.inflate( R.layout.device_node, null );
            }

            DeviceNode node = ( DeviceNode ) getItem( position );
            ImageView iv = ( ImageView ) v.findViewById( R.id.icon );
            iv.setImageResource( node.getIcon() );
            TextView tv = ( TextView ) v.findViewById( R.id.name );
            tv.setText( node.getName() );
            tv = ( TextView ) v.findViewById( R.id.address );
            tv.setText( node.getAddress() );

            return v;
        }

        /**
         * Adds without checking for duplicates; showDevice calls find first to avoid them.
         */
        public void add( String name, String address, int iconResId )
        {
            Logger.log( "add to adapter: " + name + " " + address );
            DeviceNode node = new DeviceNode( name, address, iconResId );

            mNodeList.add( node );
        }

        public void clear()
        {
            mNodeList.clear();
        }

        /**
         * Linear scan with case-sensitive equals on the address; the first match wins and null
         * means not listed.
         */
        public DeviceNode find( String address )
        {
            for ( DeviceNode node : mNodeList )
            {
                if ( address.equals( node.getAddress() ) )
                {
                    return node;
                }
            }
            return null;
        }
    }

    public interface OnDeviceListListener
    {
        public void inProgress( String title );

        /**
         * Shows an informational message; for the pairing hint, bonding starts only when a message
         * is delivered to okHandler.
         */
        public void info( String info, Handler okHandler );

        public void success( String comment );

    }

    /**
     * Optional disabled-Bluetooth label; stays null when the layout has no view named
     * title_disabled.
     */
    private TextView disableTV = null;

}
