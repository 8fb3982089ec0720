/*
 * Sorts strings in natural lexicographic order, used for relative file paths.
 */
package com.solririo.utils;

import java.util.Comparator;

//排序
public class Realize_Comparator implements Comparator<String> {

    @Override
    public int compare(String arg0, String arg1) {
        return arg0.compareTo(arg1);
    }
}
