package com.lorvaria.cleaner.bean

/** A row of the home list: "HEADER", "TOOLS" or "BOTTOM". */
class PgHolderBean(val type: String)
