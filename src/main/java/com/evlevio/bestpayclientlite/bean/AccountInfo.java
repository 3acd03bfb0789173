package com.evlevio.bestpayclientlite.bean;

/** Account details held by ApplicationVar (no member is read yet). */
public class AccountInfo {
}
