package com.talredex.Mirivex.Course.Activity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Whether the course list listens for a YubiKey; it does from the start. */
class DeviceViewModel : ViewModel() {
    val handleYubiKey: LiveData<Boolean> = MutableLiveData<Boolean>().apply { value = true }
}
