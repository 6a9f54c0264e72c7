package com.melmelor.camlist;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches USB devices through UsbManager. Every attach and detach reaches the listeners (camera or
 * not: isSupportDevice tells), and so does the answer to a permission request made by openDevice.
 */
public class USBMonitor {
    private static final String ACTION_USB_PERMISSION = "com.melmelor.USB_PERMISSION";
    private static final String USBFS_ROOT = "/dev/bus/usb";

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final List<OnDeviceListener> mListeners = new CopyOnWriteArrayList<>();
    private boolean mRegistered = false;

    public USBMonitor(Context context) {
        mContext = context.getApplicationContext();
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    }

    public void register() {
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 33 a receiver must say whether other apps may reach it; the system's USB
        // broadcasts and our own permission answer still arrive when it is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
        mRegistered = true;
    }

    /**
     * Stops watching and drops the listeners.
     */
    public void destroy() {
        if (mRegistered) mContext.unregisterReceiver(mReceiver);
        mRegistered = false;
        mListeners.clear();
    }

    public void addDeviceListener(OnDeviceListener listener) {
        if (listener != null && !mListeners.contains(listener)) mListeners.add(listener);
    }

    public void removeDeviceListener(OnDeviceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The attached devices that are cameras.
     */
    public List<UsbDevice> getDeviceList() {
        List<UsbDevice> list = new ArrayList<>();
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (isSupportDevice(device)) list.add(device);
        }
        return list;
    }

    /**
     * A camera is a video-class device, or a device with a video-class interface (UVC cameras
     * usually declare the miscellaneous device class and the video class on their interfaces).
     */
    public boolean isSupportDevice(UsbDevice device) {
        if (device == null) return false;
        if (device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO) return true;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) return true;
        }
        return false;
    }

    /**
     * Opens the device when permission is held. Otherwise asks for it and returns null; the
     * answer reaches the listeners' onPermission.
     */
    public UsbControlBlock openDevice(UsbDevice device) {
        if (!mUsbManager.hasPermission(device)) {
            // The system fills the device and the answer into this intent, so it must be mutable;
            // the explicit package keeps it to this app, as API 34 requires of mutable ones.
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, flags));
            return null;
        }
        UsbDeviceConnection connection = mUsbManager.openDevice(device);
        return connection != null ? new UsbControlBlock(device, connection) : null;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String action = intent.getAction();
            if (device == null || action == null) return;
            for (OnDeviceListener listener : mListeners) {
                switch (action) {
                    case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                        listener.onAttach(device);
                        break;
                    case UsbManager.ACTION_USB_DEVICE_DETACHED:
                        listener.onDettach(device);
                        break;
                    case ACTION_USB_PERMISSION:
                        listener.onPermission(device, intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                        break;
                }
            }
        }
    };

    public interface OnDeviceListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onPermission(UsbDevice device, boolean hasPermission);
    }

    public static class SimpleOnDeviceListner implements OnDeviceListener {
        @Override
        public void onAttach(UsbDevice device) {
        }

        @Override
        public void onDettach(UsbDevice device) {
        }

        @Override
        public void onPermission(UsbDevice device, boolean hasPermission) {
        }
    }

    /**
     * What the camera library needs to open an opened USB device: ids, its place on the bus and
     * the connection's file descriptor.
     */
    public static class UsbControlBlock {
        private final UsbDevice mDevice;
        private final UsbDeviceConnection mConnection;

        UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
            mDevice = device;
            mConnection = connection;
        }

        public int getVenderId() {
            return mDevice.getVendorId();
        }

        public int getProductId() {
            return mDevice.getProductId();
        }

        public int getBusNum() {
            return nameField(2);
        }

        public int getDevNum() {
            return nameField(1);
        }

        public int getFileDescriptor() {
            return mConnection.getFileDescriptor();
        }

        public String getUSBFSName() {
            return USBFS_ROOT;
        }

        // The device name is /dev/bus/usb/BBB/DDD: bus number, then device number.
        private int nameField(int fromEnd) {
            String[] parts = mDevice.getDeviceName().split("/");
            return Integer.parseInt(parts[parts.length - fromEnd]);
        }
    }
}
