package com.lorvaria.cleaner.main.home.style3.bean

/** Posted when the feature of menu type [type] may have been unlocked. */
class UnLockEvent(val type: Int)
