package com.dp.sleeptimer

import android.app.admin.DeviceAdminReceiver

/**
 * The device admin that lets the service lock the screen (force-lock in res/xml/device_admin.xml).
 */
class DeviceAdmin : DeviceAdminReceiver()
