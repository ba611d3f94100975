package com.lorvaria.cleaner.main.model.bean

/** A device figure tile of the audit-mode header. */
class ToolsRecycleItemBean(val icon: Int, val value: String, val title: String)
