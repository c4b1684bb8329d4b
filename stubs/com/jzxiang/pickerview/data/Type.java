// Stand-in for the time picker library's Type: which fields the picker offers (ALL: date and time).
package com.jzxiang.pickerview.data;

public enum Type {
    ALL
}
