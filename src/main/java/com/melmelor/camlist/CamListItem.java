/*
 * Holds one camera entry for the list: name, ids, optional preview bitmap, position index,
 * capability flags and, for USB cameras, the device and its control block. The two constructors
 * build ToupNAM and ToupSAM entries. getTag forms a text key from the name and ids, and equals,
 * hashCode and clone let entries be compared and copied.
 */
package com.melmelor.camlist;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;

import java.util.Objects;

public class CamListItem implements Cloneable {
    private String mStrName = "";
    private String mStrId = "";
    private String mStrProductId = "";
    private Bitmap mPreview = null;
    private int mIndex = -1;
    private boolean mSupportSTA = false;
    private boolean mSupportPreview = false;
    private CameraType mType = CameraType.ToupNAM;
    private UsbDevice mUsbDevice = null;
    private USBMonitor.UsbControlBlock mUsbControlBlock = null;
    private boolean enableHW = true;

    /**
     * Marks the entry previewable only when a bitmap is given; both ids stay empty.
     */
    CamListItem(String strName, Bitmap bitmap)
    {
        mStrName = strName;
        mPreview = bitmap;
        mType = CameraType.ToupNAM;
        if (null != bitmap)
        {
            mSupportPreview = true;
        }
    }

    /**
     * The vendor id goes into mStrId and the product id into mStrProductId; preview stays
     * unsupported.
     */
    CamListItem(UsbDevice device)
    {
        mStrName = device.getProductName();
        mStrProductId = String.valueOf(device.getProductId());
        mStrId = "" + (device.getVendorId());
        mUsbDevice = device;
        mType = CameraType.ToupSAM;
    }

    public void setName(String strName)
    {
        mStrName = strName;
    }

    public void setID(String strId)
    {
        mStrId = strId;
    }

    public void setImage(Bitmap bitmap)
    {
        mPreview = bitmap;
    }

    public void setIndex(int index)
    {
        mIndex = index;
    }

    public int getIndex()
    {
        return mIndex;
    }

    public String getName()
    {
        return mStrName;
    }

    public String getTag()
    {
        // Example: name Cam1, product id 1234 and vendor id 5678 give Cam_Cam1_1234_5678; an entry
        // from the name constructor gives Cam_Cam1__.
        return "Cam_" + mStrName + "_" + mStrProductId + "_" + mStrId;
    }

    public String getID()
    {
        return mStrId;
    }

    public Bitmap getPreview()
    {
        return mPreview;
    }

    public boolean isSupportSTA()
    {
        return mSupportSTA;
    }

    public void setSupportSTA(boolean bSta)
    {
        mSupportSTA = bSta;
    }

    public boolean isSupportPreview()
    {
        return mSupportPreview;
    }

    public void setSupportPreview(boolean preview)
    {
        mSupportPreview = preview;
    }

    public CameraType getType()
    {
        return mType;
    }

    public UsbDevice getUsbDevice() { return mUsbDevice; }

    public USBMonitor.UsbControlBlock getUsbControlBlock() { return mUsbControlBlock; }
    public void setUsbControlBlock(USBMonitor.UsbControlBlock block) { mUsbControlBlock = block; }

    public void setType(CameraType type)
    {
        mType = type;
    }

    public boolean isEnableHW() {
        return enableHW;
    }

    public void setEnableHW(boolean hw) {
        enableHW = hw;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // A UsbDevice argument is compared with this entry's device, so an entry matches the
        // device it was built from.
        if(obj instanceof UsbDevice) {
            return obj.equals(mUsbDevice);
        }
        if(!(obj instanceof CamListItem)) {
            return false;
        }
        CamListItem item = (CamListItem) obj;
        // Product id, preview, capability flags and control block take no part; hashCode uses the
        // same six fields, so equal entries hash alike.
        return mIndex == item.mIndex
                && Objects.equals(mStrName, item.mStrName)
                && Objects.equals(mStrId, item.mStrId)
                && mType == item.mType
                && enableHW == item.enableHW
                && Objects.equals(mUsbDevice, item.mUsbDevice);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mStrName, mStrId, mIndex, mType, mUsbDevice, enableHW);
    }

    @Override
    public CamListItem clone() {
        CamListItem item;
        try {
            item = (CamListItem) super.clone();
        } catch (CloneNotSupportedException e) {
            // Fall back to copying the fields by hand
            item = new CamListItem(mStrName, mPreview);
            item.mUsbDevice = mUsbDevice;
            item.mType = mType;
            item.mStrId = mStrId;
            item.mIndex = mIndex;
        }
        // The copy is shallow, sharing bitmap, device and control block with the original. The
        // fallback leaves product id, STA and control block at their defaults.
        item.enableHW = enableHW;
        return item;
    }

    public enum CameraType {
        ToupNAM,
        ToupSAM,
        NONE
    }
}
