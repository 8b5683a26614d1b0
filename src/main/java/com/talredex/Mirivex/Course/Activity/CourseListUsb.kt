package com.talredex.Mirivex.Course.Activity

import com.yubico.yubikit.android.transport.usb.UsbYubiKeyDevice

/** A YubiKey found by USB discovery that the app may use opens the course list. */
fun CourseList.courseListUsbCallback(device: UsbYubiKeyDevice) {
    if (device.hasPermission()) {
        runOnUiThread { setListItem() }
    }
}
