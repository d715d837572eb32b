package io.dordelin.kids

import android.app.admin.DeviceAdminReceiver

/** Device-admin receiver: while active, the app cannot be removed without the parent. */
class PCDeviceAdminReceiver : DeviceAdminReceiver()
